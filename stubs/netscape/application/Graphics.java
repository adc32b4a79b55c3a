// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import java.awt.image.BufferedImage;

/**
 * Drawing over a java.awt.Graphics, in the local coordinates of a view or bitmap.
 * Keeps its own colour, font and clip (in local coordinates) and a state stack.
 */
public class Graphics {
    public static final int LEFT_JUSTIFIED = 0;
    public static final int CENTERED = 1;
    public static final int RIGHT_JUSTIFIED = 2;

    private java.awt.Graphics g;
    private Color color = Color.black;
    private Font font = Font.defaultFont();
    private Rect clip;
    private int xTrans, yTrans;
    private Bitmap bitmap;
    private java.util.Stack stack = new java.util.Stack();

    /** Draws on screen into the given view (its root's panel), clipped to the view. */
    public Graphics(View view) {
        RootView root = view.rootView();
        java.awt.Graphics ag = null;
        if (root != null && root.panel() != null) {
            try {
                ag = root.panel().getGraphics();
            } catch (Exception e) {
                ag = null;
            }
        }
        if (ag == null) ag = scratchGraphics();
        Point p = view.convertToView(null, 0, 0);
        init(ag, view.width(), view.height());
        translate(p.x, p.y);
        clip = new Rect(0, 0, view.width(), view.height());
        applyClip();
    }

    /** Draws into the bitmap. */
    public Graphics(Bitmap bitmap) {
        this.bitmap = bitmap;
        init(bitmap.bufferedImage().createGraphics(), bitmap.width(), bitmap.height());
    }

    /** Wraps an AWT graphics whose drawable area is width x height. */
    public Graphics(java.awt.Graphics awtGraphics, int width, int height) {
        init(awtGraphics, width, height);
    }

    private void init(java.awt.Graphics ag, int width, int height) {
        g = ag;
        clip = new Rect(0, 0, width, height);
        g.setClip(0, 0, width, height);
        g.setColor(color.awtColor());
        g.setFont(font.awtFont());
    }

    static java.awt.Graphics scratchGraphics() {
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    }

    public java.awt.Graphics awtGraphics() { return g; }
    public Bitmap buffer() { return bitmap; }
    public boolean isDrawingBuffer() { return bitmap != null; }

    /* State */

    public void pushState() {
        stack.push(new Object[] { g, color, font, new Rect(clip),
                                  Integer.valueOf(xTrans), Integer.valueOf(yTrans) });
        g = g.create();
    }

    public void popState() {
        if (stack.isEmpty()) return;
        Object[] s = (Object[]) stack.pop();
        g.dispose();
        g = (java.awt.Graphics) s[0];
        color = (Color) s[1];
        font = (Font) s[2];
        clip = (Rect) s[3];
        xTrans = ((Integer) s[4]).intValue();
        yTrans = ((Integer) s[5]).intValue();
    }

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
        xTrans += dx;
        yTrans += dy;
        clip.moveBy(-dx, -dy);
    }

    public int xTranslation() { return xTrans; }
    public int yTranslation() { return yTrans; }

    public void setColor(Color c) {
        if (c == null) return;
        color = c;
        g.setColor(c.awtColor());
    }
    public Color color() { return color; }

    public void setFont(Font f) {
        if (f == null) return;
        font = f;
        g.setFont(f.awtFont());
    }
    public Font font() { return font; }
    public FontMetrics fontMetrics() { return new FontMetrics(font); }

    /** Narrows the clip to r (local coordinates). */
    public void setClipRect(Rect r) { setClipRect(r, true); }

    /** Sets the clip to r, or to its intersection with the current clip. */
    public void setClipRect(Rect r, boolean intersect) {
        if (intersect) clip.intersectWith(r);
        else clip = new Rect(r);
        applyClip();
    }

    private void applyClip() {
        g.setClip(clip.x, clip.y, Math.max(0, clip.width), Math.max(0, clip.height));
    }

    public Rect clipRect() { return new Rect(clip); }

    public void dispose() { g.dispose(); }

    public void sync() {
        try {
            java.awt.Toolkit.getDefaultToolkit().sync();
        } catch (Exception e) {
        }
    }

    public void setPaintMode() { g.setPaintMode(); }
    public void setXORMode(Color c) { g.setXORMode(c.awtColor()); }

    /* Shapes */

    public void drawPoint(int x, int y) { g.drawLine(x, y, x, y); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }

    public void drawRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) g.drawRect(x, y, w - 1, h - 1);
    }
    public void drawRect(Rect r) { drawRect(r.x, r.y, r.width, r.height); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void fillRect(Rect r) { g.fillRect(r.x, r.y, r.width, r.height); }

    public void drawRoundedRect(int x, int y, int w, int h, int aw, int ah) {
        if (w > 0 && h > 0) g.drawRoundRect(x, y, w - 1, h - 1, aw, ah);
    }
    public void drawRoundedRect(Rect r, int aw, int ah) { drawRoundedRect(r.x, r.y, r.width, r.height, aw, ah); }
    public void fillRoundedRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
    public void fillRoundedRect(Rect r, int aw, int ah) { fillRoundedRect(r.x, r.y, r.width, r.height, aw, ah); }

    public void drawOval(int x, int y, int w, int h) {
        if (w > 0 && h > 0) g.drawOval(x, y, w - 1, h - 1);
    }
    public void drawOval(Rect r) { drawOval(r.x, r.y, r.width, r.height); }
    public void fillOval(int x, int y, int w, int h) { g.fillOval(x, y, w, h); }
    public void fillOval(Rect r) { fillOval(r.x, r.y, r.width, r.height); }

    public void drawArc(int x, int y, int w, int h, int start, int arc) { g.drawArc(x, y, w - 1, h - 1, start, arc); }
    public void drawArc(Rect r, int start, int arc) { drawArc(r.x, r.y, r.width, r.height, start, arc); }
    public void fillArc(int x, int y, int w, int h, int start, int arc) { g.fillArc(x, y, w, h, start, arc); }
    public void fillArc(Rect r, int start, int arc) { fillArc(r.x, r.y, r.width, r.height, start, arc); }

    public void drawPolygon(int[] xs, int[] ys, int n) { g.drawPolygon(xs, ys, n); }
    public void fillPolygon(int[] xs, int[] ys, int n) { g.fillPolygon(xs, ys, n); }

    /* Text */

    /** Draws s with its baseline at y. */
    public void drawString(String s, int x, int y) {
        if (s != null) g.drawString(s, x, y);
    }

    public void drawChars(char[] c, int off, int len, int x, int y) { g.drawChars(c, off, len, x, y); }

    /** Draws s in the rect, centred vertically; justification 0 left, 1 centred, 2 right. */
    public void drawStringInRect(String s, int x, int y, int w, int h, int justification) {
        if (s == null) return;
        FontMetrics fm = fontMetrics();
        int sw = fm.stringWidth(s);
        int tx = x;
        if (justification == CENTERED) tx = x + (w - sw) / 2;
        else if (justification == RIGHT_JUSTIFIED) tx = x + w - sw;
        int ty = y + (h - fm.charHeight()) / 2 + fm.ascent();
        g.drawString(s, tx, ty);
    }

    public void drawStringInRect(String s, Rect r, int justification) {
        drawStringInRect(s, r.x, r.y, r.width, r.height, justification);
    }

    /* Images */

    public void drawBitmapAt(Bitmap b, int x, int y) {
        if (b != null) b.drawAt(this, x, y);
    }

    public void drawBitmapScaled(Bitmap b, int x, int y, int w, int h) {
        if (b != null) b.drawScaled(this, x, y, w, h);
    }

    /** Draws an AWT image at x, y (optionally scaled when w, h > 0). */
    void drawAWTImage(java.awt.Image img, int x, int y, int w, int h) {
        if (img == null) return;
        if (w > 0 && h > 0) g.drawImage(img, x, y, w, h, null);
        else g.drawImage(img, x, y, null);
    }

    public String toString() {
        return "Graphics[clip=" + clip + ", trans=(" + xTrans + ", " + yTrans + ")]";
    }
}
