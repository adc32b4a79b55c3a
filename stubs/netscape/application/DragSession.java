// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * A drag of data with an image, started from a view's mouse handling. The
 * root view then sends it the pointer moves; it asks the view under the pointer
 * acceptsDrag(session, x, y), tells that destination dragEntered/Moved/Exited and
 * dragDropped, and tells the source dragWasAccepted or dragWasRejected.
 */
public class DragSession {
    private DragSource source;
    private View sourceView;
    private RootView root;
    private Image image;
    private String dataType;
    private Object data;
    private int offsetX, offsetY;      // image origin minus pointer
    private int imageX, imageY;        // image origin, root coordinates
    private Point mousePoint = new Point();
    private DragDestination destination;
    private View destinationView;

    /**
     * x, y: where the image starts and mouseDownX, mouseDownY: the pointer, both
     * in the source view's coordinates.
     */
    public DragSession(DragSource source, Image image, int x, int y,
                       int mouseDownX, int mouseDownY, String dataType, Object data) {
        this.source = source;
        this.image = image;
        this.dataType = dataType;
        this.data = data;
        sourceView = source == null ? null : source.sourceView(this);
        root = sourceView == null ? null : sourceView.rootView();
        if (root == null) {
            Application app = Application.application();
            root = app == null ? null : app.mainRootView();
        }
        offsetX = x - mouseDownX;
        offsetY = y - mouseDownY;
        Point p = sourceView == null ? new Point(mouseDownX, mouseDownY)
            : sourceView.convertToView(root, mouseDownX, mouseDownY);
        mousePoint.moveTo(p.x, p.y);
        imageX = p.x + offsetX;
        imageY = p.y + offsetY;
        if (root != null) {
            root.setDragSession(this);
            dirtyImage();
        }
    }

    public Object data() { return data; }
    public String dataType() { return dataType; }
    public DragSource source() { return source; }
    public View sourceView() { return sourceView; }
    public Image image() { return image; }
    public DragDestination destination() { return destination; }
    public View destinationView() { return destinationView; }

    /** Pointer position in the destination view's (else the root's) coordinates. */
    public Point destinationMousePoint() {
        if (destinationView == null) return new Point(mousePoint);
        return root.convertToView(destinationView, mousePoint.x, mousePoint.y);
    }

    public Rect destinationBounds() {
        Rect r = new Rect(imageX, imageY, image == null ? 0 : image.width(), image == null ? 0 : image.height());
        if (destinationView != null) root.convertRect(r, destinationView);
        return r;
    }

    private void dirtyImage() {
        if (image != null && root != null)
            root.addDirtyRectInRoot(new Rect(imageX, imageY, image.width(), image.height()));
    }

    /** Draws the image at the pointer (root coordinates). */
    void drawImage(Graphics g) {
        if (image != null) image.drawAt(g, imageX, imageY);
    }

    /** The pointer moved to (x, y) in root coordinates. */
    void mouseDragged(int x, int y) {
        dirtyImage();
        mousePoint.moveTo(x, y);
        imageX = x + offsetX;
        imageY = y + offsetY;
        dirtyImage();

        View v = root.viewForMouse(x, y);
        Point p = root.convertToView(v, x, y);
        DragDestination d = v.acceptsDrag(this, p.x, p.y);
        if (d != destination) {
            if (destination != null) destination.dragExited(this);
            destination = d;
            destinationView = d == null ? null : v;
            if (d != null) d.dragEntered(this);
        } else if (d != null) {
            destinationView = v;
            d.dragMoved(this);
        }
    }

    /** The button came up at (x, y): drop, then tell the source. */
    void mouseUp(int x, int y) {
        mouseDragged(x, y);
        dirtyImage();
        root.setDragSession(null);
        boolean accepted = destination != null && destination.dragDropped(this);
        if (source != null) {
            if (accepted) source.dragWasAccepted(this);
            else source.dragWasRejected(this);
        }
    }
}
