// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Vector;

/**
 * Shows part of its content view: the content sits at minus the scroll
 * offset, and the view's own bounds clip it. Scroll bars that watch it are
 * told of every scroll and of changes of the content's size.
 */
public class ScrollView extends View {
    private View contentView;
    private Color backgroundColor = Color.lightGray;
    private Vector scrollBars = new Vector();
    private ScrollGroup group;
    private int lastContentWidth = -1, lastContentHeight = -1;
    private boolean checkQueued;

    public ScrollView() {
        this(0, 0, 0, 0);
    }

    public ScrollView(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public ScrollView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    void setScrollGroup(ScrollGroup g) { group = g; }

    void addScrollBar(ScrollBar bar) {
        if (scrollBars.indexOfIdentical(bar) < 0) scrollBars.addElement(bar);
    }

    /* Content */

    /** Shows the view instead of the previous one; it keeps its position (normally 0, 0). */
    public void setContentView(View view) {
        if (contentView != null && contentView != view && contentView.superview() == this)
            contentView.removeFromSuperview();
        contentView = view;
        if (view != null && view.superview() != this) addSubview(view);
        contentChanged();
        setDirty(true);
    }

    public View contentView() { return contentView; }

    public void setBackgroundColor(Color c) {
        backgroundColor = c;
        setDirty(true);
    }
    public Color backgroundColor() { return backgroundColor; }

    public boolean isTransparent() { return backgroundColor == null; }

    /* Scrolling */

    /** The scroll offset: how far the content is scrolled left and up. */
    public int scrollX() { return contentView == null ? 0 : -contentView.x(); }
    public int scrollY() { return contentView == null ? 0 : -contentView.y(); }

    public int maxScrollX() { return contentView == null ? 0 : Math.max(0, contentView.width() - width()); }
    public int maxScrollY() { return contentView == null ? 0 : Math.max(0, contentView.height() - height()); }

    /** Scrolls so that content point (x, y) is at the top-left, kept within the content. */
    public void scrollTo(int x, int y) {
        if (contentView == null) return;
        x = Math.max(0, Math.min(x, maxScrollX()));
        y = Math.max(0, Math.min(y, maxScrollY()));
        if (x != scrollX() || y != scrollY()) {
            contentView.moveTo(-x, -y);
            setDirty(true);
        }
        notifyBars();
    }

    public void scrollBy(int dx, int dy) { scrollTo(scrollX() + dx, scrollY() + dy); }

    /** Scrolls as little as needed to show the rect (this view's coordinates). */
    public void scrollRectToVisible(Rect r) {
        if (contentView == null || r == null) return;
        int dx = 0, dy = 0;
        if (r.maxX() > width()) dx = r.maxX() - width();
        if (r.x - dx < 0) dx = r.x;
        if (r.maxY() > height()) dy = r.maxY() - height();
        if (r.y - dy < 0) dy = r.y;
        scrollTo(scrollX() + dx, scrollY() + dy);
    }

    /* Size changes */

    /** The content grows or shrinks with this view where its resize codes allow; it never moves. */
    public void layoutView(int dw, int dh) {
        if (contentView != null) {
            int w = contentView.width(), h = contentView.height();
            if (contentView.horizResizeInstruction() == WIDTH_CAN_CHANGE) w += dw;
            if (contentView.vertResizeInstruction() == HEIGHT_CAN_CHANGE) h += dh;
            contentView.sizeTo(Math.max(0, w), Math.max(0, h));
        }
        layoutSubviews();
        contentChanged();
    }

    /** Re-clamps the offset and updates the bars (and the group's bars shown as needed). */
    void contentChanged() {
        if (contentView != null) {
            lastContentWidth = contentView.width();
            lastContentHeight = contentView.height();
            int x = Math.min(scrollX(), maxScrollX()), y = Math.min(scrollY(), maxScrollY());
            if (x != scrollX() || y != scrollY()) contentView.moveTo(-x, -y);
        }
        if (group != null) group.scrollViewContentChanged();
        notifyBars();
    }

    private void notifyBars() {
        for (int i = 0; i < scrollBars.size(); i++) ((ScrollBar) scrollBars.elementAt(i)).scrollViewChanged();
    }

    /**
     * The content may change its size on its own (text added, rows added):
     * noticed when drawing, and handled after the current redraw.
     */
    private void checkContentSize() {
        if (contentView == null || checkQueued) return;
        if (contentView.width() == lastContentWidth && contentView.height() == lastContentHeight) return;
        Application app = Application.application();
        if (app == null) {
            contentChanged();
            return;
        }
        checkQueued = true;
        app.performCommandLater(new Target() {
            public void performCommand(String command, Object data) {
                checkQueued = false;
                contentChanged();
            }
        }, "contentChanged", null);
    }

    public void drawView(Graphics g) {
        checkContentSize();
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width(), height());
        }
    }
}
