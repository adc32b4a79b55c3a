// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A mutable x, y position. */
public class Point {
    public int x, y;

    public Point() {}
    public Point(int x, int y) { this.x = x; this.y = y; }
    public Point(Point p) { this(p.x, p.y); }

    public void moveTo(int x, int y) { this.x = x; this.y = y; }
    public void moveBy(int dx, int dy) { x += dx; y += dy; }
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
    }
    public int hashCode() { return x ^ (y << 16); }
    public String toString() { return "(" + x + ", " + y + ")"; }
}
