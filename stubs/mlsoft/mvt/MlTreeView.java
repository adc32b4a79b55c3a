// Stand-in for the mlsoft.mvt widget library: a small working replacement written from this project's callers.
package mlsoft.mvt;

import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Rect;

/**
 * A one-column MlGridView shown as a tree. Each content row has a level
 * ("rowLevel"); a row with "rowExpands" gets a plus/minus box in a gutter left
 * of column 0, and the rows under it (the following rows of a deeper level)
 * are hidden while it is collapsed ("rowIsExpanded" false). Column 0's content
 * is indented by (level + 1) * levelSpacing. Commands carry an MlTreeCommand.
 */
public class MlTreeView extends MlGridView {
    static final int GUTTER = 14;
    static final int BOX = 9;

    public MlTreeView() {
        this(0, 0, 0, 0);
    }

    public MlTreeView(int x, int y, int width, int height) {
        super(x, y, width, height);
        MlResources res = new MlResources();
        res.add("columns", 1);
        res.add("levelSpacing", 5);
        res.add("cellDefaults", true);
        res.add("cellRightBorderType", 0);
        res.add("cellBottomBorderType", 0);
        setValues(res);
    }

    protected Object commandData(String eventName, int rowType, int row, int column) {
        return new MlTreeCommand(eventName, row, column);
    }

    /** Shows the rows under the row; with notify, sends the expandRow command. */
    public void expandRow(int row, boolean notify) {
        setExpanded(row, true, notify);
    }

    /** Hides the rows under the row; with notify, sends the collapseRow command. */
    public void collapseRow(int row, boolean notify) {
        setExpanded(row, false, notify);
    }

    /** Moves the keyboard focus cell (and the scroll, to show it). */
    public void setFocus(int row, int column) {
        if (row < 0 || row >= rows.size()) return;
        focusRow = row;
        focusColumn = column;
        scrollToShow(row);
        changed();
    }

    /**
     * The rect of the cell at (row, column), in this view's coordinates;
     * clipped to the part shown when clipped. Null when the row is not shown.
     */
    public Rect rowColumnToXY(int rowType, int row, int columnType, int column, boolean clipped) {
        if (rowType == HEADING) {
            Layout l = layout();
            if (row < 0 || row >= l.headY.length || column < 0 || column >= l.colX.length) return null;
            return new Rect(l.colX[column], l.headY[row], l.colW[column], l.headH[row]);
        }
        return cellRect(row, column, clipped);
    }

    /** The content cell under (x, y), or null outside the content rows. */
    public MlGridPos XYToRowColumn(int x, int y) {
        Layout l = layout();
        int r = rowAt(l, y);
        if (r < 0) return null;
        int c = columnAt(l, x);
        if (c < 0) return null;
        return new MlGridPos(CONTENT, r, CONTENT, c);
    }

    /** Whether (x, y) is on the plus/minus box of an expandable row. */
    public boolean XYIsPlusMinus(int x, int y) {
        Layout l = layout();
        int r = rowAt(l, y);
        return r >= 0 && plusMinusHit(l, r, x);
    }

    int gutterWidth() {
        return GUTTER;
    }

    int cellIndent(Row row, int column) {
        return column == 0 ? (row.level + 1) * levelSpacing : 0;
    }

    boolean plusMinusHit(Layout l, int r, int x) {
        Row row = (Row) rows.elementAt(r);
        return row.expands && x >= l.left && x < l.left + GUTTER;
    }

    void drawGutter(Graphics g, Layout l, int r, Row row, Rect rowRect) {
        if (!row.expands) return;
        Cell cell = row.cells.size() > 0 ? (Cell) row.cells.elementAt(0) : null;
        int top = rowRect.y + (cell != null ? cell.topMargin : 0);
        int bx = l.left + (GUTTER - BOX) / 2;
        int by = top + (rowRect.maxY() - top - BOX) / 2;
        g.setColor(Color.white);
        g.fillRect(bx, by, BOX, BOX);
        g.setColor(Color.darkGray);
        g.drawRect(bx, by, BOX, BOX);
        g.setColor(Color.black);
        g.drawLine(bx + 2, by + BOX / 2, bx + BOX - 3, by + BOX / 2);
        if (!row.expanded) g.drawLine(bx + BOX / 2, by + 2, bx + BOX / 2, by + BOX - 3);
    }
}
