// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * A picture held as an ARGB java.awt.image.BufferedImage. bitmapNamed loads
 * (once, cached) from the class path ("/name" or "/images/name") or from the
 * files name or images/name under the working directory, and gives null when missing.
 */
public class Bitmap extends Image {
    private static final Object MISSING = new Object();
    private static java.util.Hashtable cache = new java.util.Hashtable();

    private BufferedImage image;
    private String name;

    public Bitmap() {
        this(1, 1);
    }

    /** A blank (transparent) bitmap to draw into. */
    public Bitmap(int width, int height) {
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    /** From ARGB pixels, row by row. */
    public Bitmap(int[] pixels, int width, int height) {
        this(pixels, width, height, 0, width);
    }

    public Bitmap(int[] pixels, int width, int height, int offset, int scanSize) {
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        if (width > 0 && height > 0)
            image.setRGB(0, 0, width, height, pixels, offset, scanSize);
    }

    /** Wraps (a copy of) an AWT image; used by AWTCompatibility and the loaders. */
    public Bitmap(java.awt.Image awtImage) {
        image = toBuffered(awtImage);
    }

    static BufferedImage toBuffered(java.awt.Image img) {
        if (img instanceof BufferedImage && ((BufferedImage) img).getType() == BufferedImage.TYPE_INT_ARGB)
            return (BufferedImage) img;
        javax.swing.ImageIcon icon = new javax.swing.ImageIcon(img); // waits for the pixels
        int w = Math.max(1, icon.getIconWidth()), h = Math.max(1, icon.getIconHeight());
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = b.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return b;
    }

    public static Bitmap bitmapNamed(String name) {
        return bitmapNamed(name, true, true);
    }

    /** Loads the named image; startLoading is ignored (loading is immediate), cache keeps it. */
    public static Bitmap bitmapNamed(String name, boolean startLoading, boolean cacheBitmap) {
        if (name == null || name.length() == 0) return null;
        Object c = cache.get(name);
        if (c == MISSING) return null;
        if (c != null) return (Bitmap) c;
        Bitmap b = load(findResource(name));
        if (b != null) b.name = name;
        if (cacheBitmap || b == null) cache.put(name, b == null ? MISSING : (Object) b);
        return b;
    }

    private static URL findResource(String name) {
        String n = name.startsWith("/") ? name.substring(1) : name;
        URL u = Bitmap.class.getResource("/" + n);
        if (u == null) u = Bitmap.class.getResource("/images/" + n);
        try {
            java.io.File f = new java.io.File(n);
            if (u == null && f.isFile()) u = f.toURI().toURL();
            f = new java.io.File("images", n);
            if (u == null && f.isFile()) u = f.toURI().toURL();
        } catch (Exception e) {
        }
        return u;
    }

    /** Loads the image at url, or null when it cannot be read. */
    public static Bitmap bitmapFromURL(URL url) {
        Bitmap b = load(url);
        if (b != null) b.name = url.toString();
        return b;
    }

    private static Bitmap load(URL url) {
        if (url == null) return null;
        try {
            BufferedImage img = javax.imageio.ImageIO.read(url);
            if (img == null) return null;
            return new Bitmap(img);
        } catch (Exception e) {
            return null;
        }
    }

    BufferedImage bufferedImage() { return image; }
    java.awt.Image awtImage() { return image; }

    public int width() { return image.getWidth(); }
    public int height() { return image.getHeight(); }
    public String name() { return name; }
    public void setName(String name) { this.name = name; }

    public void drawAt(Graphics g, int x, int y) {
        g.drawAWTImage(image, x, y, 0, 0);
    }

    public void drawScaled(Graphics g, int x, int y, int width, int height) {
        g.drawAWTImage(image, x, y, width, height);
    }

    /** Copies the ARGB pixels into the array (row by row); false if it is too small. */
    public boolean grabPixels(int[] pixels) {
        return grabPixels(pixels, 0, 0, width(), height(), 0, width());
    }

    public boolean grabPixels(int[] pixels, int x, int y, int w, int h, int offset, int scanSize) {
        if (pixels == null || pixels.length < offset + (h - 1) * scanSize + w) return false;
        image.getRGB(x, y, w, h, pixels, offset, scanSize);
        return true;
    }

    /** A Graphics that draws into this bitmap. */
    public Graphics createGraphics() { return new Graphics(this); }

    /** Data is loaded at creation, so these only report it. */
    public void loadData() {
    }
    public boolean hasLoadedData() { return true; }
    public boolean isValid() { return image != null; }
    public boolean loadsIncrementally() { return false; }
    public void setLoadsIncrementally(boolean b) {
    }

    public void flush() {
        image.flush();
    }

    public boolean isTransparent() { return true; }

    public String toString() {
        return "Bitmap[" + name + ", " + width() + "x" + height() + "]";
    }
}
