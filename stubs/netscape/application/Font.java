// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * A font: family name, style bits (PLAIN 0, BOLD 1, ITALIC 2) and point size.
 * toString() gives "family:style:size" (style plain, bold, italic or bolditalic),
 * which fontNamed(String) reads back.
 */
public class Font {
    public static final int PLAIN = 0;
    public static final int BOLD = 1;
    public static final int ITALIC = 2;

    private static Font defaultFont;

    private String name;
    private int style;
    private int size;
    private java.awt.Font awtFont;

    public Font(String name, int style, int size) {
        this.name = (name == null || name.length() == 0) ? "Helvetica" : name;
        this.style = style & 3;
        this.size = size > 0 ? size : 12;
        awtFont = new java.awt.Font(awtFamily(this.name), this.style, this.size);
    }

    /** Maps the IFC/AWT 1.0 family names to the logical AWT fonts. */
    static String awtFamily(String family) {
        String f = family.toLowerCase();
        if (f.equals("courier") || f.equals("monospaced")) return "Monospaced";
        if (f.equals("timesroman") || f.equals("times") || f.equals("serif")) return "Serif";
        if (f.equals("helvetica") || f.equals("sansserif") || f.equals("arial")) return "SansSerif";
        if (f.equals("dialog") || f.equals("default")) return "Dialog";
        if (f.equals("dialoginput")) return "DialogInput";
        return family;
    }

    public static synchronized Font defaultFont() {
        if (defaultFont == null) defaultFont = new Font("Helvetica", PLAIN, 12);
        return defaultFont;
    }

    public static Font fontNamed(String name, int style, int size) {
        return new Font(name, style, size);
    }

    /** Reads "family:style:size" (any part may be missing); null for a null name. */
    public static Font fontNamed(String spec) {
        if (spec == null) return null;
        java.util.StringTokenizer st = new java.util.StringTokenizer(spec, ":");
        String family = st.hasMoreTokens() ? st.nextToken().trim() : "";
        int style = PLAIN;
        int size = 12;
        while (st.hasMoreTokens()) {
            String t = st.nextToken().trim().toLowerCase();
            if (t.length() == 0) continue;
            if (Character.isDigit(t.charAt(0))) {
                try { size = Integer.parseInt(t); } catch (NumberFormatException e) {}
            } else {
                if (t.indexOf("bold") >= 0) style |= BOLD;
                if (t.indexOf("italic") >= 0) style |= ITALIC;
            }
        }
        return new Font(family, style, size);
    }

    public String name() { return name; }
    public String family() { return name; }
    public int style() { return style; }
    public int size() { return size; }
    public boolean isBold() { return (style & BOLD) != 0; }
    public boolean isItalic() { return (style & ITALIC) != 0; }
    public boolean isPlain() { return style == PLAIN; }

    public FontMetrics fontMetrics() { return new FontMetrics(this); }

    java.awt.Font awtFont() { return awtFont; }

    public boolean equals(Object o) {
        if (!(o instanceof Font)) return false;
        Font f = (Font) o;
        return f.name.equalsIgnoreCase(name) && f.style == style && f.size == size;
    }
    public int hashCode() { return name.toLowerCase().hashCode() ^ (style << 8) ^ size; }

    public String toString() {
        String s;
        switch (style) {
            case BOLD: s = "bold"; break;
            case ITALIC: s = "italic"; break;
            case BOLD | ITALIC: s = "bolditalic"; break;
            default: s = "plain";
        }
        return name + ":" + s + ":" + size;
    }
}
