// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import java.awt.image.BufferedImage;
import netscape.util.Vector;

/**
 * The top view of a window, hosted by a FoundationPanel. It takes the input
 * events of its panel (on the UI thread) and hands them to its views, and
 * redraws its dirty area into an off-screen buffer that the panel copies to
 * the screen.
 */
public class RootView extends View implements EventProcessor {
    private FoundationPanel panel;
    private ExternalWindow externalWindow;
    private Color color = Color.lightGray;
    private View focusedView;
    private View defaultSelectedView;
    private View mouseView;          // got mouseDown == true: receives drags and up
    private View mouseOverView;      // under the pointer: entered/moved/exited
    private int overrideCursor = -1;
    private int currentCursor = -1;
    private DragSession dragSession;

    private Rect dirtyRect = new Rect();
    private BufferedImage buffer;
    private final Object bufferLock = new Object();

    private long lastDownTime;
    private int lastDownX, lastDownY, clickCount;

    /** Sequence number of the last show, for modal sessions. */
    long showSequence;

    public RootView() {
        super();
        setHorizResizeInstruction(WIDTH_CAN_CHANGE);
        setVertResizeInstruction(HEIGHT_CAN_CHANGE);
    }

    /* Window links */

    public FoundationPanel panel() { return panel; }
    void setPanel(FoundationPanel p) { panel = p; }
    public ExternalWindow externalWindow() { return externalWindow; }
    void setExternalWindow(ExternalWindow w) { externalWindow = w; }


    public RootView rootView() { return this; }

    /* Appearance */

    public void setColor(Color c) {
        color = c;
        setDirty(true);
    }
    public Color color() { return color; }
    public boolean isTransparent() { return false; }

    public void drawView(Graphics g) {
        if (color != null) {
            g.setColor(color);
            g.fillRect(0, 0, width(), height());
        }
    }

    public void draw(Graphics g, Rect r) {
        super.draw(g, r);
        if (dragSession != null) dragSession.drawImage(g);
    }

    /* Dirty area and buffer */

    /** Adds a rect (root coordinates) to the area to redraw. */
    void addDirtyRectInRoot(Rect r) {
        synchronized (dirtyRect) {
            dirtyRect.unionWith(r);
        }
        Application app = Application.application();
        if (app != null) app.rootNeedsDrawing(this);
    }

    boolean hasDirtyRect() {
        synchronized (dirtyRect) {
            return !dirtyRect.isEmpty();
        }
    }

    /** Redraws the dirty area into the buffer and copies it to the screen (UI thread). */
    public void drawDirtyViews() {
        Rect r;
        synchronized (dirtyRect) {
            r = new Rect(dirtyRect);
            dirtyRect.setBounds(0, 0, 0, 0);
        }
        int w = width(), h = height();
        if (w <= 0 || h <= 0) return;
        synchronized (bufferLock) {
            if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
                buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                r = localBounds();
            }
            r.intersectWith(localBounds());
            if (r.isEmpty()) return;
            java.awt.Graphics ag = buffer.createGraphics();
            Graphics g = new Graphics(ag, w, h);
            try {
                draw(g, r);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                ag.dispose();
            }
        }
        blitToScreen(r);
    }

    private void blitToScreen(Rect r) {
        if (panel == null) return;
        java.awt.Graphics sg = null;
        try {
            sg = panel.getGraphics();
            if (sg != null) {
                sg.clipRect(r.x, r.y, r.width, r.height);
                copyBufferTo(sg);
            }
        } catch (RuntimeException e) {
            // the native window went away: nothing to copy to
        } finally {
            if (sg != null) sg.dispose();
        }
        java.awt.Toolkit.getDefaultToolkit().sync();
    }

    /** Copies the buffer to an AWT graphics (the panel's paint); false when there is none yet. */
    boolean copyBufferTo(java.awt.Graphics g) {
        synchronized (bufferLock) {
            if (buffer == null) return false;
            g.drawImage(buffer, 0, 0, null);
            return true;
        }
    }

    /** Redraws everything at the next chance. */
    public void setDirty(boolean flag) {
        super.setDirty(flag);
    }

    /* Focus and selection */

    public View focusedView() { return focusedView; }

    /**
     * Gives keyboard focus to the view (null, or the root itself, for none). The
     * old view gets stopFocus (and willBecomeUnselected); the new one
     * willBecomeSelected (if it can be selected) and startFocus.
     */
    public void setFocusedView(View view) {
        if (view == this) view = null;
        if (view == focusedView) return;
        View old = focusedView;
        focusedView = null;
        if (old != null) {
            old.stopFocus();
            if (old.canBecomeSelectedView()) old.willBecomeUnselected();
        }
        if (focusedView != null) return;  // the old view moved the focus itself
        focusedView = view;
        if (view != null) {
            if (view.canBecomeSelectedView()) view.willBecomeSelected();
            if (focusedView == view) view.startFocus();
        }
    }

    public void setDefaultSelectedView(View view) { defaultSelectedView = view; }
    public View defaultSelectedView() { return defaultSelectedView; }
    public View selectedView() { return focusedView; }

    public void selectView(View view) { setFocusedView(view); }

    /** Moves the focus to the next view that canBecomeSelectedView (Tab). */
    public void selectNextSelectableView() { stepSelection(1); }

    /** Moves the focus to the previous selectable view (Shift-Tab). */
    public void selectPreviousSelectableView() { stepSelection(-1); }

    private void stepSelection(int step) {
        Vector all = new Vector();
        collectSelectable(this, all);
        if (all.size() == 0) return;
        int i = focusedView == null ? -1 : all.indexOfIdentical(focusedView);
        if (i < 0) i = step > 0 ? -1 : all.size();
        i = (i + step + all.size()) % all.size();
        setFocusedView((View) all.elementAt(i));
    }

    private static void collectSelectable(View v, Vector into) {
        Vector subs = v.subviews();
        for (int i = 0; i < subs.size(); i++) {
            View s = (View) subs.elementAt(i);
            if (s.canBecomeSelectedView()) into.addElement(s);
            collectSelectable(s, into);
        }
    }

    /** Called when a view leaves the hierarchy: drop any reference to it. */
    void viewWillLeave(View v) {
        if (focusedView == v) setFocusedView(null);
        if (mouseView == v) mouseView = null;
        if (mouseOverView == v) mouseOverView = null;
        if (defaultSelectedView == v) defaultSelectedView = null;
    }

    /* Cursors (java.awt.Cursor numbers) */

    public void setOverrideCursor(int cursor) {
        overrideCursor = cursor;
        applyCursor(cursor);
    }

    public void removeOverrideCursor() {
        overrideCursor = -1;
        applyCursor(0);
    }

    private void applyCursor(int c) {
        if (c == currentCursor || panel == null) return;
        currentCursor = c;
        try {
            panel.setCursor(java.awt.Cursor.getPredefinedCursor(c));
        } catch (IllegalArgumentException e) {
            panel.setCursor(java.awt.Cursor.getDefaultCursor());
        }
    }

    /* Drag and drop */

    void setDragSession(DragSession s) { dragSession = s; }
    DragSession dragSession() { return dragSession; }

    /* Events */

    /** Handles an input event taken off the EventLoop. */
    public void processEvent(Event event) {
        if (event instanceof MouseEvent) {
            Application app = Application.application();
            if (app != null && !app.acceptsInputFor(this)) return;
            processMouseEvent((MouseEvent) event);
        } else if (event instanceof KeyEvent) {
            Application app = Application.application();
            if (app != null && !app.acceptsInputFor(this)) return;
            processKeyEvent((KeyEvent) event);
        }
    }

    private MouseEvent localEvent(MouseEvent e, View v) {
        MouseEvent le = (MouseEvent) e.clone();
        Point p = convertToView(v, e.x, e.y);
        le.x = p.x;
        le.y = p.y;
        return le;
    }

    /** Drops a drag or move when the next queued event is the same kind (coalescing). */
    private boolean coalesced(MouseEvent e, View v) {
        if (v != null && !v.wantsMouseEventCoalescing()) return false;
        Application app = Application.application();
        if (app == null) return false;
        Event next = app.eventLoop().peekNextEvent();
        return next instanceof MouseEvent && next.type() == e.type() && next.processor() == this;
    }

    protected void processMouseEvent(MouseEvent e) {
        switch (e.type()) {
            case MouseEvent.MOUSE_DOWN: {
                long now = e.timeStamp();
                if (clickCount > 0 && now - lastDownTime < 400
                    && Math.abs(e.x - lastDownX) < 5 && Math.abs(e.y - lastDownY) < 5)
                    clickCount++;
                else
                    clickCount = 1;
                lastDownTime = now;
                lastDownX = e.x;
                lastDownY = e.y;
                e.setClickCount(clickCount);
                View v = viewForMouse(e.x, e.y);
                mouseView = null;
                if (v.mouseDown(localEvent(e, v))) mouseView = v;
                break;
            }
            case MouseEvent.MOUSE_DRAGGED:
                e.setClickCount(clickCount);
                if (dragSession != null) {
                    if (!coalesced(e, null)) dragSession.mouseDragged(e.x, e.y);
                } else if (mouseView != null && !coalesced(e, mouseView)) {
                    mouseView.mouseDragged(localEvent(e, mouseView));
                }
                break;
            case MouseEvent.MOUSE_UP: {
                e.setClickCount(clickCount);
                if (dragSession != null) dragSession.mouseUp(e.x, e.y);
                View v = mouseView;
                mouseView = null;
                if (v != null) v.mouseUp(localEvent(e, v));
                break;
            }
            case MouseEvent.MOUSE_ENTERED:
            case MouseEvent.MOUSE_MOVED: {
                View v = viewForMouse(e.x, e.y);
                if (v != mouseOverView) {
                    View old = mouseOverView;
                    mouseOverView = v;
                    if (old != null && old.rootView() == this) {
                        MouseEvent x = localEvent(e, old);
                        x.setType(MouseEvent.MOUSE_EXITED);
                        old.mouseExited(x);
                    }
                    MouseEvent en = localEvent(e, v);
                    en.setType(MouseEvent.MOUSE_ENTERED);
                    v.mouseEntered(en);
                } else if (!coalesced(e, v)) {
                    MouseEvent m = localEvent(e, v);
                    m.setType(MouseEvent.MOUSE_MOVED);
                    v.mouseMoved(m);
                }
                if (overrideCursor < 0) {
                    Point p = convertToView(v, e.x, e.y);
                    applyCursor(v.cursorForPoint(p.x, p.y));
                }
                break;
            }
            case MouseEvent.MOUSE_EXITED: {
                View old = mouseOverView;
                mouseOverView = null;
                if (old != null && old.rootView() == this) old.mouseExited(localEvent(e, old));
                break;
            }
            default:
                break;
        }
    }

    /** Keys go to the focused view; Tab and Shift-Tab without one move the selection. */
    protected void processKeyEvent(KeyEvent e) {
        if (e.type() == KeyEvent.KEY_UP) {
            if (focusedView != null) focusedView.keyUp(e);
            return;
        }
        if (focusedView != null) {
            focusedView.keyDown(e);
        } else if (e.isTabKey()) {
            selectNextSelectableView();
        } else if (e.isBackTabKey()) {
            selectPreviousSelectableView();
        } else {
            keyDown(e);
        }
    }

    /** Keeps the root the size of its panel. */
    void panelResized(int width, int height) {
        if (width != width() || height != height()) sizeTo(width, height);
        setDirty(true);
    }
}
