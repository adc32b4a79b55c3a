// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * A push button (type 0), toggle/check box (type 1) or radio button (type 2)
 * with a title and/or an image. A click (press and release inside) flips
 * the state as the type says and sends the command to the target with the
 * button as data. Drawing goes drawView -> drawViewBackground ->
 * drawViewInterior -> drawViewTitleInRect, which subclasses override.
 */
public class Button extends View implements Target {
    public static final int PUSH_TYPE = 0;
    public static final int TOGGLE_TYPE = 1;
    public static final int RADIO_TYPE = 2;

    /** Image position 0: the image at the left, the title after it. */
    public static final int IMAGE_ON_LEFT = 0;

    private String title = "";
    private Image image;
    private Image altImage;
    private int imagePosition = IMAGE_ON_LEFT;
    private Font font;
    private Color titleColor = Color.black;
    private Color disabledTitleColor = Color.gray;
    private Color raisedColor = Color.lightGray;
    private Color loweredColor = new Color(170, 170, 170);
    private Border raisedBorder = BezelBorder.raisedBezel();
    private Border loweredBorder = BezelBorder.loweredBezel();
    private int type = PUSH_TYPE;
    private boolean state;
    private boolean enabled = true;
    private boolean bordered = true;
    private boolean transparent;
    private boolean highlighted;       // pressed with the pointer inside
    private Target target;
    private String command;

    public Button() {
        this(0, 0, 0, 0);
    }

    public Button(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public Button(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /* Properties */

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        setDirty(true);
    }
    public String title() { return title; }

    public void setImage(Image image) {
        this.image = image;
        setDirty(true);
    }
    public Image image() { return image; }

    /** Shown while a push button is pressed, or while a toggle/radio is on. */
    public void setAltImage(Image image) {
        altImage = image;
        setDirty(true);
    }
    public Image altImage() { return altImage; }

    public void setImagePosition(int position) {
        imagePosition = position;
        setDirty(true);
    }
    public int imagePosition() { return imagePosition; }

    public void setFont(Font font) {
        this.font = font;
        setDirty(true);
    }
    /** The button's font, else the default font (never null). */
    public Font font() { return font != null ? font : Font.defaultFont(); }

    public void setTitleColor(Color c) {
        if (c != null) titleColor = c;
        setDirty(true);
    }
    public Color titleColor() { return titleColor; }

    public void setDisabledTitleColor(Color c) {
        if (c != null) disabledTitleColor = c;
        setDirty(true);
    }
    public Color disabledTitleColor() { return disabledTitleColor; }

    public void setRaisedColor(Color c) {
        raisedColor = c;
        setDirty(true);
    }
    public Color raisedColor() { return raisedColor; }

    public void setLoweredColor(Color c) {
        loweredColor = c;
        setDirty(true);
    }
    public Color loweredColor() { return loweredColor; }

    public void setRaisedBorder(Border b) {
        raisedBorder = b;
        setDirty(true);
    }
    public Border raisedBorder() { return raisedBorder; }

    public void setLoweredBorder(Border b) {
        loweredBorder = b;
        setDirty(true);
    }
    public Border loweredBorder() { return loweredBorder; }

    public void setBordered(boolean flag) {
        bordered = flag;
        setDirty(true);
    }
    public boolean isBordered() { return bordered; }

    /** A transparent button paints no background colour. */
    public void setTransparent(boolean flag) {
        transparent = flag;
        setDirty(true);
    }
    public boolean isTransparent() { return transparent || raisedColor == null; }

    /** 0 push, 1 toggle, 2 radio. */
    public void setType(int type) {
        this.type = type;
        setDirty(true);
    }
    public int type() { return type; }

    public void setEnabled(boolean flag) {
        if (enabled == flag) return;
        enabled = flag;
        if (!flag) highlighted = false;
        setDirty(true);
    }
    public boolean isEnabled() { return enabled; }

    /**
     * Sets the on/off state. Turning a radio button on turns off the other
     * radio buttons of the same superview.
     */
    public void setState(boolean flag) {
        if (flag && type == RADIO_TYPE && superview() != null) {
            Object[] peers = superview().subviews().elementArray();
            for (int i = 0; i < peers.length; i++) {
                if (peers[i] != this && peers[i] instanceof Button) {
                    Button b = (Button) peers[i];
                    if (b.type == RADIO_TYPE && b.state) {
                        b.state = false;
                        b.setDirty(true);
                    }
                }
            }
        }
        if (state == flag) return;
        state = flag;
        setDirty(true);
    }
    public boolean state() { return state; }

    public void setTarget(Target target) { this.target = target; }
    public Target target() { return target; }
    public void setCommand(String command) { this.command = command; }
    public String command() { return command; }

    /* Commands */

    /** Sends the command to the target, with this button as data. */
    public void sendCommand() {
        if (target != null) target.performCommand(command, this);
    }

    /** What a completed click does: flip the state by type, then send the command. */
    public void click() {
        if (!enabled) return;
        if (type == TOGGLE_TYPE) setState(!state);
        else if (type == RADIO_TYPE) setState(true);
        sendCommand();
    }

    /** "click" clicks the button; "sendCommand" sends its command. */
    public void performCommand(String command, Object data) {
        if ("click".equals(command)) click();
        else if ("sendCommand".equals(command)) sendCommand();
    }

    /* Focus */

    public boolean canBecomeSelectedView() { return enabled; }

    /* Mouse and keys */

    public boolean mouseDown(MouseEvent e) {
        if (!enabled) return false;
        highlighted = true;
        setDirty(true);
        return true;
    }

    public void mouseDragged(MouseEvent e) {
        boolean inside = enabled && localBounds().contains(e.x, e.y);
        if (inside != highlighted) {
            highlighted = inside;
            setDirty(true);
        }
    }

    public void mouseUp(MouseEvent e) {
        boolean clicked = highlighted && localBounds().contains(e.x, e.y);
        highlighted = false;
        setDirty(true);
        if (clicked) click();
    }

    /** Space clicks; Tab and Shift-Tab move the selection on. */
    public void keyDown(KeyEvent e) {
        RootView root = rootView();
        if (e.isTabKey() && root != null) root.selectNextSelectableView();
        else if (e.isBackTabKey() && root != null) root.selectPreviousSelectableView();
        else if (e.key == ' ') click();
    }

    /* Size */

    /** Room for the image and the title, plus the border. */
    public Size minSize() {
        Size c = contentSize();
        int w = c.width + 4, h = c.height + 2;
        if (bordered && raisedBorder != null) {
            w += raisedBorder.widthMargin();
            h += raisedBorder.heightMargin();
        }
        return new Size(w, h);
    }

    private Size contentSize() {
        FontMetrics fm = font().fontMetrics();
        int tw = 0, th = 0;
        if (title.length() > 0) {
            int start = 0, nl, lines = 1;
            while ((nl = title.indexOf('\n', start)) >= 0) {
                tw = Math.max(tw, fm.stringWidth(title.substring(start, nl)));
                start = nl + 1;
                lines++;
            }
            tw = Math.max(tw, fm.stringWidth(title.substring(start)));
            th = lines * fm.stringHeight();
        }
        int iw = 0, ih = 0;
        if (image != null) { iw = image.width(); ih = image.height(); }
        if (altImage != null) { iw = Math.max(iw, altImage.width()); ih = Math.max(ih, altImage.height()); }
        if (image == null && altImage == null && type != PUSH_TYPE)
            return new Size(14 + tw + (tw > 0 ? 2 : 0), Math.max(12, th));
        if (imagePosition == IMAGE_ON_LEFT)
            return new Size(iw + tw + (iw > 0 && tw > 0 ? 2 : 0), Math.max(ih, th));
        return new Size(Math.max(iw, tw), Math.max(ih, th));
    }

    /* Drawing */

    /** Whether the button looks pressed in: while pressed, or a toggle/radio that is on. */
    private boolean looksLowered() {
        return highlighted || (type != PUSH_TYPE && state);
    }

    /** The image for the current state. */
    private Image currentImage() {
        boolean alt = type == PUSH_TYPE ? highlighted : state;
        if (alt && altImage != null) return altImage;
        return image;
    }

    public void drawView(Graphics g) {
        Rect r = new Rect(0, 0, width(), height());
        drawViewBackground(g, r, looksLowered());
        drawViewInterior(g, title, currentImage(), r);
    }

    /**
     * Fills the rect with the raised or lowered colour (unless transparent) and
     * draws the matching border when bordered; the rect is then narrowed to the
     * inside of the border.
     */
    public void drawViewBackground(Graphics g, Rect rect, boolean lowered) {
        if (!isTransparent()) {
            Color c = lowered && loweredColor != null && type == PUSH_TYPE ? loweredColor : raisedColor;
            g.setColor(c);
            g.fillRect(rect);
        }
        if (bordered) {
            Border b = lowered ? loweredBorder : raisedBorder;
            if (b != null) {
                b.drawInRect(g, rect);
                rect.setBounds(b.interiorRect(rect));
            }
        }
    }

    /**
     * Draws the image and the title in the rect: with image position 0 the
     * image sits at the left and the title follows it, left-justified; a lone
     * title or image is centred.
     */
    public void drawViewInterior(Graphics g, String title, Image image, Rect rect) {
        boolean hasTitle = title != null && title.length() > 0;
        Rect tr = new Rect(rect);
        int justification = Graphics.CENTERED;
        if (image == null && type != PUSH_TYPE && this.image == null && altImage == null) {
            // a toggle or radio button without images: draw a plain box or circle
            int s = Math.max(6, Math.min(12, rect.height - 2));
            int x = rect.x + 2, y = rect.y + (rect.height - s) / 2;
            drawStateMark(g, x, y, s);
            int tx = x + s + 2;
            tr = new Rect(tx, rect.y, Math.max(0, rect.maxX() - tx), rect.height);
            justification = Graphics.LEFT_JUSTIFIED;
        } else if (image != null) {
            if (hasTitle && imagePosition == IMAGE_ON_LEFT) {
                int x = rect.x + 2;
                image.drawAt(g, x, rect.y + (rect.height - image.height()) / 2);
                int tx = x + image.width() + 2;
                tr = new Rect(tx, rect.y, Math.max(0, rect.maxX() - tx), rect.height);
                justification = Graphics.LEFT_JUSTIFIED;
            } else {
                image.drawAt(g, rect.x + (rect.width - image.width()) / 2,
                             rect.y + (rect.height - image.height()) / 2);
            }
        }
        if (hasTitle) drawViewTitleInRect(g, title, font(), tr, justification);
    }

    /** The check box (type 1) or radio circle (type 2) used when there are no images. */
    private void drawStateMark(Graphics g, int x, int y, int s) {
        g.setColor(Color.white);
        if (type == RADIO_TYPE) g.fillOval(x, y, s, s);
        else g.fillRect(x, y, s, s);
        g.setColor(enabled ? Color.black : Color.gray);
        if (type == RADIO_TYPE) {
            g.drawOval(x, y, s, s);
            if (state) g.fillOval(x + 3, y + 3, s - 6, s - 6);
        } else {
            g.drawRect(x, y, s, s);
            if (state) {
                g.drawLine(x + 2, y + s / 2, x + s / 2 - 1, y + s - 3);
                g.drawLine(x + s / 2 - 1, y + s - 3, x + s - 3, y + 2);
            }
        }
    }

    /** Draws the title in the title colour (the disabled one when disabled). */
    public void drawViewTitleInRect(Graphics g, String title, Font font, Rect rect, int justification) {
        if (title == null || title.length() == 0) return;
        g.setFont(font);
        g.setColor(enabled ? titleColor : disabledTitleColor);
        FontMetrics fm = font.fontMetrics();
        if (title.indexOf('\n') < 0) {
            g.drawStringInRect(title, rect, justification);
            return;
        }
        // several lines: a block centred vertically
        java.util.StringTokenizer st = new java.util.StringTokenizer(title, "\n", true);
        java.util.Vector lines = new java.util.Vector();
        String last = "\n";
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (!t.equals("\n")) lines.addElement(t);
            else if (last.equals("\n")) lines.addElement("");
            last = t;
        }
        int lh = fm.stringHeight();
        int y = rect.y + (rect.height - lines.size() * lh) / 2;
        for (int i = 0; i < lines.size(); i++) {
            g.drawStringInRect((String) lines.elementAt(i), new Rect(rect.x, y, rect.width, lh), justification);
            y += lh;
        }
    }
}
