// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Vector;

/** A DrawingSequence whose frames are Images; draws the current one. */
public class ImageSequence extends DrawingSequence {
    private Vector images = new Vector();

    public ImageSequence() {
    }

    public ImageSequence(DrawingSequenceOwner owner) {
        super(owner);
    }

    public void addImage(Image image) {
        if (image != null) images.addElement(image);
    }

    public void addImages(Vector v) {
        for (int i = 0; i < v.size(); i++) addImage((Image) v.elementAt(i));
    }

    public void removeImage(Image image) { images.removeElement(image); }
    public void removeAllImages() { images.removeAllElements(); }
    public Vector images() { return images; }

    /**
     * From a first-frame name such as "logoframes/frame1.gif" loads count images
     * numbered on from it (frame1..frame12), skipping the ones that are missing.
     */
    public void addImagesFromName(String firstName, int count) {
        int slash = firstName.lastIndexOf('/');
        int dot = firstName.lastIndexOf('.');
        if (dot <= slash) dot = firstName.length();
        int d = dot;
        while (d > slash + 1 && Character.isDigit(firstName.charAt(d - 1))) d--;
        String prefix = firstName.substring(0, d);
        String suffix = firstName.substring(dot);
        int first = d < dot ? Integer.parseInt(firstName.substring(d, dot)) : 1;
        for (int i = 0; i < count; i++) {
            Bitmap b = Bitmap.bitmapNamed(prefix + (first + i) + suffix);
            if (b != null) addImage(b);
        }
    }

    public int frameCount() { return images.size(); }

    public Image currentImage() {
        int n = currentFrameNumber();
        if (n < 0 || n >= images.size()) return null;
        return (Image) images.elementAt(n);
    }

    public Image imageNumber(int n) {
        return n >= 0 && n < images.size() ? (Image) images.elementAt(n) : null;
    }

    /** The largest frame size. */
    public int width() {
        int w = 0;
        for (int i = 0; i < images.size(); i++) w = Math.max(w, ((Image) images.elementAt(i)).width());
        return w;
    }

    public int height() {
        int h = 0;
        for (int i = 0; i < images.size(); i++) h = Math.max(h, ((Image) images.elementAt(i)).height());
        return h;
    }

    public void drawAt(Graphics g, int x, int y) {
        Image img = currentImage();
        if (img != null) img.drawAt(g, x, y);
    }
}
