// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Draws a frame inside a rect and says how much room it takes on each side. */
public abstract class Border {
    public Border() {
    }

    public abstract int leftMargin();
    public abstract int rightMargin();
    public abstract int topMargin();
    public abstract int bottomMargin();
    public abstract void drawInRect(Graphics g, int x, int y, int width, int height);

    public void drawInRect(Graphics g, Rect r) {
        drawInRect(g, r.x, r.y, r.width, r.height);
    }

    public int widthMargin() { return leftMargin() + rightMargin(); }
    public int heightMargin() { return topMargin() + bottomMargin(); }

    /** The part of the rect left inside the border. */
    public Rect interiorRect(int x, int y, int width, int height) {
        return new Rect(x + leftMargin(), y + topMargin(), width - widthMargin(), height - heightMargin());
    }

    public Rect interiorRect(Rect r) { return interiorRect(r.x, r.y, r.width, r.height); }
}
