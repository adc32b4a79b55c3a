/*
 * Draws a two-pixel-thick divider as two adjacent one-pixel lines, one white and one black. The
 * raised flag picks the order: raised puts white on the top or left line with black beside it, and
 * lowered swaps them. orientation true means horizontal, and the three-argument setBounds reads it
 * to decide which side is 2 pixels. orientation must therefore be set before that call, as the
 * constructor does.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Point;
import netscape.application.View;

public class Divider extends View {
    boolean orientation;                // Horizontal or vertical?
    boolean raised;                        // Raised or lowered?

    public Divider() {
    }

    public Divider(int x, int y, int length, boolean horizontal, boolean isRaised) {
        this();
        setOrientation(horizontal);
        setRaised(isRaised);
        setBounds(x, y, length);
    }

    /**
     * The factories without a position give a horizontal divider of length 1 at the origin, to be
     * placed and sized later.
     */
    static public Divider raisedDivider() {
        return new Divider(0, 0, 1, true, true);
    }

    static public Divider raisedDivider(int x, int y, int length) {
        return new Divider(x, y, length, true, true);
    }

    static public Divider raisedDivider(int x, int y, int length, boolean horiz) {
        return new Divider(x, y, length, horiz, true);
    }

    static public Divider loweredDivider() {
        return new Divider(0, 0, 1, true, false);
    }

    static public Divider loweredDivider(int x, int y, int length) {
        return new Divider(x, y, length, true, false);
    }

    static public Divider loweredDivider(int x, int y, int length, boolean horiz) {
        return new Divider(x, y, length, horiz, false);
    }

    public boolean orientation() {
        return orientation;
    }

    public void setOrientation(boolean horizontal) {
        this.orientation = horizontal;
    }

    public boolean raised() {
        return raised;
    }

    public void setRaised(boolean raised) {
        this.raised = raised;
    }

    /**
     * Example: horizontal with length 50 gives a 50 by 2 view, and vertical gives 2 by 50.
     */
    public void setBounds(int x, int y, int length) {
        if (orientation)
            setBounds(x, y, length, 2);
        else
            setBounds(x, y, 2, length);
    }

    public void drawView(Graphics g) {
        Color raisedColor;
        Color loweredColor;
        int len;

        if (raised) {
            raisedColor = Color.white;
            loweredColor = Color.black;
        } else {
            raisedColor = Color.black;
            loweredColor = Color.white;
        }

        // Drawing starts at the clip rectangle's corner and runs for its extent, so only the
        // region being redrawn is painted. A horizontal clip at x 10 with width 30 draws columns
        // 10 to 39.
        Point p = new Point(g.clipRect().x, g.clipRect().y);

        if (orientation) {
            len = g.clipRect().width;
            g.setColor(raisedColor);
            g.drawLine(p.x, p.y, p.x + len - 1, p.y);
            g.setColor(loweredColor);
            g.drawLine(p.x, p.y + 1, p.x + len - 1, p.y + 1);
        } else {
            len = g.clipRect().height;
            g.setColor(raisedColor);
            g.drawLine(p.x, p.y, p.x, p.y + len - 1);
            g.setColor(loweredColor);
            g.drawLine(p.x + 1, p.y, p.x + 1, p.y + len - 1);
        }
    }
}
