// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Something that draws itself at a point and knows its size. */
public abstract class Image {
    public Image() {
    }

    public abstract int width();
    public abstract int height();
    public abstract void drawAt(Graphics g, int x, int y);

    /** Draws into the rect; the base class clips the natural-size image to it. */
    public void drawScaled(Graphics g, int x, int y, int width, int height) {
        g.pushState();
        g.setClipRect(new Rect(x, y, width, height));
        drawAt(g, x, y);
        g.popState();
    }

    public void drawCentered(Graphics g, int x, int y) {
        drawAt(g, x - width() / 2, y - height() / 2);
    }

    /** Repeats the image over the rect. */
    public void drawTiled(Graphics g, int x, int y, int width, int height) {
        int w = width(), h = height();
        if (w <= 0 || h <= 0) return;
        g.pushState();
        g.setClipRect(new Rect(x, y, width, height));
        for (int j = y; j < y + height; j += h)
            for (int i = x; i < x + width; i += w)
                drawAt(g, i, j);
        g.popState();
    }

    public boolean isTransparent() { return true; }
    public String name() { return null; }
}
