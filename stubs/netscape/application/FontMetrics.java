// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import java.awt.image.BufferedImage;

/** Text measurements for a Font, taken from AWT (works without a display). */
public class FontMetrics {
    private static java.awt.Graphics scratch;

    private Font font;
    private java.awt.FontMetrics fm;

    public FontMetrics(Font font) {
        this.font = font == null ? Font.defaultFont() : font;
        fm = awtMetrics(this.font.awtFont());
    }

    static synchronized java.awt.FontMetrics awtMetrics(java.awt.Font f) {
        if (scratch == null)
            scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        return scratch.getFontMetrics(f);
    }

    public Font font() { return font; }
    public int stringWidth(String s) { return s == null ? 0 : fm.stringWidth(s); }
    public int charWidth(char c) { return fm.charWidth(c); }
    public int charsWidth(char[] c, int off, int len) { return fm.charsWidth(c, off, len); }
    public int ascent() { return fm.getAscent(); }
    public int descent() { return fm.getDescent(); }
    public int leading() { return fm.getLeading(); }
    public int maxAscent() { return fm.getMaxAscent(); }
    public int maxDescent() { return fm.getMaxDescent(); }
    public int maxAdvance() { return fm.getMaxAdvance(); }
    /** Line height: ascent + descent + leading. */
    public int height() { return fm.getHeight(); }
    /** Height of one character cell: ascent + descent. */
    public int charHeight() { return fm.getAscent() + fm.getDescent(); }
    public int stringHeight() { return fm.getAscent() + fm.getDescent(); }
    public Size stringSize(String s) { return new Size(stringWidth(s), stringHeight()); }
}
