// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A mutable width and height. */
public class Size {
    public int width, height;

    public Size() {}
    public Size(int width, int height) { this.width = width; this.height = height; }
    public Size(Size s) { this(s.width, s.height); }

    public void sizeTo(int w, int h) { width = w; height = h; }
    public void sizeBy(int dw, int dh) { width += dw; height += dh; }
    public boolean isEmpty() { return width <= 0 || height <= 0; }
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }
    public int hashCode() { return width ^ (height << 16); }
    public String toString() { return "[" + width + ", " + height + "]"; }
}
