package welrovik.ding.ldap;

import mlsoft.mvt.MlGridCommand;
import mlsoft.mvt.MlGridView;
import mlsoft.mvt.MlResources;

import netscape.application.Target;

class DirSearchResultsView extends MlGridView
    implements Target {
  private int _numColumns = 3;
  DirSearchResultsView(int numColumns) {
    super();
    _numColumns = numColumns;
    setTargetAndCommand(this, "resizeColumn", "resizeColumn");
  }//DirSearchResultsView

  /** notification that this view has been resized
      adjust columns by the amount of size delta */
  public void didSizeBy(int w, int h) {
    MlResources values = new MlResources();
    int stepw = w / _numColumns;
    for (int i=0; i < _numColumns; ++i) {
      Integer curw = (Integer) getColumnValue(i, "columnWidth");
      values.add("columnRangeStart", i);
      values.add("columnRangeEnd", i);
      values.add("columnWidth", curw.intValue() + stepw);
      setValues(values);
      values.clear();
    }
    setDirty(true);
    super.didSizeBy(w, h);
  }//didSizeBy

  public void performCommand(String cmd, Object arg) {
    if ("resizeColumn".equals(cmd)) {
      // arg is MlGridCommand; the column after the resized one takes up the remaining width
      int sumw = 0;
      int neww = 0;
      int colnum = Math.min((((MlGridCommand)arg).column + 1), (_numColumns - 1));
      for (int i=0; i < _numColumns; ++i) {
	int w = ((Integer)getColumnValue(i, "columnWidth")).intValue();
	sumw += w;
	if (i == colnum)
	  neww = w;
      }
      MlResources values = new MlResources();
      values.add("columnRangeStart", colnum);
      values.add("columnRangeEnd", colnum);
      values.add("columnWidth", neww + (width() - sumw - 2));
      setValues(values);
      return;
    }
  }//performCommand
}//DirSearchResultsView
