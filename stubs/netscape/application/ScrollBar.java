// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * A horizontal or vertical scroll bar for a ScrollView: a decrease button,
 * a tray with a knob (drawn by drawViewKnobInRect), and an increase button.
 * Dragging the knob, clicking the tray or holding a button scrolls the view.
 * The bar is active when the content is longer than the view along its axis.
 */
public class ScrollBar extends View {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private static final int MIN_KNOB = 8;
    private static final int LINE = 12;
    private static final Color TRAY_COLOR = new Color(215, 215, 215);

    private int axis;
    private Button decreaseButton;
    private Button increaseButton;
    private ScrollView scrollView;
    private float percent;             // kept while there is no scroll view
    private boolean enabled = true;
    private boolean draggingKnob;
    private int grabOffset;

    public ScrollBar() {
        this(0, 0, 0, 0, VERTICAL);
    }

    public ScrollBar(int x, int y, int width, int height) {
        this(x, y, width, height, VERTICAL);
    }

    public ScrollBar(int x, int y, int width, int height, int axis) {
        super(x, y, width, height);
        this.axis = axis == HORIZONTAL ? HORIZONTAL : VERTICAL;
        int side = Math.max(0, (this.axis == VERTICAL ? width : height) - 2);
        decreaseButton = new ArrowButton(true);
        increaseButton = new ArrowButton(false);
        decreaseButton.sizeTo(side, side);
        increaseButton.sizeTo(side, side);
        placeButtons();
    }

    public int axis() { return axis; }
    public Button decreaseButton() { return decreaseButton; }
    public Button increaseButton() { return increaseButton; }

    /* The scroll view */

    void setScrollView(ScrollView view) {
        scrollView = view;
        if (view != null) view.addScrollBar(this);
        scrollViewChanged();
    }

    public ScrollView scrollView() { return scrollView; }

    /** Called by the scroll view when its offset or content changed. */
    void scrollViewChanged() {
        syncButtons();
        setDirty(true);
    }

    private int contentLength() {
        View c = scrollView == null ? null : scrollView.contentView();
        if (c == null) return 0;
        return axis == VERTICAL ? c.height() : c.width();
    }

    private int visibleLength() {
        if (scrollView == null) return 0;
        return axis == VERTICAL ? scrollView.height() : scrollView.width();
    }

    private int offset() {
        if (scrollView == null) return 0;
        return axis == VERTICAL ? scrollView.scrollY() : scrollView.scrollX();
    }

    private int maxOffset() { return Math.max(0, contentLength() - visibleLength()); }

    /** Whether there is anything to scroll. */
    public boolean isActive() { return maxOffset() > 0; }

    public void setEnabled(boolean flag) {
        enabled = flag;
        syncButtons();
        setDirty(true);
    }
    public boolean isEnabled() { return enabled; }

    /** 0 shows the start of the content, 1 its end. */
    public void setScrollPercent(float p) {
        if (p < 0) p = 0;
        if (p > 1) p = 1;
        percent = p;
        if (scrollView != null) scrollToOffset(Math.round(p * maxOffset()));
        setDirty(true);
    }

    public float scrollPercent() {
        if (scrollView == null) return percent;
        int max = maxOffset();
        return max == 0 ? 0 : (float) offset() / max;
    }

    private void scrollToOffset(int off) {
        if (scrollView == null) return;
        if (axis == VERTICAL) scrollView.scrollTo(scrollView.scrollX(), off);
        else scrollView.scrollTo(off, scrollView.scrollY());
    }

    /** Scrolls by n pixels (negative: towards the start). */
    public void scrollBy(int n) { scrollToOffset(offset() + n); }

    /* Geometry */

    /** Inside the one-pixel frame. */
    public Rect interiorRect() {
        return new Rect(1, 1, Math.max(0, width() - 2), Math.max(0, height() - 2));
    }

    /** The part of the interior between the two buttons. */
    public Rect scrollTrayRect() {
        Rect ir = interiorRect();
        Rect d = decreaseButton.bounds, i = increaseButton.bounds;
        if (axis == VERTICAL) {
            int top = Math.max(ir.y, d.maxY());
            int bottom = Math.min(ir.maxY(), i.y);
            return new Rect(ir.x, top, ir.width, Math.max(0, bottom - top));
        }
        int left = Math.max(ir.x, d.maxX());
        int right = Math.min(ir.maxX(), i.x);
        return new Rect(left, ir.y, Math.max(0, right - left), ir.height);
    }

    /** The knob: as long as the visible share of the content, placed by the offset. */
    public Rect knobRect() {
        Rect t = scrollTrayRect();
        int trayLen = axis == VERTICAL ? t.height : t.width;
        int content = contentLength(), visible = visibleLength();
        int len = content <= 0 ? trayLen : (int) ((long) trayLen * Math.min(visible, content) / content);
        len = Math.min(trayLen, Math.max(MIN_KNOB, len));
        int max = maxOffset();
        int pos = max == 0 ? 0 : (int) ((long) (trayLen - len) * offset() / max);
        if (axis == VERTICAL) return new Rect(t.x, t.y + pos, t.width, len);
        return new Rect(t.x + pos, t.y, len, t.height);
    }

    /** Thickness as is; long enough for both buttons and a knob. */
    public Size minSize() {
        if (axis == VERTICAL)
            return new Size(width(), decreaseButton.height() + increaseButton.height() + 2 + MIN_KNOB);
        return new Size(decreaseButton.width() + increaseButton.width() + 2 + MIN_KNOB, height());
    }

    /** Keeps the buttons at the two ends, centred across the bar. */
    private void placeButtons() {
        Rect ir = interiorRect();
        Button d = decreaseButton, i = increaseButton;
        if (axis == VERTICAL) {
            d.moveTo(ir.x + (ir.width - d.width()) / 2, ir.y);
            i.moveTo(ir.x + (ir.width - i.width()) / 2, ir.maxY() - i.height());
        } else {
            d.moveTo(ir.x, ir.y + (ir.height - d.height()) / 2);
            i.moveTo(ir.maxX() - i.width(), ir.y + (ir.height - i.height()) / 2);
        }
    }

    public void layoutView(int dw, int dh) {
        placeButtons();
    }

    /** The buttons are shown only while the bar is enabled and active. */
    private void syncButtons() {
        boolean show = enabled && isActive();
        if (show) {
            if (decreaseButton.superview() != this) addSubview(decreaseButton);
            if (increaseButton.superview() != this) addSubview(increaseButton);
        } else {
            if (decreaseButton.superview() == this) decreaseButton.removeFromSuperview();
            if (increaseButton.superview() == this) increaseButton.removeFromSuperview();
        }
    }

    /* Drawing */

    public boolean isTransparent() { return false; }

    public void drawView(Graphics g) {
        syncButtons();
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, width(), height());
        Rect t = scrollTrayRect();
        g.setColor(TRAY_COLOR);
        g.fillRect(t);
        if (enabled && isActive()) drawViewKnobInRect(g, knobRect());
    }

    /** Draws the knob: a raised light gray block. */
    public void drawViewKnobInRect(Graphics g, Rect rect) {
        if (rect.width <= 0 || rect.height <= 0) return;
        g.setColor(Color.lightGray);
        g.fillRect(rect);
        BezelBorder.raisedBezel().drawInRect(g, rect);
    }

    /* Mouse */

    public boolean mouseDown(MouseEvent e) {
        if (!enabled || !isActive()) return false;
        Rect k = knobRect();
        int p = axis == VERTICAL ? e.y : e.x;
        int kStart = axis == VERTICAL ? k.y : k.x;
        int kEnd = axis == VERTICAL ? k.maxY() : k.maxX();
        if (p >= kStart && p < kEnd) {
            draggingKnob = true;
            grabOffset = p - kStart;
        } else if (scrollTrayRect().contains(e.x, e.y)) {
            int page = Math.max(LINE, visibleLength() - LINE);
            scrollBy(p < kStart ? -page : page);
        }
        return true;
    }

    public void mouseDragged(MouseEvent e) {
        if (!draggingKnob) return;
        Rect t = scrollTrayRect();
        Rect k = knobRect();
        int p = axis == VERTICAL ? e.y : e.x;
        int trayStart = axis == VERTICAL ? t.y : t.x;
        int room = (axis == VERTICAL ? t.height - k.height : t.width - k.width);
        if (room <= 0) return;
        int pos = Math.max(0, Math.min(room, p - grabOffset - trayStart));
        scrollToOffset((int) ((long) pos * maxOffset() / room));
    }

    public void mouseUp(MouseEvent e) {
        draggingKnob = false;
    }

    /**
     * An end button: draws an arrow, scrolls a line when pressed and keeps
     * scrolling while it is held down.
     */
    private class ArrowButton extends Button implements Target {
        private boolean decrease;
        private boolean inside;
        private Timer repeat;

        ArrowButton(boolean decrease) {
            super(0, 0, 0, 0);
            this.decrease = decrease;
            setRaisedColor(Color.lightGray);
        }

        private void step() {
            ScrollBar.this.scrollBy(decrease ? -LINE : LINE);
        }

        public boolean mouseDown(MouseEvent e) {
            if (!super.mouseDown(e)) return false;
            inside = true;
            step();
            if (repeat == null) {
                repeat = new Timer(this, "repeat", 60);
                repeat.setInitialDelay(350);
            }
            repeat.start();
            return true;
        }

        public void mouseDragged(MouseEvent e) {
            inside = localBounds().contains(e.x, e.y);
            super.mouseDragged(e);
        }

        public void mouseUp(MouseEvent e) {
            inside = false;
            if (repeat != null) repeat.stop();
            super.mouseUp(e);
        }

        /** Repeats while pressed with the pointer inside; no command on release. */
        public void performCommand(String command, Object data) {
            if ("repeat".equals(command)) {
                if (superview() == null && repeat != null) repeat.stop();
                else if (inside) step();
            }
        }

        public void sendCommand() {
        }

        public void drawViewInterior(Graphics g, String title, Image image, Rect r) {
            int s = Math.max(2, Math.min(r.width, r.height) / 3);
            int cx = r.x + r.width / 2, cy = r.y + r.height / 2;
            int[] xs, ys;
            if (axis == VERTICAL) {
                int tip = decrease ? cy - s / 2 : cy + s / 2;
                int base = decrease ? tip + s : tip - s;
                xs = new int[] { cx - s, cx + s, cx };
                ys = new int[] { base, base, tip };
            } else {
                int tip = decrease ? cx - s / 2 : cx + s / 2;
                int base = decrease ? tip + s : tip - s;
                xs = new int[] { base, base, tip };
                ys = new int[] { cy - s, cy + s, cy };
            }
            g.setColor(Color.black);
            g.fillPolygon(xs, ys, 3);
        }
    }
}
