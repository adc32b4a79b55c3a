/*
 * Lays out a scroll group whose bars are Ding scroll bars 14 pixels thick and whose content view
 * is kept sized to the interior. The interior is the bounds minus border margins and minus each
 * bar that is attached to the group or that the group reports having. After every base layout, and
 * on fixContentViewSize, the content view is fitted to that interior, though one scrolling axis
 * may keep a larger extent. growIfNeeded works the other way, enlarging the group itself so the
 * content's minimum size fits.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.Rect;
import netscape.application.ScrollBar;
import netscape.application.ScrollGroup;
import netscape.application.Size;
import netscape.application.View;

public class DingScrollGroup extends ScrollGroup {
    public static final int SCROLLBAR_THICKNESS = 14;

    public DingScrollGroup() {
        this(0, 0, 0, 0);
    }

    public DingScrollGroup(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public DingScrollGroup(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public Rect interiorRect() {
        return _interiorRect(-1, -1);
    }

    /**
     * A negative argument means that bar is measured. Its width or height counts when the bar is a
     * subview of this group or hasVertScrollBar/hasHorizScrollBar is true, and counts as 0
     * otherwise. Example: width 200, widthMargin 4 and a 14-pixel vertical bar give an interior
     * width of 182.
     */
    private Rect _interiorRect(int vWidth, int hHeight) {
        Rect r = new Rect();

        r.x = border().leftMargin();
        r.y = border().topMargin();
        if (vWidth < 0)
            vWidth = ((vertScrollBar() != null && vertScrollBar().superview() == this)
                    || hasVertScrollBar()) ? vertScrollBar().width() : 0;
        if (hHeight < 0)
            hHeight = ((horizScrollBar() != null && horizScrollBar().superview() == this)
                    || hasHorizScrollBar()) ? horizScrollBar().height() : 0;
        r.width = width() - border().widthMargin() - vWidth;
        r.height = height() - border().heightMargin() - hHeight;
        return r;
    }

    /**
     * Inverse of the interior computation: content 182 wide, plus margin 4, plus a visible or
     * expected 14-pixel vertical bar needs a group 200 wide.
     */
    private Size _sizeForContentSize(Size csize) {
        return new Size(
                csize.width +
                        border().widthMargin() +
                        ((vertScrollBarIsVisible() || hasVertScrollBar()) ? vertScrollBar().width()
                                : 0),
                csize.height +
                        border().heightMargin() +
                        ((horizScrollBarIsVisible() || hasHorizScrollBar()) ? horizScrollBar()
                                .height() : 0));
    }

    public boolean growIfNeeded() {
        Rect r = interiorRect();
        Size s = new Size(r.width, r.height);
        Size sMin = contentView().minSize();
        boolean modified = false;

        // Only an axis whose bar display value is 0 is grown to the content's minimum size; any
        // other axis keeps the current interior extent.
        if (horizScrollBarDisplay() == 0) {
            if (s.width < sMin.width) {
                s.width = sMin.width;
                modified = true;
            }
        }
        if (vertScrollBarDisplay() == 0) {
            if (s.height < sMin.height) {
                s.height = sMin.height;
                modified = true;
            }
        }

        // When either axis grew, the group is resized to fit the new interior plus margins and
        // bars, marked dirty, and true is returned.
        if (modified) {
            Size sizeNeeded = _sizeForContentSize(s);
            sizeTo(sizeNeeded.width, sizeNeeded.height);
            setDirty(true);
            return true;
        }
        return false;
    }

    public void scrollToBottom() {
        // A scroll percent of 1.0 moves the vertical bar to the end of its range; with no vertical
        // bar nothing happens.
        if (vertScrollBar() != null)
            vertScrollBar().setScrollPercent(1.0f);
    }

    private void _fixContentViewSize(int vertBarWidth, int horizBarHeight) {
        Rect interiorRect = _interiorRect(vertBarWidth, horizBarHeight);

        View aV = contentView();
        if (aV == null)
            return;

        // Only one axis is relaxed. With a non-zero horizontal display the content keeps any width
        // beyond the interior; otherwise, with a non-zero vertical display, it keeps any extra
        // height. The remaining axis is set to the interior.
        if (horizScrollBarDisplay() != 0)
            interiorRect.width = Math.max(aV.width(), interiorRect.width);
        else if (vertScrollBarDisplay() != 0)
            interiorRect.height = Math.max(aV.height(), interiorRect.height);

        // Resizing is skipped when the size already matches; otherwise sizeToMinSize runs after
        // the new size is applied.
        if (aV.width() != interiorRect.width || aV.height() != interiorRect.height) {
            aV.sizeTo(interiorRect.width, interiorRect.height);
            aV.sizeToMinSize();
        }
    }

    public void layoutView(int newWidth, int newHeight) {
        // Content fitting follows the base layout and measures the bars as they stand after it.
        super.layoutView(newWidth, newHeight);
        _fixContentViewSize(-1, -1);
    }

    public void fixContentViewSize() {
        _fixContentViewSize(-1, -1);
    }

    protected ScrollBar createScrollBar(boolean horizontal) {
        ScrollBar s = null;

        // Each new bar spans the group's current length along its axis and is SCROLLBAR_THICKNESS
        // across, then it is sized to its minimum.
        if (horizontal)
            s = new DingScrollBar(0, 0, bounds().width, SCROLLBAR_THICKNESS, ScrollBar.HORIZONTAL);
        else
            s = new DingScrollBar(0, 0, SCROLLBAR_THICKNESS, bounds().height, ScrollBar.VERTICAL);
        s.sizeToMinSize();
        return s;
    }
}
