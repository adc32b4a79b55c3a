// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A view that shows a line (or lines) of text in a font and colour. */
public class Label extends View {
    private String title = "";
    private Font font;
    private Color color = Color.black;
    private int justification = Graphics.LEFT_JUSTIFIED;

    public Label() {
        this("", null);
    }

    public Label(String title, Font font) {
        super();
        this.title = title == null ? "" : title;
        this.font = font;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        setDirty(true);
    }
    public String title() { return title; }

    public void setFont(Font font) {
        this.font = font;
        setDirty(true);
    }
    /** The label's font, else the default font (never null). */
    public Font font() { return font != null ? font : Font.defaultFont(); }

    public void setColor(Color color) {
        this.color = color == null ? Color.black : color;
        setDirty(true);
    }
    public Color color() { return color; }

    /** 0 left, 1 centred, 2 right. */
    public void setJustification(int justification) {
        this.justification = justification;
        setDirty(true);
    }
    public int justification() { return justification; }

    private String[] lines() {
        java.util.Vector v = new java.util.Vector();
        int start = 0, nl;
        while ((nl = title.indexOf('\n', start)) >= 0) {
            v.addElement(title.substring(start, nl));
            start = nl + 1;
        }
        v.addElement(title.substring(start));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Room for the widest line and all the lines, with a 2-pixel margin. */
    public Size minSize() {
        FontMetrics fm = font().fontMetrics();
        String[] l = lines();
        int w = 0;
        for (int i = 0; i < l.length; i++) w = Math.max(w, fm.stringWidth(l[i]));
        return new Size(w + 4, l.length * fm.stringHeight() + 4);
    }

    /** Draws the lines as a block centred vertically, each justified across the width. */
    public void drawView(Graphics g) {
        if (title.length() == 0) return;
        Font f = font();
        FontMetrics fm = f.fontMetrics();
        String[] l = lines();
        int lh = fm.stringHeight();
        int y = (height() - l.length * lh) / 2;
        g.setFont(f);
        g.setColor(color);
        for (int i = 0; i < l.length; i++) {
            g.drawStringInRect(l[i], new Rect(2, y, width() - 4, lh), justification);
            y += lh;
        }
    }
}
