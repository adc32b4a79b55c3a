/*
 * Builds a scroll bar in the Ding look on top of the base ScrollBar. The convenience constructors
 * lead into the five-argument one, and a vertical axis is used when none is given. That
 * constructor then shrinks both arrow buttons to 12 pixels across the bar. In drawView the base
 * class paints first, and a two-tone frame is drawn over it. Only when the bar is disabled or
 * inactive does drawView also add gray fills beside the tray and hand-drawn gray arrows.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.ScrollBar;
import netscape.application.View;

/**
 * The Ding implementation of ScrollBar.
 * This class resizes the scroll buttons, and renders all scroll bars in the
 * distinctive Ding style.
 */
public class DingScrollBar extends ScrollBar {
    final static Color CONTROL_COLOR = new Color(0, 153, 255);
    /**
     * Used for the top and left frame edges and for the disabled arrows; LIGHT_LIGHT_GRAY draws
     * the right and bottom edges.
     */
    final static Color MEDIUM_LIGHT_GRAY = new Color(153, 153, 153);
    final static Color LIGHT_LIGHT_GRAY = new Color(231, 231, 231);

    final static int SCROLLBAR_THICKNESS = 14;

    /**
     * Constructs a new DingScrollBar of the given bounds.
     */
    public DingScrollBar(Rect bounds) {
        this(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Constructs a vertical DingScrollBar of the given bounds.
     */
    public DingScrollBar(int x, int y, int width, int height) {
        this(x, y, width, height, VERTICAL);
    }

    /**
     * Constructs a DingScrollBar of the given bounds and orientation.
     */
    public DingScrollBar(int x, int y, int width, int height, int axis) {
        super(x, y, width, height, axis);

        // The axis decides which button dimension is fixed: horizontal bars get 12-pixel-tall
        // buttons and vertical bars get 12-pixel-wide ones, each keeping its size along the bar.
        if (axis == ScrollBar.HORIZONTAL) {
            _fixHorizButton(decreaseButton());
            _fixHorizButton(increaseButton());
        } else {
            _fixVertButton(decreaseButton());
            _fixVertButton(increaseButton());
        }
    }

    private void _fixHorizButton(Button b) {
        _fixButtonToSize(b, b.width(), 12);
    }

    private void _fixVertButton(Button b) {
        _fixButtonToSize(b, 12, b.height());
    }

    private void _fixButtonToSize(Button b, int w, int h) {
        b.sizeTo(w, h);
    }

    public void drawView(Graphics g) {
        // The base class paints first, so the frame and disabled styling below are drawn over its
        // rendering.
        super.drawView(g);

        int x, y;
        Rect tray = scrollTrayRect();
        g.setColor(MEDIUM_LIGHT_GRAY);
        // Frame: the left column and top row use the darker gray, then the right column and bottom
        // row use the lighter gray.
        g.drawLine(0, 0, 0, height() - 1);
        g.drawLine(1, 0, width() - 1, 0);
        g.setColor(LIGHT_LIGHT_GRAY);
        g.drawLine(width() - 1, 0, width() - 1, height());
        g.drawLine(0, height() - 1, width() - 1, height() - 1);

        // Calculate draw rects
        int minX = interiorRect().x;
        int minY = interiorRect().y;
        int maxX = interiorRect().maxX();
        int maxY = interiorRect().maxY();
        int min_tX = tray.x;
        int min_tY = tray.y;
        // max_tX and max_tY are one past the tray's far edges, so the trailing fill and arrow are
        // positioned from just after the tray.
        int max_tX = tray.x + tray.width;
        int max_tY = tray.y + tray.height;

        // When disabled or inactive, fill the areas beside the tray and draw grayed arrows
        if (!isEnabled() || !isActive()) {

            // Horizontal case: y is the interior's vertical centre less one. For a 14-pixel
            // interior at minY 0, y is 6 and the tallest arrow column spans rows 2 to 11.
            if (axis() == HORIZONTAL) {
                y = (interiorRect().height / 2 - 1) + minY;

                g.setColor(Color.lightGray);
                g.fillRect(minX + 1, minY + 1, (min_tX - 3), (maxY - 3));
                g.fillRect((max_tX) + 1, minY + 1, maxX - max_tX - 2, maxY - 3);

                g.setColor(MEDIUM_LIGHT_GRAY);

                // Leading arrow: five columns grow from 2 to 10 pixels tall moving right, so the
                // tip points toward minX.
                x = minX + 5;
                g.drawLine(x, y, x, y + 1);
                x += 1;
                g.drawLine(x, y - 1, x, y + 2);
                x += 1;
                g.drawLine(x, y - 2, x, y + 3);
                x += 1;
                g.drawLine(x, y - 3, x, y + 4);
                x += 1;
                g.drawLine(x, y - 4, x, y + 5);

                // The trailing arrow mirrors the leading one. It starts 6 pixels past the tray
                // with the 10-pixel column and shrinks to a 2-pixel tip on the right.
                x = max_tX + 6;
                g.drawLine(x, y - 4, x, y + 5);
                x += 1;
                g.drawLine(x, y - 3, x, y + 4);
                x += 1;
                g.drawLine(x, y - 2, x, y + 3);
                x += 1;
                g.drawLine(x, y - 1, x, y + 2);
                x += 1;
                g.drawLine(x, y, x, y + 1);

            } else {
                // The vertical case swaps the axes: x is the interior's horizontal centre less
                // one, the fills sit above and below the tray, and the arrows are built from rows.
                x = (interiorRect().width / 2 - 1) + minX;

                g.setColor(Color.lightGray);
                g.fillRect(minX + 1, minY + 1, (maxX - 3), (min_tY - 3));
                g.fillRect(minX + 1, (max_tY) + 1, maxX - 3, (maxY - max_tY - 2));

                g.setColor(MEDIUM_LIGHT_GRAY);

                // The top arrow widens from 2 to 10 pixels going down, so it points up; the arrow
                // after the tray narrows going down and points down.
                y = minY + 5;
                g.drawLine(x, y, x + 1, y);

                y += 1;
                g.drawLine(x - 1, y, x + 2, y);

                y += 1;
                g.drawLine(x - 2, y, x + 3, y);

                y += 1;
                g.drawLine(x - 3, y, x + 4, y);

                y += 1;
                g.drawLine(x - 4, y, x + 5, y);

                y = max_tY + 6;
                g.drawLine(x - 4, y, x + 5, y);

                y += 1;
                g.drawLine(x - 3, y, x + 4, y);

                y += 1;
                g.drawLine(x - 2, y, x + 3, y);

                y += 1;
                g.drawLine(x - 1, y, x + 2, y);

                y += 1;
                g.drawLine(x, y, x + 1, y);
            }
        }
    }

    public void drawViewKnobInRect(Graphics graphics, Rect rect) {
        super.drawViewKnobInRect(graphics, rect);
    }

}
