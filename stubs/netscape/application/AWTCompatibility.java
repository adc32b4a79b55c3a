// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Converts between this toolkit's objects and java.awt's. */
public class AWTCompatibility {
    private AWTCompatibility() {
    }

    public static java.awt.Color awtColorForColor(Color c) {
        return c == null ? null : c.awtColor();
    }

    public static Color colorForAWTColor(java.awt.Color c) {
        return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue());
    }

    public static java.awt.Font awtFontForFont(Font f) {
        return f == null ? null : f.awtFont();
    }

    public static Font fontForAWTFont(java.awt.Font f) {
        return f == null ? null : new Font(f.getFamily(), f.getStyle(), f.getSize());
    }

    public static java.awt.Image awtImageForBitmap(Bitmap b) {
        return b == null ? null : b.awtImage();
    }

    public static Bitmap bitmapForAWTImage(java.awt.Image img) {
        return img == null ? null : new Bitmap(img);
    }

    public static java.awt.Toolkit awtToolkit() {
        return java.awt.Toolkit.getDefaultToolkit();
    }

    /** The frame of the window, created if needed; null for none. */
    public static java.awt.Window awtWindowForExternalWindow(ExternalWindow w) {
        return w == null ? null : w.frame();
    }

    /** The Frame that holds the root view's panel (or its window's owner frame), or null. */
    public static java.awt.Frame awtFrameForRootView(RootView root) {
        if (root == null) return null;
        if (root.externalWindow() != null) return root.externalWindow().frame();
        java.awt.Component c = root.panel();
        while (c != null) {
            if (c instanceof java.awt.Frame) return (java.awt.Frame) c;
            if (c instanceof java.awt.Window && ((java.awt.Window) c).getOwner() != null)
                c = ((java.awt.Window) c).getOwner();
            else
                c = c.getParent();
        }
        return null;
    }

    public static java.awt.Panel awtPanelForRootView(RootView root) {
        return root == null ? null : root.panel();
    }
}
