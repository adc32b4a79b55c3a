package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.util.Debug;
import welrovik.util.Phrame;

import jgl.Array;
import jgl.Sorting;

import mlsoft.mvt.MlGridView;
import mlsoft.mvt.MlResources;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Image;

/**
 * Grid of five columns (type glyph, direction, peer, date/time, message summary). Each row keeps
 * its Phrame as "rowUserObject", and every Phrame passed to addHistory is also kept in array for
 * sorting.
 */
public class HistoryGrid extends MlGridView {
    private HistoryGridView _owner;
    private Image _fileGlyph;
    private Image _chatGlyph;
    private Image _imGlyph;
    private Image _newPeerGlyph;
    private Image _imgGlyph;
    /**
     * Set just before sorting so the comparator can see the chosen column; being static, it is
     * shared by every grid.
     */
    public static int colType;
    /**
     * The entries shown, which sortByColumn redraws; HistoryGridView takes out the ones it removes
     * or clears.
     */
    Array array = new Array();
    String sortColumn;

    /**
     * HistoryGrid: Constructor.
     *
     * @param owner the owning HistoryGridView.
     */
    public HistoryGrid(HistoryGridView owner) {
        // The grid starts at the owner's origin and takes the owner's full size.
        super(0, 0, owner.bounds().width, owner.bounds().height);
        _owner = owner;
        _initialize();
        _owner.addSubview(this);
        _owner.setAutoResizeSubviews(false);
    }

    /**
     * _initialize: Initialize the grid.
     */
    private void _initialize() {
        _fileGlyph = Bitmap.bitmapNamed(DingPrefs.fileImage());
        _chatGlyph = Bitmap.bitmapNamed(DingPrefs.chatImage());
        _imGlyph = Bitmap.bitmapNamed(DingPrefs.imImage());
        _newPeerGlyph = Bitmap.bitmapNamed(DingPrefs.watcherImage());
        MlResources rsrc = new MlResources();
        // Layout stays frozen while the batches of resources are applied, and is released at the
        // end of this method.
        this.setValue("layoutFrozen", true);
        // Initialize View attributes.
        rsrc.add("hsbDisplayPolicy", "DISPLAY_AS_NEEDED");
        rsrc.add("vsbDisplayPolicy", "DISPLAY_ALWAYS");
        rsrc.add("selectionPolicy", "SELECT_BROWSE_ROW");
        rsrc.add("allowColumnResize", true);
        rsrc.add("allowRowResize", false);
        rsrc.add("highlightColor", Color.yellow);
        rsrc.add("background", Color.white);
        rsrc.add("headingRows", 1);
        rsrc.add("columns", 5);
        // Widths add up to 547 (51+63+94+184+155); heading order matches the column indexes used
        // in displayHistory.
        rsrc.add("simpleWidths", "51p 63p 94p 184p 155p");
        rsrc.add("simpleHeadings", "Type|Direction|Peer|Date/Time|Message");
        rsrc.add("rows", 10);
        this.setValues(rsrc);
        // Initialize cell attributes.
        rsrc.clear();
        rsrc.add("cellDefaults", true);
        rsrc.add("cellEditable", false);
        rsrc.add("cellBottomBorderType", 0);
        rsrc.add("cellTopBorderType", 0);
        rsrc.add("cellLeftBorderType", 0);
        rsrc.add("cellRightBorderType", 0);
        this.setValues(rsrc);
        rsrc.clear();
        // Column 0 holds the type glyph, so its cells are image cells.
        rsrc.add("column", 0);
        rsrc.add("cellType", "IMAGE_CELL");
        this.setValues(rsrc);

            this.setValue("layoutFrozen", false);
    }

    public void addEmptyRows(int numrows, int selectedRow) {
            // Inserts numrows rows starting at selectedRow; later rows move down.
            this.addRows(1, selectedRow, numrows); // insert rows at selectedRow
    }

    /**
     * isEmptyRow:  Determine if the grid rows passed in are empty
     *
     * @param rownumber the row number to inspect
     * @return status of rows
     */

    public boolean isEmptyRow(int rownumber) {
        // A row counts as empty when its date/time cell (column 3) is null or "".
        String from = (String) this.getCellValue(rownumber, 3, "cellString");
        if (from == null || from.equals(""))
            return true;
        return false;
    }

    public Phrame getHistory(int row) {
        // A negative row, such as -1 when nothing is selected, yields null.
        if (row < 0)
            return null;
        return (Phrame) this.getRowValue(row, "rowUserObject");
    }

    public void addHistory(Phrame hbi, int index, String direction) {
        boolean iterator = false;
        boolean sendError = false;
        array.add(hbi);
        // A missing "sendError" is stored as "" on the Phrame itself; sortByColumn reads it
        // without a null check.
        if (hbi.get("sendError") == null)
            hbi.set("sendError", "");
        if (((String) hbi.get("sendError")).equals("e"))
            sendError = true;
        String tmp2;
        // Only "y" in "in" marks the item as incoming.
        if ((tmp2 = (String) hbi.get("in")) != null && tmp2.equals("y"))
            iterator = true;
        // The row is inserted when index is past the grid or already holds a history, so existing
        // rows shift down. A blank row left by clear() is filled in place.
        if (this.getIntValue("rows") <= index)
            addEmptyRows(1, index);
        else if (this.getRowValue(index, "rowUserObject") != null)
            addEmptyRows(1, index);
        displayHistory(hbi, index, iterator, sendError);
    }

    public void sortByColumn(int row, int column) {
        boolean sendError = false;
        int arrayElementsToShow = array.size();
        colType = column;
        // Sorts every kept entry, then redraws from row 0.
        Sorting.sort(array, new HistoryComparator());
        this.clear();
        for (int r = 0; r < arrayElementsToShow; r++) {
            Phrame hiph = (Phrame) array.at(r);
            // Each entry must carry "sendError"; a missing one throws
            // NullPointerException here. A missing "in" counts as outgoing.
            if (((String) hiph.get("sendError")).equals("e"))
                sendError = true;
            displayHistory(hiph, r, "y".equals(hiph.get("in")), sendError);
            // Reset per row so one failed send does not mark the rows after it.
            sendError = false;
        }
    }

    /**
     * Method that notifies us that we've been selected.
     *
     * @param   row  Row to select.
     * @param   deselectAll  Whether or not to deselect everything else.
     */
    public void selectRow(int row, boolean deselectAll) {
        // Let superclass do its thing.
        super.selectRow(row, deselectAll);

        // Make sure the row is visible.
        scrollToVisible(row);
    }

    /**
     * scrollToVisible: Make sure a specified row is visible.
     *
     * @param   row  Row that we'd like to be visible.
     */
    public void scrollToVisible(int row) {
        // Get number of first visible row.
        int firstrow = this.getIntValue("scrollRow");

        // If row is already visible, just return.
        if (this.rowIsVisible(row)) {
            return;
        }

        // Update first visible to be row.
        int lastrow = firstrow;
        // Walks from the first visible row to find the last one.
        while (rowIsVisible(lastrow))
            ++lastrow;
        --lastrow;
        // Slides the window up one row at a time. Example: visible 5..14, row 2 gives first row 2.
        if (row < firstrow) {
            while (row < firstrow) {
                --firstrow;
                --lastrow;
            }
        }
        // Slides the window down. Example: visible 5..14, row 20 gives first row 11 and last row
        // 20.
        while (row > lastrow) {
            ++firstrow;
            ++lastrow;
        }
        // Update the scroll row.
        MlResources rsrc = new MlResources();
        rsrc.add("scrollRow", firstrow);
        this.setValues(rsrc);
    }

    public void clear() {
        int history = this.getIntValue("rows");
        // Removes all rows, then restores the same row count, so the grid keeps that many blank
        // rows.
        this.deleteRows(1, 0, history);
        MlResources resources = new MlResources();
        resources.clear();
        resources.add("rows", history);
        this.setValues(resources);
    }

    public synchronized void displayHistory(Phrame hiph, int row, boolean inLooper, boolean sendError) {
        MlResources resources = new MlResources();

        // Disable layout as we set up.
        this.setValue("layoutFrozen", true);

        // Pick the type glyph from the component name.
        if (((String) hiph.get(0)).equals("IM"))
            _imgGlyph = _imGlyph;
        else if (((String) hiph.get(0)).equals("CHAT"))
            _imgGlyph = _chatGlyph;
        else if (((String) hiph.get(0)).equals("FILEXFER"))
            _imgGlyph = _fileGlyph;
        else if (((String) hiph.get(0)).equals("NewPeer"))
            _imgGlyph = _newPeerGlyph;
        String in = inLooper ? "from" : "to"; // specifies "from" or to

        // A send error replaces "from"/"to" with "err".
        if (sendError)
            in = "err";
        String msg = (String) hiph.get("addressee");
        String datetime = (String) hiph.get("timestamp");
        String message = _messageSummary((String) hiph.get("messageText"));
        resources.clear();
        resources.add("row", row);
        resources.add("column", 0);
        resources.add("cellType", 1);
        resources.add("cellImage", _imgGlyph);
        // getHistory reads this back, and addHistory treats a non-null value as an occupied row.
        resources.add("rowUserObject", hiph);   //  saves the history object with the row
        this.setValues(resources);
        resources.clear(); // resources is clear now

        /* direction column */
        resources.add("columnType", "CONTENT");
        resources.add("row", row);
        resources.add("column", 1);
        resources.add("cellString", in);
        this.setValues(resources);
        resources.clear(); // resources is clear now

        /* address colomn */
        resources.add("columnType", "CONTENT");
        resources.add("row", row);
        resources.add("column", 2);
        resources.add("cellString", msg); //'Sent by' field.
        this.setValues(resources);
        resources.clear(); // resources is clear now

        /* time/date column */
        resources.add("columnType", "CONTENT");
        resources.add("row", row);
        resources.add("column", 3);
        resources.add("cellString", datetime);
        this.setValues(resources);
        resources.clear(); // resources is clear now

        /* brief summary message column */
        resources.add("columnType", "CONTENT");
        resources.add("cellAlignment", "ALIGNMENT_LEFT");
        resources.add("row", row);
        resources.add("column", 4);
        resources.add("cellString", message);
        this.setValues(resources);

        // Re-enable layout.
        this.setValue("layoutFrozen", false);
        _owner.addSubview(this);
    }

    /**
     * messageSummary provides the first 25 characters of the sent or received message.
     * @return summary - summary of message.
     */
    private String _messageSummary(String hb) {
        String summary = null;
        if (hb == null)
            return "";
        // The summary is the text after the last reply block, cut at the first "<br>" and limited
        // to 25 characters. Example: "<reply>a</reply><br><HTML>Hello there<br>more" gives "Hello
        // there". Null gives "".
        String  divEnd = "</reply><br>";
        int divEndIdx = hb.lastIndexOf(divEnd);
        if (divEndIdx < 0) {
            // Fall back to a bare </reply> end tag.
            divEnd = "</reply>";
            divEndIdx = hb.lastIndexOf(divEnd);
        }
        if (divEndIdx >= 0) {
            int msgIdx = divEndIdx + divEnd.length();
            // When the tag ends the text, nothing follows it, and the whole text is used instead.
            if (msgIdx < hb.length())
                summary = hb.substring(msgIdx);
        }
        if (summary == null)
            summary = new String(hb); // no reply section; use the whole text
        // Only "<HTML>" or "<html>" is stripped, and only when more text follows it.
        if ((summary.startsWith("<HTML>") ||
             summary.startsWith("<html>")) &&
            (summary.length() > "<HTML>".length() ) )
            summary = summary.substring("<HTML>".length());
        int digress = summary.indexOf("<br>");
        if (digress >= 0) {
            summary = summary.substring(0, digress);
        }
        if (summary.length() > 25)
            summary = summary.substring(0, 25);
        return summary;
    }

    public void didSizeBy(int deltaX, int deltaY) {
        int startingWidth = 0;
        int growBy = 0;
        // The change is split evenly over the five columns; integer division drops the remainder.
        // Example: deltaX 23 grows each column by 4 and loses 3; -7 shrinks each by 1.
        if (deltaX == 0)
            growBy = 0;
        else
            growBy = deltaX / 5;
        Debug.println("dx: " + deltaX + " growBy: " + growBy);
        Debug.println("dy: " + deltaY);
        MlResources resources = new MlResources();
        int numColumns = 0;
        int totalWidth = 0;
        // Totals before and after are only printed for debugging.
        for (numColumns = 0; numColumns < 5; numColumns++)
            totalWidth = totalWidth + ((Integer) this.getColumnValue(numColumns, "columnWidth")).intValue();
        Debug.println("total width (pre)=" + totalWidth);
        for (numColumns = 0; numColumns < 5; numColumns++) {
            startingWidth = ((Integer) this.getColumnValue(numColumns, "columnWidth")).intValue();
            Debug.println("Column " + numColumns + " is " + startingWidth);
            resources.add("column", numColumns);
            resources.add("columnWidth", startingWidth + growBy);
            this.setValues(resources);
            Debug.println("Column " + numColumns + " resized to " + (startingWidth + growBy));
            resources.clear();
        }
        totalWidth = 0;
        for (numColumns = 0; numColumns < 5; numColumns++)
            totalWidth = totalWidth + ((Integer) this.getColumnValue(numColumns, "columnWidth")).intValue();
        Debug.println("total width (post)=" + totalWidth);
        // Marked dirty so the new widths are redrawn before the superclass handles the resize.
        this.setDirty(true);
        super.didSizeBy(deltaX, deltaY);
    }

    /**
     * resizeColumn: Spread the grid's spare width across the columns.
     *
     * @param   nCol1  Column that we're going to be editing.
     */
    public void resizeColumn(int nCol1) {
        int growColumnWidth = 0;
        int col = nCol1;
        int totalWidth = 0;
        int compactColumnWidth = 0;
        MlResources resources = new MlResources();

        // Sums the current widths of all five columns.
        for (int i = 0; i < 5; i++) {
            resources.add("columnWidth", this.width());

            // Get width for current column, and add it to total.
            int columnWidth = ((Integer) this.getColumnValue(i, "columnWidth")).intValue();
            totalWidth += columnWidth;
            Debug.println("column " + i + " is " + columnWidth + " making for a total of " + totalWidth);
            if (i == col) {
                growColumnWidth = columnWidth;
            }
        } // for loop

        // Set the widths.
        Debug.println("growing column " + col);
        resources.add("column", col);
        Debug.println(this.width() + " - " + (totalWidth) + " = " + (this.width() - totalWidth));
        Debug.println("grow column width: " + growColumnWidth);
        Debug.println("this.width() = " + this.width());
        resources.add("columnWidth", growColumnWidth);
        Debug.println("new columnWidth " + ((Integer) this.getColumnValue(col, "columnWidth")).intValue() + "" + 2);
        this.setValues(resources);
        // Spreads the grid's spare width over all five columns. Example: width 600 with columns
        // totalling 547 gives didSizeBy(53), adding 10 to each. A negative difference shrinks
        // them.
        didSizeBy((this.width() - totalWidth), 0);
    }
}
