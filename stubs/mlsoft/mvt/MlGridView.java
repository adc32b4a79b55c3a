// Stand-in for the mlsoft.mvt widget library: a small working replacement written from this project's callers.
package mlsoft.mvt;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.application.Color;
import netscape.application.Event;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.Image;
import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Target;
import netscape.application.View;

/**
 * A grid of rows and columns of cells, each cell holding a string and/or an
 * image. Heading rows (row type 0) sit on top; content rows (row type 1) scroll
 * under them with a vertical scroll bar drawn inside the grid. Resources are
 * set by name through setValues(MlResources), and user actions are reported to
 * the target registered per event name with setTargetAndCommand.
 *
 * Content rows also carry a level and expand flags, so that MlTreeView can hide
 * the rows under a collapsed row.
 */
public class MlGridView extends View {

    // Row and column types.
    public static final int HEADING = 0;
    public static final int CONTENT = 1;
    public static final int FOOTER = 2;
    public static final int ALL_TYPES = 3;

    // Selection policies.
    public static final int SELECT_NONE = 0;
    public static final int SELECT_SINGLE_ROW = 1;
    public static final int SELECT_BROWSE_ROW = 2;
    public static final int SELECT_MULTIPLE_ROW = 3;

    // Scroll bar display policies.
    public static final int DISPLAY_NEVER = 0;
    public static final int DISPLAY_AS_NEEDED = 1;
    public static final int DISPLAY_ALWAYS = 2;

    // Cell types and alignments.
    public static final int STRING_CELL = 0;
    public static final int IMAGE_CELL = 1;
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;

    /** The symbolic values accepted for int resources. */
    private static Hashtable symbols = new Hashtable();
    static {
        String[] names = {
            "HEADING", "CONTENT", "FOOTER", "ALL_TYPES",
            "SELECT_NONE", "SELECT_SINGLE_ROW", "SELECT_BROWSE_ROW", "SELECT_MULTIPLE_ROW",
            "DISPLAY_NEVER", "DISPLAY_AS_NEEDED", "DISPLAY_ALWAYS",
            "STRING_CELL", "IMAGE_CELL",
            "ALIGNMENT_LEFT", "ALIGNMENT_CENTER", "ALIGNMENT_RIGHT",
            "BORDER_NONE", "BORDER_LINE", "CONSTANT", "VARIABLE" };
        int[] values = { 0, 1, 2, 3,  0, 1, 2, 3,  0, 1, 2,  0, 1,  0, 1, 2,  0, 1,  0, 1 };
        for (int i = 0; i < names.length; i++)
            symbols.put(names[i], new Integer(values[i]));
    }

    static final int CELL_MARGIN = 2;
    static final int DEFAULT_COLUMN_WIDTH = 64;
    static final int DRAG_DISTANCE = 4;

    /** One cell: its string, image and looks. */
    static class Cell {
        String string;
        Image image;
        Font font;
        Color foreground;
        Color background;
        int alignment = ALIGNMENT_LEFT;
        int type = STRING_CELL;
        int topMargin;
        int rightBorder = 1;
        int bottomBorder = 1;
        boolean editable;

        Cell copy() {
            Cell c = new Cell();
            c.string = string;
            c.image = image;
            c.font = font;
            c.foreground = foreground;
            c.background = background;
            c.alignment = alignment;
            c.type = type;
            c.topMargin = topMargin;
            c.rightBorder = rightBorder;
            c.bottomBorder = bottomBorder;
            c.editable = editable;
            return c;
        }
    }

    /** One row: its cells, user object, tree level and expand state. */
    static class Row {
        Vector cells = new Vector();
        Object userObject;
        int level;
        boolean expands;
        boolean expanded = true;
        boolean selected;
        boolean hidden;     // under a collapsed row
    }

    Vector headings = new Vector();     // heading Rows
    Vector rows = new Vector();         // content Rows
    Vector columnWidths = new Vector(); // Integer per column
    Cell cellDefaults = new Cell();

    Font font = Font.defaultFont();
    Color background = Color.white;
    Color blankBackground;              // null: background
    Color foreground = Color.black;
    Color highlightColor = new Color(176, 196, 240);
    int selectionPolicy = SELECT_BROWSE_ROW;
    int vsbDisplayPolicy = DISPLAY_AS_NEEDED;
    /**
     * Stored here and returned by getIntValue, but layout and drawing never read it. This stub
     * draws no horizontal scroll bar and never scrolls sideways, unlike the Microline grid, which
     * shows one under this policy when the columns are wider than the view.
     */
    int hsbDisplayPolicy = DISPLAY_AS_NEEDED;
    int scrollbarSize = 14;
    int shadowThickness = 0;
    int levelSpacing = 10;
    int topFixedCount;
    int bottomFixedCount;
    boolean allowColumnResize;
    /**
     * Stored, but nothing reads it. Rows here can never be resized with the mouse, unlike the
     * Microline grid, which lets the user drag a row's edge when this is true.
     */
    boolean allowRowResize;
    boolean allowDrag;
    boolean layoutFrozen;
    Hashtable otherValues = new Hashtable();  // accepted resources that change nothing

    int scrollPos;          // how many scrolling rows are scrolled off the top
    int focusRow = -1;
    int focusColumn;

    private Hashtable commands = new Hashtable();  // event name -> Object[] {Target, String}
    private Hashtable metrics = new Hashtable();   // Font -> FontMetrics

    // Mouse tracking.
    private int pressRow = -1;
    private int pressX, pressY;
    private boolean dragStarted;
    private int resizingColumn = -1;
    private int resizeStartX, resizeStartWidth;
    private int knobGrabOffset = -1;

    public MlGridView() {
        this(0, 0, 0, 0);
    }

    public MlGridView(int x, int y, int width, int height) {
        super(x, y, width, height);
        cellDefaults.font = null;
    }

    /* Events */

    /** Makes target get performCommand(command, data) when the named event happens. */
    public void setTargetAndCommand(Target target, String eventName, String command) {
        if (eventName == null) return;
        if (target == null || command == null) commands.remove(eventName);
        else commands.put(eventName, new Object[] { target, command });
    }

    /** The data passed with a command: an MlGridCommand (MlTreeView passes an MlTreeCommand). */
    protected Object commandData(String eventName, int rowType, int row, int column) {
        return new MlGridCommand(eventName, rowType, row, CONTENT, column);
    }

    /** Sends the command registered for the event, if any. */
    protected void sendCommand(String eventName, int rowType, int row, int column) {
        Object[] tc = (Object[]) commands.get(eventName);
        if (tc == null) return;
        ((Target) tc[0]).performCommand((String) tc[1], commandData(eventName, rowType, row, column));
    }

    /** Hook: called when the mouse is dragged a few pixels with the button down over a row. */
    public void dragStart(Event event) {
    }

    /* Resources */

    /** Applies the resources in order (see the class comment for the names). */
    public void setValues(MlResources res) {
        int rowType = CONTENT, rowStart = -1, rowEnd = -1;
        int colStart = -1, colEnd = -1;
        boolean defaults = false;
        for (int i = 0; i < res.size(); i++) {
            String name = res.nameAt(i);
            Object value = res.valueAt(i);
            if (name.equals("row")) {
                rowStart = rowEnd = intOf(value);
            } else if (name.equals("rowRangeStart")) {
                rowStart = intOf(value);
                if (rowEnd < rowStart) rowEnd = rowStart;
            } else if (name.equals("rowRangeEnd")) {
                rowEnd = intOf(value);
            } else if (name.equals("column")) {
                colStart = colEnd = intOf(value);
            } else if (name.equals("columnRangeStart")) {
                colStart = intOf(value);
                if (colEnd < colStart) colEnd = colStart;
            } else if (name.equals("columnRangeEnd")) {
                colEnd = intOf(value);
            } else if (name.equals("rowType")) {
                rowType = intOf(value);
            } else if (name.equals("columnType")) {
                // only content columns exist
            } else if (name.equals("cellDefaults")) {
                defaults = boolOf(value);
            } else if (name.equals("rowDefaults")) {
                // row resources always go to the rows named by "row"
            } else if (name.startsWith("cell")) {
                if (defaults) {
                    setCellValue(cellDefaults, name, value);
                } else {
                    // Every row type except HEADING, FOOTER included, addresses the content rows.
                    // This stub keeps no footer rows, unlike the Microline grid, which keeps them
                    // apart from the content rows.
                    Vector list = rowType == HEADING ? headings : rows;
                    int first = rowStart < 0 ? 0 : rowStart;
                    int last = rowStart < 0 ? list.size() - 1 : Math.min(rowEnd, list.size() - 1);
                    for (int r = first; r <= last; r++) {
                        Vector cells = ((Row) list.elementAt(r)).cells;
                        int cfirst = colStart < 0 ? 0 : colStart;
                        int clast = colStart < 0 ? cells.size() - 1 : Math.min(colEnd, cells.size() - 1);
                        for (int c = cfirst; c <= clast; c++)
                            setCellValue((Cell) cells.elementAt(c), name, value);
                    }
                }
            } else if (name.equals("rowUserObject") || name.equals("rowLevel")
                       || name.equals("rowExpands") || name.equals("rowIsExpanded")) {
                Vector list = rowType == HEADING ? headings : rows;
                if (rowStart < 0) continue;
                for (int r = rowStart; r <= rowEnd && r < list.size(); r++)
                    setRowValue((Row) list.elementAt(r), name, value);
            } else if (name.equals("columnWidth")) {
                int first = colStart < 0 ? 0 : colStart;
                int last = colStart < 0 ? columnWidths.size() - 1 : Math.min(colEnd, columnWidths.size() - 1);
                for (int c = first; c <= last; c++)
                    columnWidths.setElementAt(new Integer(Math.max(0, intOf(value))), c);
            } else {
                setGridValue(name, value);
            }
        }
        changed();
    }

    public void setValue(String name, int value) {
        setValue(name, new Integer(value));
    }

    public void setValue(String name, boolean value) {
        setValue(name, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setValue(String name, Object value) {
        MlResources res = new MlResources();
        res.add(name, value);
        setValues(res);
    }

    /** An int resource given as Integer, Boolean or a symbolic or decimal String. */
    static int intOf(Object value) {
        if (value instanceof Integer) return ((Integer) value).intValue();
        if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1 : 0;
        if (value instanceof String) {
            String s = ((String) value).trim();
            Integer sym = (Integer) symbols.get(s);
            if (sym != null) return sym.intValue();
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    static boolean boolOf(Object value) {
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        if (value instanceof String) return ((String) value).equalsIgnoreCase("true");
        return intOf(value) != 0;
    }

    private void setCellValue(Cell cell, String name, Object value) {
        if (name.equals("cellString")) cell.string = value == null ? null : value.toString();
        else if (name.equals("cellImage")) cell.image = (Image) value;
        else if (name.equals("cellFont")) cell.font = (Font) value;
        else if (name.equals("cellForeground")) cell.foreground = (Color) value;
        else if (name.equals("cellBackground")) cell.background = (Color) value;
        else if (name.equals("cellAlignment")) cell.alignment = intOf(value);
        else if (name.equals("cellType")) cell.type = intOf(value);
        else if (name.equals("cellTopMargin")) cell.topMargin = intOf(value);
        else if (name.equals("cellRightBorderType")) cell.rightBorder = intOf(value);
        else if (name.equals("cellBottomBorderType")) cell.bottomBorder = intOf(value);
        else if (name.equals("cellEditable")) cell.editable = boolOf(value);
        // cellTopBorderType and cellLeftBorderType: the neighbours' lines are drawn
    }

    private void setRowValue(Row row, String name, Object value) {
        if (name.equals("rowUserObject")) row.userObject = value;
        else if (name.equals("rowLevel")) row.level = intOf(value);
        else if (name.equals("rowExpands")) row.expands = boolOf(value);
        else if (name.equals("rowIsExpanded")) row.expanded = boolOf(value);
    }

    private void setGridValue(String name, Object value) {
        if (name.equals("rows")) setRowCount(rows, Math.max(0, intOf(value)));
        else if (name.equals("headingRows")) setRowCount(headings, Math.max(0, intOf(value)));
        else if (name.equals("columns")) setColumnCount(Math.max(0, intOf(value)));
        else if (name.equals("simpleHeadings")) setSimpleHeadings((String) value);
        else if (name.equals("simpleWidths")) setSimpleWidths((String) value);
        else if (name.equals("font")) font = value == null ? Font.defaultFont() : (Font) value;
        else if (name.equals("background")) background = (Color) value;
        else if (name.equals("blankBackground")) blankBackground = (Color) value;
        else if (name.equals("foreground")) foreground = (Color) value;
        else if (name.equals("highlightColor")) highlightColor = (Color) value;
        else if (name.equals("selectionPolicy")) setSelectionPolicy(intOf(value));
        else if (name.equals("vsbDisplayPolicy")) vsbDisplayPolicy = intOf(value);
        else if (name.equals("hsbDisplayPolicy")) hsbDisplayPolicy = intOf(value);
        else if (name.equals("scrollbarSize")) scrollbarSize = Math.max(6, intOf(value));
        else if (name.equals("shadowThickness")) shadowThickness = Math.max(0, intOf(value));
        else if (name.equals("levelSpacing")) levelSpacing = Math.max(0, intOf(value));
        else if (name.equals("topFixedCount")) topFixedCount = Math.max(0, intOf(value));
        else if (name.equals("bottomFixedCount")) bottomFixedCount = Math.max(0, intOf(value));
        else if (name.equals("allowColumnResize")) allowColumnResize = boolOf(value);
        else if (name.equals("allowRowResize")) allowRowResize = boolOf(value);
        else if (name.equals("allowDrag")) allowDrag = boolOf(value);
        else if (name.equals("layoutFrozen")) layoutFrozen = boolOf(value);
        else if (name.equals("scrollRow")) scrollToRow(intOf(value));
        else if (value != null) otherValues.put(name, value);
    }

    private void setSelectionPolicy(int policy) {
        selectionPolicy = policy;
        if (policy == SELECT_NONE) {
            for (int r = 0; r < rows.size(); r++) ((Row) rows.elementAt(r)).selected = false;
        } else if (policy != SELECT_MULTIPLE_ROW) {
            int keep = getSelectedRow();
            for (int r = 0; r < rows.size(); r++) ((Row) rows.elementAt(r)).selected = (r == keep);
        }
    }

    /** Reads an int resource: rows, columns, headingRows, scrollRow, selectionPolicy... */
    public int getIntValue(String name) {
        if (name.equals("rows")) return rows.size();
        if (name.equals("headingRows")) return headings.size();
        if (name.equals("columns")) return columnWidths.size();
        if (name.equals("scrollRow")) return scrollRow();
        if (name.equals("selectionPolicy")) return selectionPolicy;
        if (name.equals("scrollbarSize")) return scrollbarSize;
        if (name.equals("levelSpacing")) return levelSpacing;
        if (name.equals("shadowThickness")) return shadowThickness;
        if (name.equals("topFixedCount")) return topFixedCount;
        if (name.equals("bottomFixedCount")) return bottomFixedCount;
        if (name.equals("vsbDisplayPolicy")) return vsbDisplayPolicy;
        if (name.equals("hsbDisplayPolicy")) return hsbDisplayPolicy;
        Object v = otherValues.get(name);
        return v == null ? 0 : intOf(v);
    }

    /** A row resource of a content row (rowUserObject, rowLevel...), null outside the rows. */
    public Object getRowValue(int row, String name) {
        if (row < 0 || row >= rows.size()) return null;
        Row r = (Row) rows.elementAt(row);
        if (name.equals("rowUserObject")) return r.userObject;
        if (name.equals("rowLevel")) return new Integer(r.level);
        if (name.equals("rowExpands")) return r.expands ? Boolean.TRUE : Boolean.FALSE;
        if (name.equals("rowIsExpanded")) return r.expanded ? Boolean.TRUE : Boolean.FALSE;
        if (name.equals("rowHeight")) return new Integer(rowHeight(r));
        return null;
    }

    /** A cell resource of a content cell (cellString, cellImage...), null outside the cells. */
    public Object getCellValue(int row, int column, String name) {
        Cell c = cellAt(rows, row, column);
        if (c == null) return null;
        if (name.equals("cellString")) return c.string;
        if (name.equals("cellImage")) return c.image;
        if (name.equals("cellFont")) return c.font != null ? c.font : font;
        if (name.equals("cellForeground")) return c.foreground != null ? c.foreground : foreground;
        if (name.equals("cellBackground")) return c.background != null ? c.background : background;
        if (name.equals("cellAlignment")) return new Integer(c.alignment);
        if (name.equals("cellType")) return new Integer(c.type);
        if (name.equals("cellTopMargin")) return new Integer(c.topMargin);
        if (name.equals("cellEditable")) return c.editable ? Boolean.TRUE : Boolean.FALSE;
        return null;
    }

    /** A column resource: columnWidth (Integer, pixels). */
    public Object getColumnValue(int column, String name) {
        if (column < 0 || column >= columnWidths.size()) return null;
        if (name.equals("columnWidth")) return columnWidths.elementAt(column);
        return null;
    }

    private static Cell cellAt(Vector list, int row, int column) {
        if (row < 0 || row >= list.size()) return null;
        Vector cells = ((Row) list.elementAt(row)).cells;
        if (column < 0 || column >= cells.size()) return null;
        return (Cell) cells.elementAt(column);
    }

    /* Rows, columns and strings */

    private Row newRow() {
        Row r = new Row();
        for (int c = 0; c < columnWidths.size(); c++) r.cells.addElement(cellDefaults.copy());
        return r;
    }

    private void setRowCount(Vector list, int count) {
        while (list.size() < count) list.addElement(newRow());
        while (list.size() > count) list.removeElementAt(list.size() - 1);
    }

    private void setColumnCount(int count) {
        while (columnWidths.size() < count) columnWidths.addElement(new Integer(DEFAULT_COLUMN_WIDTH));
        while (columnWidths.size() > count) columnWidths.removeElementAt(columnWidths.size() - 1);
        fitCells(headings);
        fitCells(rows);
    }

    private void fitCells(Vector list) {
        int n = columnWidths.size();
        for (int r = 0; r < list.size(); r++) {
            Vector cells = ((Row) list.elementAt(r)).cells;
            while (cells.size() < n) cells.addElement(cellDefaults.copy());
            while (cells.size() > n) cells.removeElementAt(cells.size() - 1);
        }
    }

    /** "A|B|C": the strings of heading row 0 (made if missing). */
    private void setSimpleHeadings(String spec) {
        if (spec == null) return;
        if (headings.size() == 0) setRowCount(headings, 1);
        setStringsIn(headings, 0, 0, spec);
    }

    /** "51p 63p 10c": column widths in pixels (p) or characters (c). */
    private void setSimpleWidths(String spec) {
        if (spec == null) return;
        StringTokenizer st = new StringTokenizer(spec);
        int c = 0;
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            int chars = 0;
            boolean inChars = t.endsWith("c");
            while (chars < t.length() && Character.isDigit(t.charAt(chars))) chars++;
            int n = 0;
            try {
                n = Integer.parseInt(t.substring(0, chars));
            } catch (NumberFormatException e) {
            }
            if (inChars) n = n * metricsFor(font).charWidth('0') + 2 * CELL_MARGIN;
            if (c >= columnWidths.size()) setColumnCount(c + 1);
            columnWidths.setElementAt(new Integer(n), c);
            c++;
        }
    }

    private void setStringsIn(Vector list, int row, int column, String spec) {
        if (row < 0 || row >= list.size() || spec == null) return;
        Vector cells = ((Row) list.elementAt(row)).cells;
        int c = column;
        int start = 0;
        while (c < cells.size()) {
            int bar = spec.indexOf('|', start);
            String s = bar < 0 ? spec.substring(start) : spec.substring(start, bar);
            ((Cell) cells.elementAt(c)).string = s;
            c++;
            if (bar < 0) break;
            start = bar + 1;
        }
    }

    /** Fills the cells of a content row from column 0 with the '|'-separated strings. */
    public void setStrings(int row, String strings) {
        setStringsIn(rows, row, 0, strings);
        changed();
    }

    /** Fills the cells from (row, column) on with the '|'-separated strings. */
    public void setStrings(int rowType, int row, int columnType, int column, String strings) {
        setStringsIn(rowType == HEADING ? headings : rows, row, column, strings);
        changed();
    }

    /** Adds count content rows at the end. */
    public void addRows(int count) {
        addRows(CONTENT, rows.size(), count);
    }

    /** Inserts count rows of the type at position (rows after it move down). */
    public void addRows(int rowType, int position, int count) {
        Vector list = rowType == HEADING ? headings : rows;
        if (position < 0 || position > list.size()) position = list.size();
        for (int i = 0; i < count; i++) list.insertElementAt(newRow(), position);
        if (list == rows && focusRow >= position) focusRow += count;
        changed();
    }

    /** Deletes count rows of the type from position on. */
    public void deleteRows(int rowType, int position, int count) {
        Vector list = rowType == HEADING ? headings : rows;
        if (position < 0) {
            count += position;
            position = 0;
        }
        for (int i = 0; i < count && position < list.size(); i++) list.removeElementAt(position);
        if (list == rows && focusRow >= rows.size()) focusRow = rows.size() - 1;
        changed();
    }

    public void deleteAllRows() {
        rows.removeAllElements();
        focusRow = -1;
        scrollPos = 0;
        changed();
    }

    /* Selection */

    /**
     * Selects a content row (the others are deselected unless the policy is
     * multiple). With notify, the selectRow command is sent if the selection changed.
     */
    public void selectRow(int row, boolean notify) {
        select(row, notify, false);
    }

    /** Selects the row; always: send selectRow even when it was already selected (user clicks). */
    private void select(int row, boolean notify, boolean always) {
        if (row < 0 || row >= rows.size() || selectionPolicy == SELECT_NONE) return;
        boolean change = false;
        if (selectionPolicy != SELECT_MULTIPLE_ROW) {
            for (int r = 0; r < rows.size(); r++) {
                Row other = (Row) rows.elementAt(r);
                if (r != row && other.selected) {
                    other.selected = false;
                    change = true;
                }
            }
        }
        Row sel = (Row) rows.elementAt(row);
        if (!sel.selected) {
            sel.selected = true;
            change = true;
        }
        focusRow = row;
        changed();
        if (notify && (change || always)) sendCommand("selectRow", CONTENT, row, focusColumn);
    }

    public void deselectRow(int row, boolean notify) {
        if (row < 0 || row >= rows.size()) return;
        Row r = (Row) rows.elementAt(row);
        if (!r.selected) return;
        r.selected = false;
        changed();
        if (notify) sendCommand("deselectRow", CONTENT, row, focusColumn);
    }

    public void deselectAllRows(boolean notify) {
        for (int r = 0; r < rows.size(); r++) deselectRow(r, notify);
    }

    /** The first selected content row, or -1. */
    public int getSelectedRow() {
        for (int r = 0; r < rows.size(); r++)
            if (((Row) rows.elementAt(r)).selected) return r;
        return -1;
    }

    /** The selected content rows in order, or null when none is selected. */
    public int[] getSelectedRows() {
        int n = 0;
        for (int r = 0; r < rows.size(); r++)
            if (((Row) rows.elementAt(r)).selected) n++;
        if (n == 0) return null;
        int[] sel = new int[n];
        n = 0;
        for (int r = 0; r < rows.size(); r++)
            if (((Row) rows.elementAt(r)).selected) sel[n++] = r;
        return sel;
    }

    /** Whether the content row is shown in full. */
    public boolean rowIsVisible(int row) {
        Layout l = layout();
        if (row < 0 || row >= l.rowY.length || l.rowY[row] == Layout.NONE) return false;
        Rect region = l.regionOf(row);
        return l.rowY[row] >= region.y && l.rowY[row] + l.rowH[row] <= region.maxY();
    }

    /* Expanding (used by MlTreeView) */

    void setExpanded(int row, boolean expand, boolean notify) {
        if (row < 0 || row >= rows.size()) return;
        Row r = (Row) rows.elementAt(row);
        if (r.expanded == expand) return;
        r.expanded = expand;
        changed();
        if (notify) sendCommand(expand ? "expandRow" : "collapseRow", CONTENT, row, 0);
    }

    /* Scrolling */

    int scrollRow() {
        Layout l = layout();
        if (l.scrolling.length == 0) return 0;
        return l.scrolling[Math.min(l.scrollPos, l.scrolling.length - 1)];
    }

    /** Scrolls so the scrolling part starts at the content row (or the next shown one). */
    void scrollToRow(int row) {
        Layout l = layout();
        int p = 0;
        while (p < l.scrolling.length && l.scrolling[p] < row) p++;
        scrollPos = Math.max(0, Math.min(p, l.maxScroll));
        setDirty(true);
    }

    /** Scrolls the least needed to show the content row. */
    void scrollToShow(int row) {
        Layout l = layout();
        for (int p = 0; p < l.scrolling.length; p++) {
            if (l.scrolling[p] != row) continue;
            if (p < l.scrollPos) {
                scrollPos = p;
            } else {
                int h = 0, first = p;
                while (first >= 0 && h + l.rowH[l.scrolling[first]] <= l.midHeight) {
                    h += l.rowH[l.scrolling[first]];
                    first--;
                }
                if (first + 1 > scrollPos) scrollPos = Math.min(first + 1, l.maxScroll);
            }
            setDirty(true);
            return;
        }
    }

    /* Layout */

    /** Where everything is for the current size and rows. */
    class Layout {
        static final int NONE = Integer.MIN_VALUE;
        int inset, gutter;
        int left, right, top, bottom;   // content area, scroll bar excluded
        int[] colX, colW;               // drawn columns
        int[] headY, headH;
        int[] rowY, rowH;               // NONE for rows not shown
        int[] rowRegion;                // 0 fixed top, 1 scrolling, 2 fixed bottom
        int contentTop;
        int[] scrolling;                // shown rows that scroll
        int midTop, midHeight, bottomStart;
        int scrollPos, maxScroll;
        boolean vsb;
        int trayY, trayH, knobY, knobH;

        /** Where column c is drawn: the first column also takes the gutter. */
        int cellX(int c) {
            return (c == 0) ? colX[0] - gutter : colX[c];
        }

        int cellW(int c) {
            return (c == 0) ? colW[0] + gutter : colW[c];
        }

        Rect regionOf(int row) {
            if (rowY[row] == NONE) return new Rect();
            if (rowRegion[row] == 0) return new Rect(left, contentTop, right - left, midTop - contentTop);
            if (rowRegion[row] == 2) return new Rect(left, bottomStart, right - left, bottom - bottomStart);
            return new Rect(left, midTop, right - left, midHeight);
        }
    }

    /** Extra room before column 0 (MlTreeView puts its plus/minus boxes there). */
    int gutterWidth() {
        return 0;
    }

    FontMetrics metricsFor(Font f) {
        if (f == null) f = font;
        FontMetrics fm = (FontMetrics) metrics.get(f);
        if (fm == null) {
            fm = f.fontMetrics();
            metrics.put(f, fm);
        }
        return fm;
    }

    int rowHeight(Row row) {
        int h = metricsFor(font).height();
        for (int c = 0; c < row.cells.size(); c++) {
            Cell cell = (Cell) row.cells.elementAt(c);
            int ch = metricsFor(cell.font).height();
            if (cell.image != null) ch = Math.max(ch, cell.image.height());
            h = Math.max(h, ch + cell.topMargin);
        }
        return h + 2 * CELL_MARGIN;
    }

    Layout layout() {
        Layout l = new Layout();
        Object[] heads = headings.toArray();
        Object[] all = rows.toArray();
        l.inset = shadowThickness;
        l.gutter = gutterWidth();
        l.left = l.inset;
        l.top = l.inset;
        l.bottom = Math.max(l.top, height() - l.inset);

        // Headings
        l.headY = new int[heads.length];
        l.headH = new int[heads.length];
        int y = l.top;
        for (int i = 0; i < heads.length; i++) {
            l.headY[i] = y;
            l.headH[i] = rowHeight((Row) heads[i]);
            y += l.headH[i];
        }
        int contentTop = Math.min(y, l.bottom);
        l.contentTop = contentTop;

        // Shown rows: those not under a collapsed row
        l.rowY = new int[all.length];
        l.rowH = new int[all.length];
        l.rowRegion = new int[all.length];
        int[] shown = new int[all.length];
        int nShown = 0;
        int collapsedLevel = -1;
        for (int r = 0; r < all.length; r++) {
            Row row = (Row) all[r];
            l.rowH[r] = rowHeight(row);
            l.rowY[r] = Layout.NONE;
            if (collapsedLevel >= 0 && row.level > collapsedLevel) {
                row.hidden = true;
                continue;
            }
            row.hidden = false;
            collapsedLevel = (row.expands && !row.expanded) ? row.level : -1;
            shown[nShown++] = r;
        }
        int nTop = Math.min(topFixedCount, nShown);
        int nBottom = Math.min(bottomFixedCount, nShown - nTop);
        int topH = 0, botH = 0, midTotal = 0;
        for (int i = 0; i < nTop; i++) topH += l.rowH[shown[i]];
        for (int i = nShown - nBottom; i < nShown; i++) botH += l.rowH[shown[i]];
        l.scrolling = new int[nShown - nTop - nBottom];
        for (int i = 0; i < l.scrolling.length; i++) {
            l.scrolling[i] = shown[nTop + i];
            midTotal += l.rowH[l.scrolling[i]];
        }
        l.midTop = contentTop + topH;
        l.midHeight = Math.max(0, l.bottom - l.midTop - botH);
        boolean overflow = midTotal > l.midHeight;

        // Scrolling: the most rows that can scroll off while the rest still fill the space
        l.maxScroll = 0;
        if (overflow) {
            int h = 0, p = l.scrolling.length;
            while (p > 0 && h + l.rowH[l.scrolling[p - 1]] <= l.midHeight) {
                p--;
                h += l.rowH[l.scrolling[p]];
            }
            l.maxScroll = Math.min(p, l.scrolling.length - 1);
            if (l.maxScroll < 0) l.maxScroll = 0;
        }
        if (scrollPos > l.maxScroll) scrollPos = l.maxScroll;
        if (scrollPos < 0) scrollPos = 0;
        l.scrollPos = scrollPos;

        // Row positions
        y = contentTop;
        for (int i = 0; i < nTop; i++) {
            l.rowY[shown[i]] = y;
            y += l.rowH[shown[i]];
        }
        for (int i = l.scrollPos; i < l.scrolling.length; i++) {
            if (overflow && y >= l.midTop + l.midHeight) break;
            l.rowY[l.scrolling[i]] = y;
            l.rowRegion[l.scrolling[i]] = 1;
            y += l.rowH[l.scrolling[i]];
        }
        l.bottomStart = overflow ? l.midTop + l.midHeight : y;
        y = l.bottomStart;
        for (int i = nShown - nBottom; i < nShown; i++) {
            l.rowY[shown[i]] = y;
            l.rowRegion[shown[i]] = 2;
            y += l.rowH[shown[i]];
        }
        if (!overflow) l.midHeight = Math.max(0, l.bottomStart - l.midTop);

        // Vertical scroll bar beside the scrolling rows
        l.vsb = vsbDisplayPolicy == DISPLAY_ALWAYS || (vsbDisplayPolicy != DISPLAY_NEVER && overflow);
        l.right = Math.max(l.left, width() - l.inset - (l.vsb ? scrollbarSize : 0));
        if (l.vsb) {
            l.trayY = contentTop;
            l.trayH = Math.max(0, l.bottom - contentTop);
            if (overflow && midTotal > 0) {
                l.knobH = Math.max(10, l.trayH * l.midHeight / midTotal);
                l.knobH = Math.min(l.knobH, l.trayH);
                l.knobY = l.trayY + (l.maxScroll == 0 ? 0 : (l.trayH - l.knobH) * l.scrollPos / l.maxScroll);
            } else {
                l.knobH = l.trayH;
                l.knobY = l.trayY;
            }
        }

        // Columns; the last one reaches the right edge
        int n = columnWidths.size();
        l.colX = new int[n];
        l.colW = new int[n];
        int x = l.left + l.gutter;
        for (int c = 0; c < n; c++) {
            l.colX[c] = x;
            l.colW[c] = ((Integer) columnWidths.elementAt(c)).intValue();
            x += l.colW[c];
        }
        if (n > 0 && x < l.right) l.colW[n - 1] += l.right - x;
        return l;
    }

    /** The content row shown at y (in its region), or -1. */
    int rowAt(Layout l, int y) {
        for (int r = 0; r < l.rowY.length; r++) {
            if (l.rowY[r] == Layout.NONE) continue;
            if (y >= l.rowY[r] && y < l.rowY[r] + l.rowH[r] && l.regionOf(r).contains(l.left, y)) return r;
        }
        return -1;
    }

    int headingAt(Layout l, int y) {
        for (int i = 0; i < l.headY.length; i++)
            if (y >= l.headY[i] && y < l.headY[i] + l.headH[i]) return i;
        return -1;
    }

    /** The column at x (the gutter counts as column 0), or -1. */
    int columnAt(Layout l, int x) {
        if (x < l.left || x >= l.right || l.colX.length == 0) return -1;
        for (int c = l.colX.length - 1; c >= 0; c--)
            if (x >= l.colX[c]) return c;
        return 0;
    }

    /** The rect of a cell, clipped to what is shown when clipped; null when not shown. */
    Rect cellRect(int row, int column, boolean clipped) {
        Layout l = layout();
        if (row < 0 || row >= l.rowY.length || l.rowY[row] == Layout.NONE) return null;
        if (column < 0 || column >= l.colX.length) return null;
        Rect r = new Rect(l.colX[column], l.rowY[row], l.colW[column], l.rowH[row]);
        if (clipped) {
            r.intersectWith(l.regionOf(row));
            if (r.isEmpty()) return null;
        }
        return r;
    }

    /** Something changed: redraw unless layout is frozen. */
    void changed() {
        if (!layoutFrozen) setDirty(true);
    }

    public void didSizeBy(int dw, int dh) {
        super.didSizeBy(dw, dh);
        setDirty(true);
    }

    /* Drawing */

    public void drawView(Graphics g) {
        Layout l = layout();
        Object[] heads = headings.toArray();
        Object[] all = rows.toArray();
        int w = width(), h = height();

        g.setColor(blankBackground != null ? blankBackground : background);
        g.fillRect(0, 0, w, h);

        for (int i = 0; i < heads.length && i < l.headY.length; i++)
            drawHeading(g, l, (Row) heads[i], l.headY[i], l.headH[i]);

        for (int r = 0; r < all.length && r < l.rowY.length; r++) {
            if (l.rowY[r] == Layout.NONE) continue;
            Rect region = l.regionOf(r);
            Rect rowRect = new Rect(l.left, l.rowY[r], l.right - l.left, l.rowH[r]);
            if (!rowRect.intersects(region)) continue;
            g.pushState();
            g.setClipRect(region);
            drawRow(g, l, r, (Row) all[r], rowRect);
            g.popState();
        }

        if (l.vsb) drawScrollBar(g, l);

        if (shadowThickness > 0) {
            for (int i = 0; i < shadowThickness; i++) {
                g.setColor(Color.gray);
                g.drawLine(i, i, w - 1 - i, i);
                g.drawLine(i, i, i, h - 1 - i);
                g.setColor(Color.white);
                g.drawLine(i, h - 1 - i, w - 1 - i, h - 1 - i);
                g.drawLine(w - 1 - i, i, w - 1 - i, h - 1 - i);
            }
        }
    }

    private void drawHeading(Graphics g, Layout l, Row row, int y, int rh) {
        g.setColor(Color.lightGray);
        g.fillRect(l.left, y, Math.max(0, width() - l.inset - l.left), rh);
        for (int c = 0; c < l.colX.length && c < row.cells.size(); c++) {
            Cell cell = (Cell) row.cells.elementAt(c);
            int x = l.cellX(c), cw = l.cellW(c);
            if (cw <= 0) continue;
            g.setColor(Color.white);
            g.drawLine(x, y, x + cw - 1, y);
            g.drawLine(x, y, x, y + rh - 1);
            g.setColor(Color.gray);
            g.drawLine(x + cw - 1, y, x + cw - 1, y + rh - 1);
            g.drawLine(x, y + rh - 1, x + cw - 1, y + rh - 1);
            g.pushState();
            g.setClipRect(new Rect(x + 1, y + 1, Math.max(0, cw - 2), Math.max(0, rh - 2)));
            drawCellContent(g, cell, x + CELL_MARGIN, y, cw - 2 * CELL_MARGIN, rh, 0);
            g.popState();
        }
    }

    /** Paints one content row in rowRect (its full width). */
    void drawRow(Graphics g, Layout l, int r, Row row, Rect rowRect) {
        for (int c = 0; c < l.colX.length && c < row.cells.size(); c++) {
            Cell cell = (Cell) row.cells.elementAt(c);
            int x = l.cellX(c), cw = l.cellW(c);
            if (cw <= 0) continue;
            Color bg = row.selected ? highlightColor : (cell.background != null ? cell.background : background);
            g.setColor(bg);
            g.fillRect(x, rowRect.y, cw, rowRect.height);
            g.pushState();
            g.setClipRect(new Rect(x, rowRect.y, cw, rowRect.height));
            int indent = cellIndent(row, c);
            int cx = l.colX[c] + (indent > 0 ? indent : CELL_MARGIN);
            drawCellContent(g, cell, cx, rowRect.y, l.colX[c] + l.colW[c] - cx - CELL_MARGIN, rowRect.height, cell.topMargin);
            if (cell.rightBorder != 0 || cell.bottomBorder != 0) {
                g.setColor(Color.lightGray.equals(bg) ? Color.gray : Color.lightGray);
                if (cell.rightBorder != 0) g.drawLine(x + cw - 1, rowRect.y, x + cw - 1, rowRect.maxY() - 1);
                if (cell.bottomBorder != 0) g.drawLine(x, rowRect.maxY() - 1, x + cw - 1, rowRect.maxY() - 1);
            }
            g.popState();
        }
        if (l.gutter > 0) drawGutter(g, l, r, row, rowRect);
    }

    /** Indent of the cell's content from the column's left edge (0: the normal margin). */
    int cellIndent(Row row, int column) {
        return 0;
    }

    /** MlTreeView draws its plus/minus box here. */
    void drawGutter(Graphics g, Layout l, int r, Row row, Rect rowRect) {
    }

    /** Image (if any) then string (if any), centred vertically below topMargin. */
    void drawCellContent(Graphics g, Cell cell, int x, int y, int w, int h, int topMargin) {
        y += topMargin;
        h -= topMargin;
        if (cell.image != null) {
            int iw = cell.image.width();
            int ix = x;
            if (cell.string == null && cell.alignment == ALIGNMENT_CENTER) ix = x + (w - iw) / 2;
            else if (cell.string == null && cell.alignment == ALIGNMENT_RIGHT) ix = x + w - iw;
            cell.image.drawAt(g, ix, y + (h - cell.image.height()) / 2);
            x += iw + 3;
            w -= iw + 3;
        }
        if (cell.string != null && cell.string.length() > 0) {
            g.setFont(cell.font != null ? cell.font : font);
            g.setColor(cell.foreground != null ? cell.foreground : foreground);
            int just = cell.alignment == ALIGNMENT_CENTER ? Graphics.CENTERED
                : (cell.alignment == ALIGNMENT_RIGHT ? Graphics.RIGHT_JUSTIFIED : Graphics.LEFT_JUSTIFIED);
            g.drawStringInRect(cell.string, x, y, Math.max(0, w), h, just);
        }
    }

    private void drawScrollBar(Graphics g, Layout l) {
        int x = l.right;
        g.setColor(new Color(224, 224, 224));
        g.fillRect(x, l.trayY, scrollbarSize, l.trayH);
        g.setColor(Color.gray);
        g.drawLine(x, l.trayY, x, l.trayY + l.trayH - 1);
        if (l.knobH <= 0) return;
        g.setColor(Color.lightGray);
        g.fillRect(x + 1, l.knobY, scrollbarSize - 1, l.knobH);
        g.setColor(Color.white);
        g.drawLine(x + 1, l.knobY, x + scrollbarSize - 1, l.knobY);
        g.drawLine(x + 1, l.knobY, x + 1, l.knobY + l.knobH - 1);
        g.setColor(Color.darkGray);
        g.drawLine(x + 1, l.knobY + l.knobH - 1, x + scrollbarSize - 1, l.knobY + l.knobH - 1);
        g.drawLine(x + scrollbarSize - 1, l.knobY, x + scrollbarSize - 1, l.knobY + l.knobH - 1);
    }

    /* Mouse */

    /** The column whose right edge is at x in a heading row (for resizing), or -1. */
    private int columnEdgeAt(Layout l, int x, int y) {
        if (!allowColumnResize || headingAt(l, y) < 0) return -1;
        for (int c = 0; c < l.colX.length; c++) {
            int edge = l.colX[c] + ((Integer) columnWidths.elementAt(c)).intValue();
            if (Math.abs(x - edge) <= 3) return c;
        }
        return -1;
    }

    public int cursorForPoint(int x, int y) {
        if (columnEdgeAt(layout(), x, y) >= 0) return 11;  // E-W resize
        return super.cursorForPoint(x, y);
    }

    public boolean mouseDown(MouseEvent e) {
        Layout l = layout();
        pressRow = -1;
        dragStarted = false;
        resizingColumn = -1;
        knobGrabOffset = -1;
        if (rootView() != null && !isFocusedView()) setFocusedView();

        // Scroll bar: the knob drags, the tray pages
        if (l.vsb && e.x >= l.right && e.y >= l.trayY && e.y < l.trayY + l.trayH) {
            if (e.y < l.knobY) scrollBy(l, -1);
            else if (e.y >= l.knobY + l.knobH) scrollBy(l, 1);
            else knobGrabOffset = e.y - l.knobY;
            return true;
        }

        // Headings: resize a column at its edge, else report the cell
        int edge = columnEdgeAt(l, e.x, e.y);
        if (edge >= 0) {
            resizingColumn = edge;
            resizeStartX = e.x;
            resizeStartWidth = ((Integer) columnWidths.elementAt(edge)).intValue();
            return true;
        }
        int heading = headingAt(l, e.y);
        if (heading >= 0) {
            int c = columnAt(l, e.x);
            if (c >= 0) {
                sendCommand("selectCell", HEADING, heading, c);
                sendCommand("selectColum", HEADING, heading, c);
            }
            return true;
        }

        int r = rowAt(l, e.y);
        if (r < 0 || e.x >= l.right) return true;
        int c = Math.max(0, columnAt(l, e.x));
        if (plusMinusHit(l, r, e.x)) {
            Row row = (Row) rows.elementAt(r);
            setExpanded(r, !row.expanded, true);
            return true;
        }
        focusColumn = c;
        if (e.clickCount() >= 2) {
            if (selectionPolicy != SELECT_NONE && !((Row) rows.elementAt(r)).selected) selectRow(r, true);
            sendCommand("activate", CONTENT, r, c);
            return true;
        }
        clickSelect(r, e);
        pressRow = r;
        pressX = e.x;
        pressY = e.y;
        return true;
    }

    /** Selection by a click, per the selection policy. */
    private void clickSelect(int r, MouseEvent e) {
        Row row = (Row) rows.elementAt(r);
        if (selectionPolicy == SELECT_NONE) return;
        if (selectionPolicy == SELECT_MULTIPLE_ROW && e.isControlKeyDown()) {
            if (row.selected) deselectRow(r, true);
            else select(r, true, true);
        } else if (selectionPolicy == SELECT_MULTIPLE_ROW && e.isShiftKeyDown() && focusRow >= 0) {
            int from = Math.min(focusRow, r), to = Math.max(focusRow, r);
            for (int i = from; i <= to; i++) select(i, true, i == r);
            focusRow = r;
        } else if (selectionPolicy == SELECT_SINGLE_ROW && row.selected && e.isControlKeyDown()) {
            deselectRow(r, true);
        } else {
            for (int i = 0; i < rows.size(); i++)
                if (i != r) deselectRow(i, selectionPolicy == SELECT_MULTIPLE_ROW);
            select(r, true, true);
        }
    }

    /** Whether x on content row r hits a plus/minus box (MlTreeView). */
    boolean plusMinusHit(Layout l, int r, int x) {
        return false;
    }

    public void mouseDragged(MouseEvent e) {
        Layout l = layout();
        if (knobGrabOffset >= 0) {
            int room = l.trayH - l.knobH;
            if (room > 0 && l.maxScroll > 0) {
                int p = ((e.y - knobGrabOffset - l.trayY) * l.maxScroll + room / 2) / room;
                p = Math.max(0, Math.min(p, l.maxScroll));
                if (p != scrollPos) {
                    scrollPos = p;
                    setDirty(true);
                }
            }
            return;
        }
        if (resizingColumn >= 0) {
            int wNew = Math.max(4, resizeStartWidth + e.x - resizeStartX);
            columnWidths.setElementAt(new Integer(wNew), resizingColumn);
            setDirty(true);
            return;
        }
        if (pressRow >= 0 && !dragStarted && allowDrag
            && (Math.abs(e.x - pressX) > DRAG_DISTANCE || Math.abs(e.y - pressY) > DRAG_DISTANCE)) {
            dragStarted = true;
            dragStart(e);
        }
    }

    public void mouseUp(MouseEvent e) {
        if (resizingColumn >= 0) {
            int c = resizingColumn;
            resizingColumn = -1;
            sendCommand("resizeColumn", HEADING, 0, c);
            setDirty(true);
        }
        knobGrabOffset = -1;
        pressRow = -1;
        dragStarted = false;
    }

    private void scrollBy(Layout l, int direction) {
        // a page: as many rows as fit, at least one
        int rowsPerPage = 0, h = 0;
        for (int p = l.scrollPos; p < l.scrolling.length; p++) {
            h += l.rowH[l.scrolling[p]];
            if (h > l.midHeight) break;
            rowsPerPage++;
        }
        rowsPerPage = Math.max(1, rowsPerPage - 1);
        scrollPos = Math.max(0, Math.min(l.maxScroll, scrollPos + direction * rowsPerPage));
        setDirty(true);
    }

    /* Keys */

    public void keyDown(KeyEvent e) {
        RootView root = rootView();
        if (e.isTabKey()) {
            if (root != null) root.selectNextSelectableView();
            return;
        }
        if (e.isBackTabKey()) {
            if (root != null) root.selectPreviousSelectableView();
            return;
        }
        int current = focusRow >= 0 ? focusRow : getSelectedRow();
        if (e.isReturnKey()) {
            if (current >= 0) sendCommand("activate", CONTENT, current, focusColumn);
            return;
        }
        Layout l = layout();
        int[] shown = shownRows(l);
        int at = -1;
        for (int i = 0; i < shown.length; i++) if (shown[i] == current) at = i;
        int next = -1;
        if (e.isUpArrowKey()) next = at <= 0 ? 0 : at - 1;
        else if (e.isDownArrowKey()) next = Math.min(at + 1, shown.length - 1);
        else if (e.isHomeKey()) next = 0;
        else if (e.isEndKey()) next = shown.length - 1;
        else if (e.isPageUpKey()) {
            scrollBy(l, -1);
            return;
        } else if (e.isPageDownKey()) {
            scrollBy(l, 1);
            return;
        } else if ((e.isLeftArrowKey() || e.isRightArrowKey()) && current >= 0) {
            Row row = (Row) rows.elementAt(current);
            if (row.expands) setExpanded(current, e.isRightArrowKey(), true);
            return;
        }
        if (next < 0 || next >= shown.length) return;
        int r = shown[next];
        if (selectionPolicy != SELECT_NONE) {
            for (int i = 0; i < rows.size(); i++) if (i != r) deselectRow(i, selectionPolicy == SELECT_MULTIPLE_ROW);
            selectRow(r, true);
        }
        focusRow = r;
        scrollToShow(r);
    }

    private int[] shownRows(Layout l) {
        int n = 0;
        Object[] all = rows.toArray();
        for (int r = 0; r < all.length; r++) if (!((Row) all[r]).hidden) n++;
        int[] shown = new int[n];
        n = 0;
        for (int r = 0; r < all.length; r++) if (!((Row) all[r]).hidden) shown[n++] = r;
        return shown;
    }

    public boolean canBecomeSelectedView() {
        return rows.size() > 0;
    }
}
