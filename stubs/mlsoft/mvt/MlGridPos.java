// Stand-in for the mlsoft.mvt widget library: a small working replacement written from this project's callers.
package mlsoft.mvt;

/** A cell position in an MlGridView, as found by MlTreeView.XYToRowColumn. */
public class MlGridPos {
    public int rowType;
    public int row;
    public int columnType;
    public int column;

    public MlGridPos(int rowType, int row, int columnType, int column) {
        this.rowType = rowType;
        this.row = row;
        this.columnType = columnType;
        this.column = column;
    }

    public String toString() {
        return "MlGridPos[row=" + row + ", column=" + column + "]";
    }
}
