// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A mutable rectangle (x, y, width, height). */
public class Rect {
    public int x, y, width, height;

    public Rect() {}
    public Rect(int x, int y, int width, int height) { setBounds(x, y, width, height); }
    public Rect(Rect r) { setBounds(r.x, r.y, r.width, r.height); }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }
    public void setBounds(Rect r) { setBounds(r.x, r.y, r.width, r.height); }
    public void moveTo(int x, int y) { this.x = x; this.y = y; }
    public void moveBy(int dx, int dy) { x += dx; y += dy; }
    public void sizeTo(int w, int h) { width = w; height = h; }
    public void sizeBy(int dw, int dh) { width += dw; height += dh; }
    public void growBy(int dx, int dy) { x -= dx; y -= dy; width += 2 * dx; height += 2 * dy; }
    public int maxX() { return x + width; }
    public int maxY() { return y + height; }
    public int midX() { return x + width / 2; }
    public int midY() { return y + height / 2; }
    public boolean isEmpty() { return width <= 0 || height <= 0; }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
    public boolean contains(Point p) { return contains(p.x, p.y); }

    public boolean intersects(Rect r) {
        return r.x < x + width && x < r.x + r.width && r.y < y + height && y < r.y + r.height;
    }

    /** Shrinks this rect to its intersection with r (empty when they do not meet). */
    public void intersectWith(Rect r) {
        int nx = Math.max(x, r.x), ny = Math.max(y, r.y);
        int mx = Math.min(maxX(), r.maxX()), my = Math.min(maxY(), r.maxY());
        setBounds(nx, ny, Math.max(0, mx - nx), Math.max(0, my - ny));
    }

    public Rect intersectionRect(Rect r) {
        Rect c = new Rect(this);
        c.intersectWith(r);
        return c;
    }

    /** Grows this rect to also cover r; an empty rect takes r. */
    public void unionWith(Rect r) {
        if (r == null || r.isEmpty()) return;
        if (isEmpty()) { setBounds(r); return; }
        int nx = Math.min(x, r.x), ny = Math.min(y, r.y);
        int mx = Math.max(maxX(), r.maxX()), my = Math.max(maxY(), r.maxY());
        setBounds(nx, ny, mx - nx, my - ny);
    }

    public Rect unionRect(Rect r) {
        Rect c = new Rect(this);
        c.unionWith(r);
        return c;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Rect)) return false;
        Rect r = (Rect) o;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }
    public int hashCode() { return x ^ (y << 8) ^ (width << 16) ^ (height << 24); }
    public String toString() { return "[" + x + ", " + y + ", " + width + ", " + height + "]"; }
}
