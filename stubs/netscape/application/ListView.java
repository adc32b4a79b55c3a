// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Vector;

/**
 * A vertical list of ListItems of one row height. New rows are clones of
 * the prototype item. A click selects a row; releasing it sends the row's
 * command (else the list's) to the target, and a double click sends the
 * double command, each with the list as data.
 */
public class ListView extends View implements Target {
    private Vector items = new Vector();
    private ListItem prototypeItem;
    private ListItem selectedItem;
    private int rowHeight;             // 0: as tall as the tallest item needs
    private Color backgroundColor = Color.white;
    private Color selectedColor = new Color(150, 150, 150);
    private Target target;
    private String command;
    private String doubleCommand;
    private boolean enabled = true;
    private boolean tracking;          // a mouse press landed on a row

    public ListView() {
        this(0, 0, 0, 0);
    }

    public ListView(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public ListView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /* Items */

    public void setPrototypeItem(ListItem item) { prototypeItem = item; }

    /** The item that new rows are cloned from (made on first use). */
    public ListItem prototypeItem() {
        if (prototypeItem == null) prototypeItem = new ListItem();
        return prototypeItem;
    }

    public int count() { return items.size(); }

    public ListItem itemAt(int index) {
        if (index < 0 || index >= items.size()) return null;
        return (ListItem) items.elementAt(index);
    }

    public int indexOfItem(ListItem item) { return items.indexOfIdentical(item); }

    /** Appends a clone of the prototype item. */
    public ListItem addItem() { return insertItemAt(count()); }

    public ListItem addItem(ListItem item) { return insertItemAt(item, count()); }

    /** Inserts a clone of the prototype item at the index. */
    public ListItem insertItemAt(int index) {
        return insertItemAt((ListItem) prototypeItem().clone(), index);
    }

    public ListItem insertItemAt(ListItem item, int index) {
        if (item == null) return null;
        if (index < 0) index = 0;
        if (index > items.size()) index = items.size();
        item.setListView(this);
        items.insertElementAt(item, index);
        setDirty(true);
        return item;
    }

    public void removeItem(ListItem item) {
        int i = indexOfItem(item);
        if (i >= 0) removeItemAt(i);
    }

    public void removeItemAt(int index) {
        ListItem item = itemAt(index);
        if (item == null) return;
        items.removeElementAt(index);
        if (item == selectedItem) selectedItem = null;
        item.setListView(null);
        setDirty(true);
    }

    public void removeAllItems() {
        for (int i = 0; i < items.size(); i++) ((ListItem) items.elementAt(i)).setListView(null);
        items.removeAllElements();
        selectedItem = null;
        setDirty(true);
    }

    /* Selection */

    public ListItem selectedItem() { return selectedItem; }

    public int selectedIndex() { return selectedItem == null ? -1 : indexOfItem(selectedItem); }

    /** Selects the item (null, or one not in the list, selects nothing). */
    public void selectItem(ListItem item) {
        if (item != null && indexOfItem(item) < 0) item = null;
        if (item == selectedItem) return;
        selectedItem = item;
        setDirty(true);
    }

    public void selectItemAt(int index) {
        ListItem item = itemAt(index);
        if (item != null) selectItem(item);
    }

    public void deselectItem(ListItem item) {
        if (item != null && item == selectedItem) selectItem(null);
    }

    /** Hook: whether a click off the rows may leave nothing selected. */
    public boolean allowsEmptySelection() { return false; }

    /* Appearance */

    public void setRowHeight(int height) {
        rowHeight = height;
        setDirty(true);
    }

    /** The height of every row: the one set, else what the tallest item needs. */
    public int rowHeight() { return rowHeight > 0 ? rowHeight : minItemHeight(); }

    /** The greatest minHeight of the items (the prototype's when there are none). */
    public int minItemHeight() {
        if (items.size() == 0) return prototypeItem().minHeight();
        int h = 0;
        for (int i = 0; i < items.size(); i++) h = Math.max(h, ((ListItem) items.elementAt(i)).minHeight());
        return h;
    }

    /** The greatest minWidth of the items. */
    public int minItemWidth() {
        int w = 0;
        for (int i = 0; i < items.size(); i++) w = Math.max(w, ((ListItem) items.elementAt(i)).minWidth());
        return w;
    }

    /** All rows tall; at least as wide as the widest item (it never narrows itself). */
    public Size minSize() {
        return new Size(Math.max(width(), minItemWidth()), count() * rowHeight());
    }

    public void setBackgroundColor(Color c) {
        backgroundColor = c;
        setDirty(true);
    }
    public Color backgroundColor() { return backgroundColor; }

    public void setSelectedColor(Color c) {
        if (c != null) selectedColor = c;
        setDirty(true);
    }
    public Color selectedColor() { return selectedColor; }

    public boolean isTransparent() { return backgroundColor == null; }

    public void setEnabled(boolean flag) {
        enabled = flag;
        setDirty(true);
    }
    public boolean isEnabled() { return enabled; }

    /* Geometry */

    public Rect rectForItemAt(int index) {
        int h = rowHeight();
        return new Rect(0, index * h, width(), h);
    }

    public Rect rectForItem(ListItem item) {
        int i = indexOfItem(item);
        return i < 0 ? null : rectForItemAt(i);
    }

    /** The row index at local y, or -1 off the rows. */
    public int indexForY(int y) {
        int h = rowHeight();
        if (y < 0 || h <= 0) return -1;
        int i = y / h;
        return i < count() ? i : -1;
    }

    public ListItem itemForPoint(int x, int y) {
        return x >= 0 && x < width() ? itemAt(indexForY(y)) : null;
    }

    /** Scrolls the enclosing ScrollView so the item's row shows. */
    public void scrollItemToVisible(ListItem item) {
        Rect r = rectForItem(item);
        if (r != null) scrollRectToVisible(r);
    }

    /* Commands */

    public void setTarget(Target target) { this.target = target; }
    public Target target() { return target; }
    public void setCommand(String command) { this.command = command; }
    public String command() { return command; }
    public void setDoubleCommand(String command) { doubleCommand = command; }
    public String doubleCommand() { return doubleCommand; }

    /** Sends the selected item's command, else the list's, to the target. */
    public void sendCommand() {
        String cmd = command;
        if (selectedItem != null && selectedItem.command() != null) cmd = selectedItem.command();
        if (target != null && cmd != null) target.performCommand(cmd, this);
    }

    public void sendDoubleCommand() {
        if (target != null && doubleCommand != null) target.performCommand(doubleCommand, this);
    }

    /** "sendCommand" and "sendDoubleCommand" send those commands; others are not the list's. */
    public void performCommand(String command, Object data) {
        if ("sendCommand".equals(command)) sendCommand();
        else if ("sendDoubleCommand".equals(command)) sendDoubleCommand();
    }

    /* Mouse */

    private void selectAtPoint(int x, int y) {
        ListItem item = itemForPoint(x, y);
        if (item != null && item.isEnabled()) selectItem(item);
        else if (item == null && allowsEmptySelection()) selectItem(null);
    }

    public boolean mouseDown(MouseEvent e) {
        if (!enabled) return false;
        ListItem item = itemForPoint(e.x, e.y);
        tracking = item != null && item.isEnabled();
        selectAtPoint(e.x, e.y);
        return true;
    }

    public void mouseDragged(MouseEvent e) {
        if (!enabled) return;
        ListItem item = itemForPoint(e.x, e.y);
        if (item != null && item.isEnabled()) {
            tracking = true;
            selectItem(item);
        }
    }

    public void mouseUp(MouseEvent e) {
        if (!enabled || !tracking) return;
        tracking = false;
        if (selectedItem == null) return;
        if (e.clickCount() >= 2 && doubleCommand != null) sendDoubleCommand();
        else sendCommand();
    }

    /* Drawing */

    public void drawView(Graphics g) {
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width(), height());
        }
        int h = rowHeight();
        if (h <= 0) return;
        Rect clip = g.clipRect();
        int first = Math.max(0, clip.y / h);
        int last = Math.min(count() - 1, (clip.maxY() - 1) / h);
        for (int i = first; i <= last; i++) {
            ListItem item = (ListItem) items.elementAt(i);
            Rect r = new Rect(0, i * h, width(), h);
            g.pushState();
            g.setClipRect(r);
            item.drawInRect(g, r, item == selectedItem);
            g.popState();
        }
    }
}
