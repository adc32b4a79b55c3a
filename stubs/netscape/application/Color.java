// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** An RGB colour. toString() gives "netscape.application.Color(r, g, b)". */
public class Color {
    public static final Color black = new Color(0, 0, 0);
    public static final Color white = new Color(255, 255, 255);
    public static final Color gray = new Color(128, 128, 128);
    public static final Color lightGray = new Color(192, 192, 192);
    public static final Color darkGray = new Color(64, 64, 64);
    public static final Color red = new Color(255, 0, 0);
    public static final Color green = new Color(0, 255, 0);
    public static final Color blue = new Color(0, 0, 255);
    public static final Color yellow = new Color(255, 255, 0);
    public static final Color cyan = new Color(0, 255, 255);
    public static final Color magenta = new Color(255, 0, 255);
    public static final Color orange = new Color(255, 200, 0);
    public static final Color pink = new Color(255, 175, 175);

    private int rgb;

    public Color(int r, int g, int b) {
        rgb = ((clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
    }

    /** From 0xRRGGBB (higher bits ignored), the inverse of rgb(). */
    public Color(int rgb) { this.rgb = rgb & 0xffffff; }

    public Color(float r, float g, float b) {
        this((int) (r * 255 + 0.5f), (int) (g * 255 + 0.5f), (int) (b * 255 + 0.5f));
    }

    private static int clamp(int c) { return c < 0 ? 0 : (c > 255 ? 255 : c); }

    public int red() { return (rgb >> 16) & 0xff; }
    public int green() { return (rgb >> 8) & 0xff; }
    public int blue() { return rgb & 0xff; }
    public int rgb() { return rgb; }

    public Color darkerColor() {
        return new Color(red() * 7 / 10, green() * 7 / 10, blue() * 7 / 10);
    }
    public Color lighterColor() {
        return new Color(Math.min(255, red() + (255 - red()) * 3 / 10 + 10),
                         Math.min(255, green() + (255 - green()) * 3 / 10 + 10),
                         Math.min(255, blue() + (255 - blue()) * 3 / 10 + 10));
    }

    java.awt.Color awtColor() { return new java.awt.Color(rgb); }

    public boolean equals(Object o) { return o instanceof Color && ((Color) o).rgb == rgb; }
    public int hashCode() { return rgb; }
    public String toString() {
        return "netscape.application.Color(" + red() + ", " + green() + ", " + blue() + ")";
    }
}
