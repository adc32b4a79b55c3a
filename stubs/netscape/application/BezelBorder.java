// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A 3-D frame: type 0 raised, 1 lowered, 2 grooved; shaded from a base colour. */
public class BezelBorder extends Border {
    public static final int RAISED = 0;
    public static final int LOWERED = 1;
    public static final int GROOVED = 2;

    private int type;
    private Color base;

    public BezelBorder(int type, Color base) {
        this.type = type;
        this.base = base == null ? Color.lightGray : base;
    }

    public BezelBorder(int type) {
        this(type, Color.lightGray);
    }

    public static Border raisedBezel() { return new BezelBorder(RAISED); }
    public static Border loweredBezel() { return new BezelBorder(LOWERED); }
    public static Border groovedBezel() { return new BezelBorder(GROOVED); }

    public int type() { return type; }
    public Color baseColor() { return base; }

    public int leftMargin() { return 2; }
    public int rightMargin() { return 2; }
    public int topMargin() { return 2; }
    public int bottomMargin() { return 2; }

    public void drawInRect(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        Color light = Color.white, dark = base.darkerColor(), darkest = Color.black;
        g.pushState();
        if (type == GROOVED) {
            g.setColor(dark);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(light);
            g.drawRect(x + 1, y + 1, w - 1, h - 1);
        } else {
            boolean raised = type == RAISED;
            // outer edge
            g.setColor(raised ? light : dark);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
            g.setColor(raised ? darkest : light);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
            // inner edge
            g.setColor(raised ? base : darkest);
            g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
            g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
            g.setColor(raised ? dark : base);
            g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
            g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
        }
        g.popState();
    }
}
