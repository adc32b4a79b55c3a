/*
 * A fixed-height divider row that is always disabled, unnamed and unhighlighted, and draws a
 * grooved bezel line.
 */
package welrovik.ding.ui2;

import netscape.application.BezelBorder;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.Size;

public class PopupMenuSeparator extends PopupMenuItem {

    private static final int HEIGHT = 4;

    public PopupMenuSeparator (PopupMenu parent) {
        // Passing null for the label, icon and command gives a label offset of 5.
        super(parent, null, null, null);
    }

    public boolean isEnabled () { return false; }
    public boolean isHighlighted () { return false; }

    public String getLabel () { return null; }
    public String getCommand () { return null; }
    public DynamicBitmap getIcon () { return null; }

    public Size minimumSize () { return new Size (2, HEIGHT); }

    protected void setBounds (int x, int y, int w, int h) {
        // The requested height is ignored, so the row is always HEIGHT pixels tall.
        super.setBounds(x, y, w, HEIGHT);
    }

    public void draw (Graphics g) {
        Rect rect = new Rect (getBounds());
        g.setColor (getBackground());
        g.fillRect (rect);
        // The groove is drawn one pixel in from every edge of the filled background.
        BezelBorder.groovedBezel().drawInRect (g, rect.x + 1, rect.y + 1,
                      rect.width - 2, rect.height - 2);
    }

    /**
     * A separator never matches a lookup by name.
     */
    public boolean isNamed (String str) { return false; }

}
