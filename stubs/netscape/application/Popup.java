// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * A pop-up choice: shows the selected item's title; a click opens the list
 * of items in a borderless window under it, and choosing an item selects
 * it and sends its command (else the popup's) to the target, with the
 * popup as data. A click outside the list, or Esc, closes it.
 */
public class Popup extends View implements Target {
    private ListView popupList;
    private ExternalWindow popupWindow;
    private Image popupImage;
    private Target target;
    private String command;
    private boolean enabled = true;
    private Border border = BezelBorder.raisedBezel();

    public Popup() {
        this(0, 0, 0, 0);
    }

    public Popup(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public Popup(int x, int y, int width, int height) {
        super(x, y, width, height);
        popupList = new ListView();
        popupList.setBackgroundColor(Color.lightGray);
        popupList.setPrototypeItem(new PopupItem());
        popupList.setTarget(this);
        popupList.setCommand("popupListChose");
    }

    /* Items */

    /** The list that holds the items; it is what the popup window shows. */
    public ListView popupList() { return popupList; }

    public void setPrototypeItem(ListItem item) { popupList.setPrototypeItem(item); }
    public ListItem prototypeItem() { return popupList.prototypeItem(); }

    /** Appends a clone of the prototype with the title and command; the first item gets selected. */
    public ListItem addItem(String title, String command) {
        ListItem item = popupList.addItem();
        item.setTitle(title);
        item.setCommand(command);
        if (item instanceof PopupItem && ((PopupItem) item).popup() == null) ((PopupItem) item).setPopup(this);
        if (popupList.selectedItem() == null) popupList.selectItem(item);
        setDirty(true);
        return item;
    }

    public int count() { return popupList.count(); }
    public ListItem itemAt(int index) { return popupList.itemAt(index); }

    /** Removes the first item with the title; the selection falls back to the first item. */
    public void removeItem(String title) {
        for (int i = 0; i < popupList.count(); i++) {
            ListItem item = popupList.itemAt(i);
            if (title == null ? item.title() == null : title.equals(item.title())) {
                popupList.removeItemAt(i);
                break;
            }
        }
        if (popupList.selectedItem() == null && popupList.count() > 0) popupList.selectItemAt(0);
        setDirty(true);
    }

    public void removeItemAt(int index) {
        popupList.removeItemAt(index);
        if (popupList.selectedItem() == null && popupList.count() > 0) popupList.selectItemAt(0);
        setDirty(true);
    }

    public ListItem selectedItem() { return popupList.selectedItem(); }

    public void selectItem(ListItem item) {
        popupList.selectItem(item);
        setDirty(true);
    }

    public void selectItemAt(int index) {
        popupList.selectItemAt(index);
        setDirty(true);
    }

    /* Properties */

    /** Drawn at the right of the popup (the "knob"). */
    public void setPopupImage(Image image) {
        popupImage = image;
        setDirty(true);
    }
    public Image popupImage() { return popupImage; }

    public void setEnabled(boolean flag) {
        enabled = flag;
        setDirty(true);
    }
    public boolean isEnabled() { return enabled; }

    public void setTarget(Target target) { this.target = target; }
    public Target target() { return target; }
    public void setCommand(String command) { this.command = command; }
    public String command() { return command; }

    public void setBorder(Border b) {
        border = b == null ? EmptyBorder.emptyBorder() : b;
        setDirty(true);
    }
    public Border border() { return border; }

    /* Commands */

    /** Sends the selected item's command, else the popup's, to the target. */
    public void sendCommand() {
        ListItem item = popupList.selectedItem();
        String cmd = (item != null && item.command() != null) ? item.command() : command;
        if (target != null) target.performCommand(cmd, this);
    }

    /** A command from the popup's own list means an item was chosen. */
    public void performCommand(String command, Object data) {
        if (data == popupList) {
            hidePopupWindow();
            setDirty(true);
            sendCommand();
        }
    }

    /* The pop-up window */

    /** The borderless window that shows the list (made on first use). */
    public Window popupWindow() {
        if (popupWindow == null) {
            popupWindow = new ExternalWindow(ExternalWindow.BLANK_TYPE);
            popupWindow.rootView().setColor(Color.black);
            try {
                java.awt.Window w = AWTCompatibility.awtWindowForExternalWindow(popupWindow);
                w.setFocusableWindowState(false);
                w.setAlwaysOnTop(true);
            } catch (RuntimeException e) {
                // no native window (headless): it is never shown anyway
            }
        }
        return popupWindow;
    }

    /** Top-left of this view's root on the screen. */
    private Point rootOnScreen(RootView root) {
        try {
            if (root != null && root.panel() != null && root.panel().isShowing()) {
                java.awt.Point p = root.panel().getLocationOnScreen();
                return new Point(p.x, p.y);
            }
        } catch (RuntimeException e) {
            // not on screen
        }
        ExternalWindow w = root == null ? null : root.externalWindow();
        if (w != null) {
            Rect b = w.bounds();
            return new Point(b.x, b.y);
        }
        return new Point(0, 0);
    }

    /** Opens the list window just under the popup, at least as wide as it. */
    public void showPopupWindow(MouseEvent event) {
        ExternalWindow w = (ExternalWindow) popupWindow();
        int rowH = popupList.rowHeight();
        int listW = Math.max(width() - 2, popupList.minItemWidth() + 8);
        int listH = Math.max(rowH, popupList.count() * rowH);
        if (popupList.superview() != w.rootView()) w.addSubview(popupList);
        popupList.setBounds(1, 1, listW, listH);
        Point root = rootOnScreen(rootView());
        Point p = convertToView(null, 0, height());
        w.setBounds(root.x + p.x, root.y + p.y, listW + 2, listH + 2);
        w.show();
    }

    public void hidePopupWindow() {
        if (popupWindow != null && popupWindow.isVisible()) popupWindow.hide();
    }

    /**
     * Runs the events (on the UI thread) while the list window is open: a
     * press outside the list or Esc closes it; the release of the opening
     * press over the list chooses the row under it.
     */
    private void trackPopupWindow() {
        Application app = Application.application();
        ExternalWindow w = popupWindow;
        if (app == null || w == null || !Application.isUIThread()) return;
        EventLoop loop = app.eventLoop();
        RootView listRoot = w.rootView();
        RootView myRoot = rootView();
        boolean firstUp = true;
        while (w.isVisible() && app.isRunning()) {
            Event e = loop.getNextEvent(250);
            if (e == null) continue;
            if (e instanceof MouseEvent && e.processor() != listRoot && e.processor() instanceof RootView) {
                MouseEvent me = (MouseEvent) e;
                if (me.type() == MouseEvent.MOUSE_DOWN) {
                    hidePopupWindow();
                    continue;
                }
                if (me.type() == MouseEvent.MOUSE_UP && firstUp && e.processor() == myRoot) {
                    firstUp = false;
                    if (chooseAtScreenPoint(myRoot, me)) continue;
                }
            }
            if (e instanceof KeyEvent && ((KeyEvent) e).key == KeyEvent.ESCAPE_KEY) {
                hidePopupWindow();
                continue;
            }
            loop.processEventReporting(e);
        }
        setDirty(true);
    }

    /** Chooses the enabled row under a release that happened over the list window. */
    private boolean chooseAtScreenPoint(RootView root, MouseEvent me) {
        Point r = rootOnScreen(root);
        Point l = rootOnScreen(popupWindow.rootView());
        int x = r.x + me.x - l.x - popupList.x();
        int y = r.y + me.y - l.y - popupList.y();
        ListItem item = popupList.itemForPoint(x, y);
        if (item == null || !item.isEnabled() || !popupList.isEnabled()) return false;
        popupList.selectItem(item);
        performCommand(popupList.command(), popupList);
        return true;
    }

    /* Mouse */

    public boolean mouseDown(MouseEvent e) {
        if (!enabled || count() == 0) return false;
        showPopupWindow(e);
        trackPopupWindow();
        return false;
    }

    /* Size and drawing */

    /** Room for the widest item, the popup image and the border. */
    public Size minSize() {
        int iw = popupImage == null ? 0 : popupImage.width() + 4;
        int ih = popupImage == null ? 0 : popupImage.height();
        int w = popupList.minItemWidth() + iw + border.widthMargin() + 4;
        int h = Math.max(popupList.rowHeight(), ih) + border.heightMargin();
        return new Size(w, h);
    }

    public boolean isTransparent() { return false; }

    public void drawView(Graphics g) {
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, width(), height());
        border.drawInRect(g, 0, 0, width(), height());
        Rect r = border.interiorRect(0, 0, width(), height());
        if (popupImage != null) {
            int ix = r.maxX() - popupImage.width() - 2;
            popupImage.drawAt(g, ix, r.y + (r.height - popupImage.height()) / 2);
            r.width = Math.max(0, ix - r.x - 2);
        }
        ListItem item = popupList.selectedItem();
        if (item != null) {
            g.pushState();
            g.setClipRect(r);
            item.drawInRect(g, r, false);
            g.popState();
        }
    }
}
