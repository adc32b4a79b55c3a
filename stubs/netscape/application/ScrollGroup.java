// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * A ScrollView with a vertical and a horizontal ScrollBar inside a border.
 * Each bar is shown by its display policy: 0 never, 1 always, 2 when the
 * content does not fit. The bars come from the overridable createScrollBar.
 */
public class ScrollGroup extends View {
    public static final int NEVER_DISPLAY = 0;
    public static final int ALWAYS_DISPLAY = 1;
    public static final int AS_NEEDED_DISPLAY = 2;

    private ScrollView scrollView;
    private ScrollBar vertScrollBar;
    private ScrollBar horizScrollBar;
    private int vertDisplay = AS_NEEDED_DISPLAY;
    private int horizDisplay = AS_NEEDED_DISPLAY;
    private Border border = BezelBorder.loweredBezel();
    private boolean laying;

    public ScrollGroup() {
        this(0, 0, 0, 0);
    }

    public ScrollGroup(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public ScrollGroup(int x, int y, int width, int height) {
        super(x, y, width, height);
        scrollView = new ScrollView();
        scrollView.setHorizResizeInstruction(WIDTH_CAN_CHANGE);
        scrollView.setVertResizeInstruction(HEIGHT_CAN_CHANGE);
        scrollView.setScrollGroup(this);
        addSubview(scrollView);
        vertScrollBar = createScrollBar(false);
        horizScrollBar = createScrollBar(true);
        if (vertScrollBar != null) vertScrollBar.setScrollView(scrollView);
        if (horizScrollBar != null) horizScrollBar.setScrollView(scrollView);
        layoutScrollBars();
    }

    /** Factory hook for the two bars. */
    protected ScrollBar createScrollBar(boolean horizontal) {
        if (horizontal) return new ScrollBar(0, 0, width(), 16, ScrollBar.HORIZONTAL);
        return new ScrollBar(0, 0, 16, height(), ScrollBar.VERTICAL);
    }

    /* Parts */

    public ScrollView scrollView() { return scrollView; }
    public ScrollBar vertScrollBar() { return vertScrollBar; }
    public ScrollBar horizScrollBar() { return horizScrollBar; }

    public void setContentView(View view) {
        scrollView.setContentView(view);
        layoutScrollBars();
    }
    public View contentView() { return scrollView.contentView(); }

    public void setBackgroundColor(Color c) { scrollView.setBackgroundColor(c); }
    public Color backgroundColor() { return scrollView.backgroundColor(); }

    /** null means no border. */
    public void setBorder(Border b) {
        border = b == null ? EmptyBorder.emptyBorder() : b;
        layoutScrollBars();
        setDirty(true);
    }
    public Border border() { return border; }

    /* Display policies */

    public void setVertScrollBarDisplay(int policy) {
        vertDisplay = policy;
        layoutScrollBars();
    }
    public int vertScrollBarDisplay() { return vertDisplay; }

    public void setHorizScrollBarDisplay(int policy) {
        horizDisplay = policy;
        layoutScrollBars();
    }
    public int horizScrollBarDisplay() { return horizDisplay; }

    /** Whether the bar is always shown. */
    public boolean hasVertScrollBar() { return vertScrollBar != null && vertDisplay == ALWAYS_DISPLAY; }
    public boolean hasHorizScrollBar() { return horizScrollBar != null && horizDisplay == ALWAYS_DISPLAY; }

    /** Whether the bar is shown now. */
    public boolean vertScrollBarIsVisible() { return vertScrollBar != null && vertScrollBar.superview() == this; }
    public boolean horizScrollBarIsVisible() { return horizScrollBar != null && horizScrollBar.superview() == this; }

    /* Layout */

    /** Inside the border, less the bars now shown. */
    public Rect interiorRect() {
        Rect r = border.interiorRect(0, 0, width(), height());
        if (vertScrollBarIsVisible()) r.width -= vertScrollBar.width();
        if (horizScrollBarIsVisible()) r.height -= horizScrollBar.height();
        return r;
    }

    public void layoutView(int dw, int dh) {
        layoutScrollBars();
    }

    /** The scroll view's content changed size (or was scrolled). */
    void scrollViewContentChanged() {
        if (!laying) layoutScrollBars();
    }

    private static boolean wants(int policy, ScrollBar bar, int contentLength, int room) {
        if (bar == null) return false;
        return policy == ALWAYS_DISPLAY || (policy == AS_NEEDED_DISPLAY && contentLength > room);
    }

    /** Decides which bars show and places the scroll view and the bars. */
    public void layoutScrollBars() {
        if (laying || scrollView == null) return;
        laying = true;
        try {
            for (int pass = 0; pass < 3; pass++) {
                Rect full = border.interiorRect(0, 0, width(), height());
                View c = scrollView.contentView();
                int cw = c == null ? 0 : c.width(), ch = c == null ? 0 : c.height();
                int vw = vertScrollBar == null ? 0 : vertScrollBar.width();
                int hh = horizScrollBar == null ? 0 : horizScrollBar.height();
                boolean v = wants(vertDisplay, vertScrollBar, ch, full.height);
                boolean h = wants(horizDisplay, horizScrollBar, cw, full.width - (v ? vw : 0));
                if (h && !v) v = wants(vertDisplay, vertScrollBar, ch, full.height - hh);
                boolean same = v == vertScrollBarIsVisible() && h == horizScrollBarIsVisible();
                showBar(vertScrollBar, v);
                showBar(horizScrollBar, h);
                int sw = Math.max(0, full.width - (v ? vw : 0));
                int sh = Math.max(0, full.height - (h ? hh : 0));
                scrollView.setBounds(full.x, full.y, sw, sh);
                if (v) vertScrollBar.setBounds(full.x + sw, full.y, vw, sh);
                if (h) horizScrollBar.setBounds(full.x, full.y + sh, sw, hh);
                if (same && pass > 0) break;
                if (same && c == null) break;
            }
            if (vertScrollBar != null) vertScrollBar.scrollViewChanged();
            if (horizScrollBar != null) horizScrollBar.scrollViewChanged();
        } finally {
            laying = false;
        }
    }

    private void showBar(ScrollBar bar, boolean show) {
        if (bar == null) return;
        if (show && bar.superview() != this) {
            addSubview(bar);
            setDirty(true);
        } else if (!show && bar.superview() == this) {
            bar.removeFromSuperview();
            setDirty(true);
        }
    }

    /* Drawing */

    public void drawView(Graphics g) {
        if (vertScrollBarIsVisible() && horizScrollBarIsVisible()) {
            g.setColor(Color.lightGray);
            g.fillRect(vertScrollBar.x(), horizScrollBar.y(), vertScrollBar.width(), horizScrollBar.height());
        }
        border.drawInRect(g, 0, 0, width(), height());
    }
}
