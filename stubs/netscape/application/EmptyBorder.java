// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A border that takes no room and draws nothing. */
public class EmptyBorder extends Border {
    private static EmptyBorder shared;

    public EmptyBorder() {
    }

    public static synchronized Border emptyBorder() {
        if (shared == null) shared = new EmptyBorder();
        return shared;
    }

    public int leftMargin() { return 0; }
    public int rightMargin() { return 0; }
    public int topMargin() { return 0; }
    public int bottomMargin() { return 0; }

    public void drawInRect(Graphics g, int x, int y, int width, int height) {
        // nothing to draw: the border is empty by definition
    }
}
