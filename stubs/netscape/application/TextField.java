// Stand-in for the Netscape IFC library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Vector;

/**
 * A single-line text editor that draws itself: a string in one font and
 * colour, an optional border and background, a selection and an insertion
 * point. Keys go first through the filter (see TextFilter). The owner hears
 * when editing begins (first change, or a click into an editable field), of
 * each change, and when editing ends: Tab, Shift-Tab and Return always end
 * it, losing the focus ends it when it had begun. Return also sends the
 * field's command to its target.
 */
public class TextField extends View implements ExtendedTarget {
    /** How editing ended, as passed to the TextFieldOwner. */
    public static final int TAB_KEY = 0;
    public static final int BACKTAB_KEY = 1;
    public static final int RETURN_KEY = 2;
    public static final int LOST_FOCUS = 3;
    public static final int COMPLETED = 4;

    StringBuffer text = new StringBuffer();
    Font font = Font.defaultFont();
    Color textColor = Color.black;
    Color backgroundColor = Color.white;
    Color selectionColor = Color.lightGray;
    Border border = BezelBorder.loweredBezel();
    int justification = 0;
    boolean editable = true;
    boolean selectable = true;
    boolean transparent = false;
    char drawableCharacter = '\0';
    TextFieldOwner owner;
    TextFilter filter;
    Target target;
    String command;

    int anchor;
    int caret;
    int scrollX;
    boolean focused;
    boolean editing;
    boolean modified;
    boolean dragging;

    public TextField() {
        this(0, 0, 0, 0);
    }

    public TextField(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /* ------------------------------------------------------------ */
    /* Properties                                                   */
    /* ------------------------------------------------------------ */

    public void setOwner(TextFieldOwner owner) { this.owner = owner; }
    public TextFieldOwner owner() { return owner; }
    public void setFilter(TextFilter filter) { this.filter = filter; }
    public TextFilter filter() { return filter; }
    public void setTarget(Target target) { this.target = target; }
    public Target target() { return target; }
    public void setCommand(String command) { this.command = command; }
    public String command() { return command; }

    public void setFont(Font font) {
        this.font = (font == null) ? Font.defaultFont() : font;
        setDirty(true);
    }
    public Font font() { return font; }

    public void setTextColor(Color color) {
        textColor = color;
        setDirty(true);
    }
    public Color textColor() { return textColor; }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        setDirty(true);
    }
    public Color backgroundColor() { return backgroundColor; }

    public void setSelectionColor(Color color) {
        selectionColor = color;
        setDirty(true);
    }
    public Color selectionColor() { return selectionColor; }

    public void setBorder(Border border) {
        this.border = border;
        setDirty(true);
    }
    public Border border() { return border; }

    /** 0 left, 1 centred, 2 right. */
    public void setJustification(int justification) {
        this.justification = justification;
        setDirty(true);
    }
    public int justification() { return justification; }

    public void setEditable(boolean flag) {
        editable = flag;
        setDirty(true);
    }
    public boolean isEditable() { return editable; }

    public void setSelectable(boolean flag) {
        selectable = flag;
        setDirty(true);
    }
    public boolean isSelectable() { return selectable; }

    /** A transparent field draws no background. */
    public void setTransparent(boolean flag) {
        transparent = flag;
        setDirty(true);
    }
    public boolean isTransparent() { return transparent || backgroundColor == null; }

    /** Draws every character as c (for passwords); '\0' draws the text itself. */
    public void setDrawableCharacter(char c) {
        drawableCharacter = c;
        setDirty(true);
    }
    public char drawableCharacter() { return drawableCharacter; }

    /* ------------------------------------------------------------ */
    /* Text and selection                                           */
    /* ------------------------------------------------------------ */

    public String stringValue() { return text.toString(); }

    public void setStringValue(String s) {
        if (s == null) s = "";
        text.setLength(0);
        text.append(s);
        anchor = caret = text.length();
        scrollX = 0;
        setDirty(true);
    }

    public int intValue() {
        try {
            return Integer.parseInt(stringValue().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setIntValue(int value) { setStringValue(String.valueOf(value)); }

    public int charCount() { return text.length(); }
    public boolean isEmpty() { return text.length() == 0; }

    public void replaceRangeWithString(Range r, String s) {
        if (s == null) s = "";
        int a = clamp(r.index);
        int b = Math.max(a, clamp(r.index + r.length));
        text.replace(a, b, s);
        anchor = caret = a + s.length();
        changed();
    }

    public Range selectedRange() {
        int a = Math.min(anchor, caret);
        return new Range(a, Math.max(anchor, caret) - a);
    }

    public void selectRange(Range r) {
        if (r == null) return;
        select(r.index, r.index + r.length);
    }

    /** Selects all the text. */
    public void selectText() {
        select(0, text.length());
    }

    public void setInsertionPoint(int index) {
        select(index, index);
    }

    public int insertionPoint() { return caret; }

    /** True while the field could show its insertion point (focused and editable). */
    public boolean hasInsertionPoint() {
        return focused && editable;
    }

    public boolean isBeingEdited() { return editing; }

    void select(int a, int b) {
        anchor = clamp(a);
        caret = clamp(b);
        scrollToCaret();
        setDirty(true);
    }

    int clamp(int i) {
        return Math.max(0, Math.min(i, text.length()));
    }

    /** After the user (or a command) changed the text. */
    void changed() {
        beginEditing();
        modified = true;
        scrollToCaret();
        setDirty(true);
        if (owner != null) owner.textWasModified(this);
    }

    /* ------------------------------------------------------------ */
    /* Editing sessions                                             */
    /* ------------------------------------------------------------ */

    void beginEditing() {
        if (editing) return;
        editing = true;
        modified = false;
        if (owner != null) owner.textEditingDidBegin(this);
    }

    /**
     * Ends editing for the given reason: the owner may refuse (the field
     * then stays in editing); the boolean passed says the text was changed.
     */
    boolean endEditing(int reason) {
        boolean wasModified = modified;
        if (owner != null && !owner.textEditingWillEnd(this, reason, wasModified) && reason != LOST_FOCUS)
            return false;
        editing = false;
        modified = false;
        if (owner != null) owner.textEditingDidEnd(this, reason, wasModified);
        return true;
    }

    /** Ends the editing session in progress, if there is one. */
    public void completeEditing() {
        if (editing) endEditing(COMPLETED);
    }

    /* ------------------------------------------------------------ */
    /* Focus                                                        */
    /* ------------------------------------------------------------ */

    public boolean canBecomeSelectedView() {
        return editable;
    }

    /** Tabbing into the field selects its text. */
    public void willBecomeSelected() {
        super.willBecomeSelected();
        if (selectable || editable) select(0, text.length());
    }

    public void willBecomeUnselected() {
        super.willBecomeUnselected();
    }

    public void startFocus() {
        super.startFocus();
        focused = true;
        setDirty(true);
    }

    public void stopFocus() {
        super.stopFocus();
        focused = false;
        dragging = false;
        if (editing) endEditing(LOST_FOCUS);
        setDirty(true);
    }

    /* ------------------------------------------------------------ */
    /* Layout and drawing                                           */
    /* ------------------------------------------------------------ */

    /** The size set by setMinSize, else one line of the text inside the border. */
    public Size minSize() {
        Size s = super.minSize();
        if (s.width > 0 || s.height > 0) return s;
        FontMetrics fm = font.fontMetrics();
        int w = fm.stringWidth(displayString());
        int h = fm.charHeight();
        if (border != null) {
            w += border.widthMargin() + 4;
            h += border.heightMargin() + 2;
        }
        return new Size(w, h);
    }

    /** Where the text goes: inside the border, with a little room when there is one. */
    Rect textRect() {
        if (border == null) return new Rect(0, 0, width(), height());
        Rect r = border.interiorRect(0, 0, width(), height());
        r.x += 2;
        r.width -= 4;
        return r;
    }

    /** The text as drawn (the drawable character repeated, for passwords). */
    String displayString() {
        if (drawableCharacter == '\0') return text.toString();
        char[] c = new char[text.length()];
        for (int i = 0; i < c.length; i++) c[i] = drawableCharacter;
        return new String(c);
    }

    /** x of the text's start, before scrolling. */
    int textStartX(Rect r, int textWidth) {
        if (textWidth >= r.width) return r.x;
        if (justification == 1) return r.x + (r.width - textWidth) / 2;
        if (justification == 2) return r.x + r.width - textWidth;
        return r.x;
    }

    int xForIndex(Rect r, FontMetrics fm, String shown, int index) {
        int start = textStartX(r, fm.stringWidth(shown));
        return start - scrollX + fm.stringWidth(shown.substring(0, Math.max(0, Math.min(index, shown.length()))));
    }

    /** Nearest insertion index to x. */
    int indexForX(int x) {
        FontMetrics fm = font.fontMetrics();
        String shown = displayString();
        Rect r = textRect();
        int cx = textStartX(r, fm.stringWidth(shown)) - scrollX;
        for (int i = 0; i < shown.length(); i++) {
            int cw = fm.charWidth(shown.charAt(i));
            if (x < cx + cw / 2) return i;
            cx += cw;
        }
        return shown.length();
    }

    /** Scrolls the text sideways so the insertion point shows. */
    void scrollToCaret() {
        FontMetrics fm = font.fontMetrics();
        String shown = displayString();
        Rect r = textRect();
        int tw = fm.stringWidth(shown);
        if (tw < r.width || r.width <= 0) {
            scrollX = 0;
            return;
        }
        int cx = r.x + fm.stringWidth(shown.substring(0, Math.min(caret, shown.length())));
        if (cx - scrollX > r.x + r.width - 1) scrollX = cx - (r.x + r.width - 1);
        if (cx - scrollX < r.x) scrollX = cx - r.x;
        if (scrollX > tw - r.width + 1) scrollX = Math.max(0, tw - r.width + 1);
        if (scrollX < 0) scrollX = 0;
    }

    public void drawView(Graphics g) {
        int w = width(), h = height();
        if (!transparent && backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, w, h);
        }
        if (border != null) border.drawInRect(g, 0, 0, w, h);

        Rect r = textRect();
        FontMetrics fm = font.fontMetrics();
        String shown = displayString();
        int x = textStartX(r, fm.stringWidth(shown)) - scrollX;
        int baseline = r.y + (r.height - fm.charHeight()) / 2 + fm.ascent();

        g.pushState();
        try {
            g.setClipRect(r);
            int s0 = Math.min(anchor, caret), s1 = Math.max(anchor, caret);
            if (focused && s1 > s0 && selectionColor != null && (selectable || editable)) {
                int xa = xForIndex(r, fm, shown, s0);
                int xb = xForIndex(r, fm, shown, s1);
                g.setColor(selectionColor);
                g.fillRect(xa, baseline - fm.ascent(), xb - xa, fm.charHeight());
            }
            g.setFont(font);
            g.setColor(textColor == null ? Color.black : textColor);
            drawViewStringAt(g, shown, x, baseline);
            if (focused && editable && s0 == s1) {
                int cx = xForIndex(r, fm, shown, caret);
                g.setColor(textColor == null ? Color.black : textColor);
                g.drawLine(cx, baseline - fm.ascent(), cx, baseline + fm.descent() - 1);
            }
        } finally {
            g.popState();
        }
    }

    /** Draws the (display) string with its baseline at y; font and colour are set. */
    public void drawViewStringAt(Graphics g, String s, int x, int y) {
        g.drawString(s, x, y);
    }

    /* ------------------------------------------------------------ */
    /* Mouse                                                        */
    /* ------------------------------------------------------------ */

    public boolean mouseDown(MouseEvent ev) {
        if (!editable && !selectable) return true;
        if (!isFocusedView()) setFocusedView();
        if (editable) beginEditing();
        int i = indexForX(ev.x);
        if (ev.clickCount() >= 2) {
            select(0, text.length());
        } else if (ev.isShiftKeyDown()) {
            select(anchor, i);
        } else {
            select(i, i);
        }
        dragging = true;
        return true;
    }

    public void mouseDragged(MouseEvent ev) {
        if (!dragging) return;
        select(anchor, indexForX(ev.x));
    }

    public void mouseUp(MouseEvent ev) {
        dragging = false;
    }

    /* ------------------------------------------------------------ */
    /* Keys                                                         */
    /* ------------------------------------------------------------ */

    /** Ctrl or Meta with a character: a command key, not text. */
    static boolean isCommandChord(KeyEvent ev) {
        int m = ev.modifiers;
        if ((m & KeyEvent.META_MASK) != 0) return true;
        return (m & KeyEvent.CTRL_MASK) != 0 && (m & KeyEvent.ALT_MASK) == 0;
    }

    public void keyDown(KeyEvent ev) {
        if (filter == null) {
            handleKey(ev);
            return;
        }
        Vector pending = new Vector();
        boolean accepted = filter.acceptsEvent(this, ev, pending);
        if (accepted) handleKey(ev);
        for (int i = 0; i < pending.size(); i++) {
            Object o = pending.elementAt(i);
            if (o instanceof KeyEvent && !(accepted && o == ev)) handleKey((KeyEvent) o);
        }
    }

    void handleKey(KeyEvent ev) {
        int key = ev.key;
        boolean shift = ev.isShiftKeyDown();
        int len = text.length();
        if (key == KeyEvent.TAB_KEY) {
            boolean back = ev.isBackTabKey();
            if (!endEditing(back ? BACKTAB_KEY : TAB_KEY)) return;
            RootView root = rootView();
            if (root != null && isFocusedView()) {
                if (back) root.selectPreviousSelectableView();
                else root.selectNextSelectableView();
            }
            return;
        }
        if (ev.isReturnKey()) {
            if (!endEditing(RETURN_KEY)) return;
            if (target != null && command != null) target.performCommand(command, this);
            return;
        }
        if (key == KeyEvent.LEFT_ARROW || key == KeyEvent.RIGHT_ARROW
            || key == KeyEvent.HOME || key == KeyEvent.END
            || key == KeyEvent.UP_ARROW || key == KeyEvent.DOWN_ARROW) {
            if (!editable && !selectable) return;
            int to;
            if (key == KeyEvent.LEFT_ARROW) to = Math.max(0, caret - 1);
            else if (key == KeyEvent.RIGHT_ARROW) to = Math.min(len, caret + 1);
            else if (key == KeyEvent.HOME || key == KeyEvent.UP_ARROW) to = 0;
            else to = len;
            select(shift ? anchor : to, to);
            return;
        }
        if (!editable) return;
        Range sel = selectedRange();
        int a = sel.index, b = sel.index + sel.length;
        String insert;
        if (key == KeyEvent.BACKSPACE_KEY) {
            if (a == b) {
                if (a == 0) return;
                a--;
            }
            insert = "";
        } else if (key == KeyEvent.DELETE_KEY) {
            if (a == b) {
                if (b >= len) return;
                b++;
            }
            insert = "";
        } else if (ev.isPrintableKey() && !isCommandChord(ev)) {
            insert = String.valueOf((char) key);
        } else {
            return;
        }
        replaceRangeWithString(new Range(a, b - a), insert);
    }

    /* ------------------------------------------------------------ */
    /* Commands: copy, cut, paste, selectAll                        */
    /* ------------------------------------------------------------ */

    boolean hasSelection() {
        return anchor != caret;
    }

    String selectedString() {
        Range r = selectedRange();
        return text.toString().substring(r.index, r.index + r.length);
    }

    public boolean canPerformCommand(String cmd) {
        boolean secret = drawableCharacter != '\0';
        if ("copy".equals(cmd)) return hasSelection() && !secret;
        if ("cut".equals(cmd)) return editable && hasSelection() && !secret;
        if ("paste".equals(cmd)) return editable;
        if ("selectAll".equals(cmd)) return selectable || editable;
        return false;
    }

    public void performCommand(String cmd, Object arg) {
        if ("copy".equals(cmd)) {
            if (canPerformCommand("copy")) Application.setClipboardText(selectedString());
        } else if ("cut".equals(cmd)) {
            if (canPerformCommand("cut")) {
                Application.setClipboardText(selectedString());
                replaceRangeWithString(selectedRange(), "");
            }
        } else if ("paste".equals(cmd)) {
            String s = Application.clipboardText();
            if (editable && s != null && s.length() > 0) {
                // One line only.
                s = s.replace('\r', ' ').replace('\n', ' ');
                replaceRangeWithString(selectedRange(), s);
            }
        } else if ("selectAll".equals(cmd)) {
            if (selectable || editable) selectText();
        }
    }
}
