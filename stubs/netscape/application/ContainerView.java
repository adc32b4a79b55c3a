// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * A view that groups subviews: it paints a background colour (unless
 * transparent), an optional image centred in its interior, and a border.
 */
public class ContainerView extends View {
    private Color backgroundColor = Color.lightGray;
    private Image image;
    private Border border = BezelBorder.loweredBezel();
    private boolean transparent;

    public ContainerView() {
        super();
    }

    public ContainerView(Rect r) {
        super(r);
    }

    public ContainerView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /** Unless set, the size that encloses every subview. */
    public Size minSize() {
        Size s = super.minSize();
        if (s.width != 0 || s.height != 0)
            return s;
        for (int i = 0; i < subviews().size(); i++) {
            Rect r = ((View) subviews().elementAt(i)).bounds;
            s.width = Math.max(s.width, r.maxX());
            s.height = Math.max(s.height, r.maxY());
        }
        return s;
    }

    public void setBackgroundColor(Color c) {
        backgroundColor = c;
        setDirty(true);
    }
    public Color backgroundColor() { return backgroundColor; }

    public void setImage(Image image) {
        this.image = image;
        setDirty(true);
    }
    public Image image() { return image; }

    /** null means no border. */
    public void setBorder(Border border) {
        this.border = border == null ? EmptyBorder.emptyBorder() : border;
        setDirty(true);
    }
    public Border border() { return border; }

    public void setTransparent(boolean flag) {
        transparent = flag;
        setDirty(true);
    }
    public boolean isTransparent() { return transparent || backgroundColor == null; }

    /** The part of the view inside the border. */
    public Rect interiorRect() {
        return border.interiorRect(0, 0, width(), height());
    }

    public void drawView(Graphics g) {
        if (!isTransparent()) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width(), height());
        }
        if (image != null) {
            Rect r = interiorRect();
            g.pushState();
            g.setClipRect(r);
            image.drawAt(g, r.x + (r.width - image.width()) / 2, r.y + (r.height - image.height()) / 2);
            g.popState();
        }
        border.drawInRect(g, 0, 0, width(), height());
    }
}
