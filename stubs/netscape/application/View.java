// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Vector;

/**
 * A rectangle of the window that draws itself and takes mouse and key events.
 * bounds is in the superview's coordinates. The framework draws a view by
 * calling drawView(g) with g's origin at the view's top-left and clipped to it,
 * then draws its subviews in order. Views are transparent unless they paint
 * their own background. Resize codes: horizontal 0 (right margin changes),
 * 1 (left margin changes), 2 (width changes), 32 (centred); vertical 4 (bottom
 * margin changes), 8 (top margin changes), 16 (height changes), 64 (centred).
 */
public class View {
    public static final int RIGHT_MARGIN_CAN_CHANGE = 0;
    public static final int LEFT_MARGIN_CAN_CHANGE = 1;
    public static final int WIDTH_CAN_CHANGE = 2;
    public static final int BOTTOM_MARGIN_CAN_CHANGE = 4;
    public static final int TOP_MARGIN_CAN_CHANGE = 8;
    public static final int HEIGHT_CAN_CHANGE = 16;
    public static final int CENTER_HORIZ = 32;
    public static final int CENTER_VERT = 64;

    /** Frame of the view in its superview's coordinates. */
    public Rect bounds;

    View superview;
    private Vector subviews = new Vector();
    private int horizResize = RIGHT_MARGIN_CAN_CHANGE;
    private int vertResize = BOTTOM_MARGIN_CAN_CHANGE;
    private boolean autoResizeSubviews = true;
    private LayoutManager layoutManager;
    private Size minSize;
    private boolean buffered;
    private boolean dirty;
    private int graphicsDebugOptions;
    private int cursor = 0;

    public View() {
        this(0, 0, 0, 0);
    }

    public View(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public View(int x, int y, int width, int height) {
        bounds = new Rect(x, y, width, height);
    }

    /* Geometry */

    public Rect bounds() { return new Rect(bounds); }
    public Rect localBounds() { return new Rect(0, 0, bounds.width, bounds.height); }
    public int x() { return bounds.x; }
    public int y() { return bounds.y; }
    public int width() { return bounds.width; }
    public int height() { return bounds.height; }

    public void setBounds(Rect r) { setBounds(r.x, r.y, r.width, r.height); }

    /**
     * Moves and sizes the view. A size change calls didSizeBy (which lays out the
     * subviews); the old and new areas are redrawn.
     */
    public void setBounds(int x, int y, int width, int height) {
        int dw = width - bounds.width, dh = height - bounds.height;
        int dx = x - bounds.x, dy = y - bounds.y;
        if (dw == 0 && dh == 0 && dx == 0 && dy == 0) return;
        if (superview != null) superview.addDirtyRect(new Rect(bounds));
        bounds.setBounds(x, y, width, height);
        if (dw != 0 || dh != 0) didSizeBy(dw, dh);
        if (dx != 0 || dy != 0) didMoveBy(dx, dy);
        setDirty(true);
    }

    public void moveTo(int x, int y) { setBounds(x, y, bounds.width, bounds.height); }
    public void moveBy(int dx, int dy) { setBounds(bounds.x + dx, bounds.y + dy, bounds.width, bounds.height); }
    public void sizeTo(int width, int height) { setBounds(bounds.x, bounds.y, width, height); }
    public void sizeBy(int dw, int dh) { setBounds(bounds.x, bounds.y, bounds.width + dw, bounds.height + dh); }

    /** Called after the size changed by (dw, dh): lays out the subviews. */
    public void didSizeBy(int dw, int dh) {
        if (autoResizeSubviews) layoutView(dw, dh);
    }

    /** Called after the view moved by (dx, dy). */
    public void didMoveBy(int dx, int dy) {
    }

    /**
     * Lays out the subviews after this view's size changed by (dw, dh): the
     * LayoutManager if there is one, else each subview by its resize codes
     * followed by layoutSubviews().
     */
    public void layoutView(int dw, int dh) {
        if (layoutManager != null) {
            layoutManager.layoutView(this, dw, dh);
            return;
        }
        Object[] views = subviews.elementArray();
        for (int i = 0; i < views.length; i++)
            ((View) views[i]).superviewSizeChanged(dw, dh);
        layoutSubviews();
    }

    /** Hook for subclasses that place their subviews themselves. */
    public void layoutSubviews() {
    }

    /** Applies this view's resize codes after the superview's size changed. */
    protected void superviewSizeChanged(int dw, int dh) {
        int x = bounds.x, y = bounds.y, w = bounds.width, h = bounds.height;
        switch (horizResize) {
            case LEFT_MARGIN_CAN_CHANGE: x += dw; break;
            case WIDTH_CAN_CHANGE: w += dw; break;
            case CENTER_HORIZ:
                if (superview != null) x = (superview.width() - w) / 2;
                break;
            default: break;
        }
        switch (vertResize) {
            case TOP_MARGIN_CAN_CHANGE: y += dh; break;
            case HEIGHT_CAN_CHANGE: h += dh; break;
            case CENTER_VERT:
                if (superview != null) y = (superview.height() - h) / 2;
                break;
            default: break;
        }
        setBounds(x, y, w, h);
    }

    public void setHorizResizeInstruction(int code) { horizResize = code; }
    public int horizResizeInstruction() { return horizResize; }
    public void setVertResizeInstruction(int code) { vertResize = code; }
    public int vertResizeInstruction() { return vertResize; }
    public void setAutoResizeSubviews(boolean flag) { autoResizeSubviews = flag; }
    public boolean doesAutoResizeSubviews() { return autoResizeSubviews; }

    public void setLayoutManager(LayoutManager m) {
        layoutManager = m;
        if (m != null) {
            Object[] views = subviews.elementArray();
            for (int i = 0; i < views.length; i++) m.addSubview((View) views[i]);
        }
    }
    public LayoutManager layoutManager() { return layoutManager; }

    public void setMinSize(int width, int height) { minSize = new Size(width, height); }

    /** The size set by setMinSize, else 0 x 0. */
    public Size minSize() {
        return minSize == null ? new Size(0, 0) : new Size(minSize);
    }

    public void sizeToMinSize() {
        Size s = minSize();
        sizeTo(s.width, s.height);
    }

    /* Hierarchy */

    public void addSubview(View view) {
        if (view == null || view == this) return;
        if (view.superview != null) view.removeFromSuperview();
        subviews.addElement(view);
        view.superview = this;
        if (layoutManager != null) layoutManager.addSubview(view);
        view.ancestorWasAddedToViewHierarchy(this);
        view.setDirty(true);
    }

    /** Called on the view (and its subviews) when it joins a hierarchy. */
    protected void ancestorWasAddedToViewHierarchy(View view) {
    }

    /** Called on the view (and its subviews) when it leaves a hierarchy. */
    protected void ancestorWillRemoveFromViewHierarchy(View view) {
        RootView root = rootView();
        if (root != null) root.viewWillLeave(this);
        Object[] views = subviews.elementArray();
        for (int i = 0; i < views.length; i++)
            ((View) views[i]).ancestorWillRemoveFromViewHierarchy(view);
    }

    protected void removeSubview(View view) {
        subviews.removeElement(view);
        if (layoutManager != null) layoutManager.removeSubview(view);
        if (view.superview == this) view.superview = null;
    }

    public void removeFromSuperview() {
        View sv = superview;
        if (sv == null) return;
        ancestorWillRemoveFromViewHierarchy(this);
        sv.addDirtyRect(new Rect(bounds));
        sv.removeSubview(this);
        superview = null;
    }

    /** The live list of subviews, back to front. */
    public Vector subviews() { return subviews; }
    public View superview() { return superview; }

    public boolean descendsFrom(View view) {
        for (View v = this; v != null; v = v.superview)
            if (v == view) return true;
        return false;
    }

    /** The RootView at the top of this view's hierarchy, or null. */
    public RootView rootView() {
        View v = this;
        while (v.superview != null) v = v.superview;
        return v instanceof RootView ? (RootView) v : null;
    }

    /** Whether the view hangs below a RootView. */
    public boolean isInViewHierarchy() {
        return rootView() != null;
    }

    public ExternalWindow window() {
        RootView r = rootView();
        return r == null ? null : r.externalWindow();
    }

    /** The deepest view containing the point (local coordinates), or this view. */
    public View viewForMouse(int x, int y) {
        for (int i = subviews.size() - 1; i >= 0; i--) {
            View s = (View) subviews.elementAt(i);
            if (s.bounds.contains(x, y)) return s.viewForMouse(x - s.bounds.x, y - s.bounds.y);
        }
        return this;
    }

    /* Coordinates */

    /** Offset of this view's origin in its top ancestor's coordinates. */
    private Point originInTop() {
        Point p = new Point();
        for (View v = this; v.superview != null; v = v.superview) p.moveBy(v.bounds.x, v.bounds.y);
        return p;
    }

    /** Converts (x, y) from this view's coordinates to other's (the top view's when null). */
    public Point convertToView(View other, int x, int y) {
        Point a = originInTop();
        Point p = new Point(x + a.x, y + a.y);
        if (other != null) {
            Point b = other.originInTop();
            p.moveBy(-b.x, -b.y);
        }
        return p;
    }

    public Point convertPointToView(View other, Point p) { return convertToView(other, p.x, p.y); }

    public Rect convertRectToView(View other, Rect r) {
        Point p = convertToView(other, r.x, r.y);
        return new Rect(p.x, p.y, r.width, r.height);
    }

    public void convertPoint(Point p, View other) {
        Point q = convertToView(other, p.x, p.y);
        p.moveTo(q.x, q.y);
    }

    public void convertRect(Rect r, View other) {
        Point q = convertToView(other, r.x, r.y);
        r.moveTo(q.x, q.y);
    }

    /**
     * Asks the enclosing views to scroll so the rect (local coordinates) shows;
     * passes it up the chain, where a ScrollView overrides this to scroll.
     */
    public void scrollRectToVisible(Rect r) {
        if (superview != null && r != null)
            superview.scrollRectToVisible(new Rect(r.x + bounds.x, r.y + bounds.y, r.width, r.height));
    }

    /* Drawing */

    /** Paints this view's own content; g's origin is the view's top-left. */
    public void drawView(Graphics g) {
    }

    /** Draws this view (clipped to r, local coordinates; null for all) and its subviews. */
    public void draw(Graphics g, Rect r) {
        Rect clip = localBounds();
        if (r != null) clip.intersectWith(r);
        if (clip.isEmpty()) return;
        g.pushState();
        try {
            g.setClipRect(clip);
            drawView(g);
            drawSubviews(g);
        } finally {
            g.popState();
        }
        dirty = false;
    }

    /** Draws the subviews that meet g's clip, back to front. */
    public void drawSubviews(Graphics g) {
        Rect clip = g.clipRect();
        Object[] views = subviews.elementArray();
        for (int i = 0; i < views.length; i++) {
            View s = (View) views[i];
            Rect sr = clip.intersectionRect(s.bounds);
            if (sr.isEmpty()) continue;
            sr.moveBy(-s.bounds.x, -s.bounds.y);
            g.pushState();
            try {
                g.translate(s.bounds.x, s.bounds.y);
                s.draw(g, sr);
            } finally {
                g.popState();
            }
        }
    }

    /** Redraws the view now when on the UI thread, else as soon as the UI thread can. */
    public void draw() {
        setDirty(true);
        RootView root = rootView();
        if (root != null && Application.isUIThread()) root.drawDirtyViews();
    }

    /** Marks the view for redrawing after the current event. */
    public void setDirty(boolean flag) {
        dirty = flag;
        if (flag) addDirtyRect(localBounds());
    }

    public boolean isDirty() { return dirty; }

    /** Asks for the rect (local coordinates) to be redrawn. */
    public void addDirtyRect(Rect r) {
        RootView root = rootView();
        if (root == null || r == null) return;
        root.addDirtyRectInRoot(convertRectToView(root, r));
    }

    public void setBuffered(boolean flag) { buffered = flag; }
    public boolean isBuffered() { return buffered; }
    public boolean isTransparent() { return true; }
    public void setGraphicsDebugOptions(int options) { graphicsDebugOptions = options; }
    public int graphicsDebugOptions() { return graphicsDebugOptions; }

    /** A Graphics that draws straight on screen into this view. */
    public Graphics createGraphics() { return new Graphics(this); }

    /* Events */

    /** Return true to get the mouseDragged and mouseUp that follow. */
    public boolean mouseDown(MouseEvent event) { return false; }
    public void mouseDragged(MouseEvent event) {
    }
    public void mouseUp(MouseEvent event) {
    }
    public void mouseEntered(MouseEvent event) {
    }
    public void mouseMoved(MouseEvent event) {
    }
    public void mouseExited(MouseEvent event) {
    }
    public boolean wantsMouseEventCoalescing() { return true; }

    public void keyDown(KeyEvent event) {
    }
    public void keyUp(KeyEvent event) {
    }

    /** Makes this view the focused view of its root (keys go to it). */
    public void setFocusedView() {
        RootView root = rootView();
        if (root != null) root.setFocusedView(this);
    }

    public boolean isFocusedView() {
        RootView root = rootView();
        return root != null && root.focusedView() == this;
    }

    /** Focus hooks, called by the RootView. */
    public void startFocus() {
    }
    public void stopFocus() {
    }
    public void pauseFocus() {
    }
    public void resumeFocus() {
    }

    /** Whether Tab may move the selection (and focus) to this view. */
    public boolean canBecomeSelectedView() { return false; }
    public void willBecomeSelected() {
    }
    public void willBecomeUnselected() {
    }

    /** java.awt.Cursor number to show over (x, y). */
    public int cursorForPoint(int x, int y) { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public int cursor() { return cursor; }

    /** The drag destination under (x, y), or null to refuse. */
    public DragDestination acceptsDrag(DragSession session, int x, int y) { return null; }

    public String toString() {
        String n = getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1) + bounds;
    }
}
