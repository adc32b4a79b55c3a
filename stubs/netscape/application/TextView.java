// Stand-in for the Netscape IFC library: a small working replacement written from this project's callers.
package netscape.application;

import java.io.InputStream;
import java.net.URL;

import netscape.util.Enumeration;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * A multi-line, wrapping text view with attribute runs. Each character may
 * carry its own attribute Hashtable (FontKey, TextColorKey,
 * ParagraphFormatKey, LinkKey); anything it lacks comes from the default
 * attributes. A paragraph (text up to a '\n') is laid out with the
 * TextParagraphFormat of its first character. Inside a ScrollView the view
 * follows the scroll view's width and grows to the height of its text.
 */
public class TextView extends View implements ExtendedTarget {
    public static final String FontKey = "FontKey";
    public static final String TextColorKey = "TextColorKey";
    public static final String ParagraphFormatKey = "ParagraphFormatKey";
    public static final String LinkKey = "LinkKey";

    static final Color LINK_COLOR = Color.blue;

    /* The text and, per character, its own attributes (a Hashtable or null). */
    StringBuffer text = new StringBuffer();
    java.util.ArrayList runs = new java.util.ArrayList();
    Hashtable defaultAttributes;

    Color backgroundColor = Color.white;
    Color selectionColor = Color.lightGray;
    boolean editable = true;
    boolean selectable = true;
    TextViewOwner owner;
    TextFilter filter;
    HTMLParsingRules htmlRules;

    /* Selection: anchor and the moving end; equal for an insertion point. */
    int anchor;
    int caret;
    boolean focused;
    boolean editing;
    boolean dragging;

    /* Layout cache. */
    java.util.ArrayList lines = new java.util.ArrayList();
    boolean layoutValid;
    int layoutWidth = -1;
    int contentHeight;
    java.util.Hashtable metricsCache = new java.util.Hashtable();

    /** One laid-out line: chars [start, end) are drawn, next is where the following line starts. */
    static class Line {
        int start, end, next;
        int x, y, height, ascent;
    }

    public TextView() {
        this(0, 0, 0, 0);
    }

    public TextView(int x, int y, int width, int height) {
        super(x, y, width, height);
        defaultAttributes = new Hashtable();
        defaultAttributes.put(FontKey, Font.defaultFont());
        defaultAttributes.put(TextColorKey, Color.black);
        defaultAttributes.put(ParagraphFormatKey, new TextParagraphFormat());
    }

    /* ------------------------------------------------------------ */
    /* Properties                                                   */
    /* ------------------------------------------------------------ */

    public void setOwner(TextViewOwner owner) { this.owner = owner; }
    public TextViewOwner owner() { return owner; }
    public void setFilter(TextFilter filter) { this.filter = filter; }
    public TextFilter filter() { return filter; }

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

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
        setDirty(true);
    }
    public Color backgroundColor() { return backgroundColor; }

    /** Opaque while it has a background colour. */
    public boolean isTransparent() { return backgroundColor == null; }

    /** Only an editable text view takes part in Tab navigation. */
    public boolean canBecomeSelectedView() { return editable; }

    public void setSelectionColor(Color color) {
        selectionColor = color;
        setDirty(true);
    }
    public Color selectionColor() { return selectionColor; }

    /** The live default attributes; callers clone them before changing them. */
    public Hashtable defaultAttributes() { return defaultAttributes; }

    public void setDefaultAttributes(Hashtable attributes) {
        Hashtable h = (attributes == null) ? new Hashtable() : attributes;
        if (h.get(FontKey) == null) h.put(FontKey, Font.defaultFont());
        if (h.get(TextColorKey) == null) h.put(TextColorKey, Color.black);
        if (h.get(ParagraphFormatKey) == null) h.put(ParagraphFormatKey, new TextParagraphFormat());
        synchronized (this) {
            defaultAttributes = h;
            layoutValid = false;
        }
        textLaidOutAgain();
    }

    /** Sets the font of all text that has no font of its own. */
    public void setFont(Font font) {
        Hashtable h = (Hashtable) defaultAttributes.clone();
        h.put(FontKey, font == null ? Font.defaultFont() : font);
        setDefaultAttributes(h);
    }
    public Font font() { return (Font) defaultAttributes.get(FontKey); }

    public void setTextColor(Color color) {
        Hashtable h = (Hashtable) defaultAttributes.clone();
        h.put(TextColorKey, color == null ? Color.black : color);
        setDefaultAttributes(h);
    }
    public Color textColor() { return (Color) defaultAttributes.get(TextColorKey); }

    public HTMLParsingRules htmlParsingRules() {
        if (htmlRules == null) htmlRules = new HTMLParsingRules();
        return htmlRules;
    }
    public void setHTMLParsingRules(HTMLParsingRules rules) { htmlRules = rules; }

    /* ------------------------------------------------------------ */
    /* Text                                                         */
    /* ------------------------------------------------------------ */

    public synchronized String string() { return text.toString(); }
    public synchronized int length() { return text.length(); }

    public synchronized String stringForRange(Range r) {
        int a = clamp(r.index), b = clamp(r.index + r.length);
        return text.substring(a, Math.max(a, b));
    }

    public void setString(String s) {
        replaceChars(0, length(), s == null ? "" : s, null);
        select(0, 0);
    }

    /** Appends plain text and returns its range. */
    public Range appendString(String s) {
        if (s == null) s = "";
        int start = length();
        replaceChars(start, start, s, null);
        return new Range(start, s.length());
    }

    public void replaceRangeWithString(Range r, String s) {
        if (s == null) s = "";
        int a = clamp(r.index);
        int b = clamp(r.index + r.length);
        replaceChars(a, Math.max(a, b), s, null);
        select(a + s.length(), a + s.length());
    }

    /** All attributes in effect at index: the character's own over the defaults. */
    public synchronized Hashtable attributesAtIndex(int index) {
        if (text.length() == 0) return (Hashtable) defaultAttributes.clone();
        return overlay(defaultAttributes, ownAt(Math.max(0, Math.min(index, text.length() - 1))));
    }

    /** A copy of base with the entries of over (if any) put over it. */
    static Hashtable overlay(Hashtable base, Hashtable over) {
        Hashtable h = (Hashtable) base.clone();
        if (over != null) {
            Enumeration e = over.keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                h.put(k, over.get(k));
            }
        }
        return h;
    }

    public void addAttributeForRange(String key, Object value, Range r) {
        if (r == null) return;
        int a, b;
        synchronized (this) {
            a = clamp(r.index);
            b = clamp(r.index + r.length);
        }
        if (b <= a) return;
        Range changed = new Range(a, b - a);
        if (owner != null) owner.attributesWillChange(this, changed);
        synchronized (this) {
            // Characters that shared a table share the new one too, so runs stay runs.
            java.util.IdentityHashMap done = new java.util.IdentityHashMap();
            Hashtable forNull = null;
            for (int i = a; i < b; i++) {
                Hashtable own = ownAt(i);
                Hashtable n;
                if (own == null) {
                    if (forNull == null) {
                        forNull = new Hashtable();
                        forNull.put(key, value);
                    }
                    n = forNull;
                } else {
                    n = (Hashtable) done.get(own);
                    if (n == null) {
                        n = (Hashtable) own.clone();
                        n.put(key, value);
                        done.put(own, n);
                    }
                }
                runs.set(i, n);
            }
            layoutValid = false;
        }
        textLaidOutAgain();
        if (owner != null) owner.attributesDidChange(this, changed);
    }

    public void addAttributesForRange(Hashtable attributes, Range r) {
        Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            Object k = e.nextElement();
            addAttributeForRange((String) k, attributes.get(k), r);
        }
    }

    Hashtable ownAt(int i) {
        return (Hashtable) runs.get(i);
    }

    int clamp(int i) {
        return Math.max(0, Math.min(i, text.length()));
    }

    /**
     * Replaces chars [a, b) with s, every new char taking the attribute table
     * own (null: the defaults only). Tells the owner and lays out again.
     */
    void replaceChars(int a, int b, String s, Hashtable own) {
        replaceWithRuns(a, b, s, java.util.Collections.nCopies(s.length(), own));
    }

    /**
     * Replaces chars [a, b) with s, whose chars take the attribute tables
     * newRuns, one each. Tells the owner and lays out again.
     */
    void replaceWithRuns(int a, int b, String s, java.util.List newRuns) {
        Range before = new Range(a, b - a);
        if (owner != null) owner.textWillChange(this, before);
        synchronized (this) {
            a = clamp(a);
            b = Math.max(a, clamp(b));
            text.replace(a, b, s);
            runs.subList(a, b).clear();
            runs.addAll(a, newRuns);
            int delta = s.length() - (b - a);
            anchor = moveIndex(anchor, a, b, delta);
            caret = moveIndex(caret, a, b, delta);
            layoutValid = false;
        }
        textLaidOutAgain();
        if (owner != null) owner.textDidChange(this, new Range(a, s.length()));
    }

    static int moveIndex(int i, int a, int b, int delta) {
        if (i >= b) return i + delta;
        if (i > a) return a;
        return i;
    }

    /* ------------------------------------------------------------ */
    /* Selection                                                    */
    /* ------------------------------------------------------------ */

    public synchronized Range selectedRange() {
        int a = Math.min(anchor, caret), b = Math.max(anchor, caret);
        return new Range(a, b - a);
    }

    public void selectRange(Range r) {
        if (r == null) return;
        select(r.index, r.index + r.length);
    }

    public void selectAll() {
        select(0, length());
    }

    public boolean hasSelection() {
        return selectedRange().length > 0;
    }

    void select(int a, int b) {
        synchronized (this) {
            anchor = clamp(a);
            caret = clamp(b);
        }
        setDirty(true);
        if (owner != null) owner.selectionDidChange(this);
    }

    /* ------------------------------------------------------------ */
    /* Layout                                                       */
    /* ------------------------------------------------------------ */

    FontMetrics metricsFor(Font f) {
        FontMetrics fm = (FontMetrics) metricsCache.get(f);
        if (fm == null) {
            fm = f.fontMetrics();
            metricsCache.put(f, fm);
        }
        return fm;
    }

    Font fontAt(int i) {
        Hashtable own = (i < runs.size()) ? ownAt(i) : null;
        Font f = (own == null) ? null : (Font) own.get(FontKey);
        if (f == null) f = (Font) defaultAttributes.get(FontKey);
        return f == null ? Font.defaultFont() : f;
    }

    Object attributeAt(int i, String key) {
        Hashtable own = (i < runs.size()) ? ownAt(i) : null;
        Object o = (own == null) ? null : own.get(key);
        return o == null ? defaultAttributes.get(key) : o;
    }

    TextParagraphFormat formatAt(int i) {
        Object o = attributeAt(i, ParagraphFormatKey);
        return (o instanceof TextParagraphFormat) ? (TextParagraphFormat) o : new TextParagraphFormat();
    }

    int charWidth(int i) {
        char c = text.charAt(i);
        FontMetrics fm = metricsFor(fontAt(i));
        if (c == '\t') return 4 * fm.charWidth(' ');
        if (c == '\n') return 0;
        return fm.charWidth(c);
    }

    /** Lays the text out in lines for the current width (call with the lock held). */
    void ensureLayout() {
        ensureLayoutFor(width());
    }

    /** Lays the text out in lines w pixels wide, unless it already is. */
    void ensureLayoutFor(int w) {
        if (layoutValid && w == layoutWidth) return;
        layoutWidth = w;
        lines.clear();
        int len = text.length();
        int y = 0;
        int p = 0;
        while (true) {
            int pEnd = p;
            while (pEnd < len && text.charAt(pEnd) != '\n') pEnd++;
            TextParagraphFormat fmt = formatAt(p);
            boolean first = true;
            int i = p;
            do {
                Line line = new Line();
                line.start = i;
                line.x = fmt.leftMargin + (first ? fmt.leftIndent : 0);
                int avail = w - line.x - fmt.rightMargin;
                int lineW = 0, lastSpace = -1, j = i;
                while (j < pEnd) {
                    int cw = charWidth(j);
                    if (j > i && lineW + cw > avail && w > 0) break;
                    lineW += cw;
                    char c = text.charAt(j);
                    if (c == ' ' || c == '\t') lastSpace = j;
                    j++;
                }
                if (j < pEnd) {
                    // Wrap after the last blank, or mid-word when there is none.
                    if (lastSpace >= i) j = lastSpace + 1;
                    line.end = j;
                    line.next = j;
                } else {
                    line.end = pEnd;
                    line.next = (pEnd < len) ? pEnd + 1 : pEnd;
                }
                int asc = 0, h = 0;
                // Tallest font on the line (an empty line: the font at its start).
                int last = Math.max(line.start + 1, Math.min(line.next, len));
                for (int k = line.start; k < last; k++) {
                    FontMetrics fm = metricsFor(fontAt(k));
                    asc = Math.max(asc, fm.ascent());
                    h = Math.max(h, fm.height());
                }
                line.ascent = asc;
                line.height = h;
                line.y = y;
                y += h;
                lines.add(line);
                first = false;
                i = line.next;
            } while (i < pEnd);
            if (pEnd >= len) break;
            p = pEnd + 1;
        }
        contentHeight = y;
        layoutValid = true;
    }

    Line lineAt(int n) {
        return (Line) lines.get(n);
    }

    /** The line that shows index (the one it starts, when it is a wrap point). */
    int lineForIndex(int index) {
        int n = lines.size();
        for (int k = 0; k < n; k++) {
            Line l = lineAt(k);
            if (index < l.next || k == n - 1) return k;
        }
        return n - 1;
    }

    int xForIndex(Line l, int index) {
        int x = l.x;
        for (int i = l.start; i < index && i < l.end; i++) x += charWidth(i);
        return x;
    }

    int lineForY(int y) {
        int n = lines.size();
        for (int k = 0; k < n; k++) {
            Line l = lineAt(k);
            if (y < l.y + l.height) return k;
        }
        return n - 1;
    }

    /** Nearest insertion index to a point, for the caret and selection. */
    synchronized int caretIndexForPoint(int x, int y) {
        ensureLayout();
        if (y < 0) return 0;
        Line l = lineAt(lineForY(y));
        if (y >= contentHeight) return text.length();
        int cx = l.x;
        for (int i = l.start; i < l.end; i++) {
            int cw = charWidth(i);
            if (x < cx + cw / 2) return i;
            cx += cw;
        }
        // Past the end of a wrapped line: before its trailing blank, not on the next line.
        if (l.end == l.next && l.end < text.length() && l.end > l.start) return l.end - 1;
        return l.end;
    }

    /**
     * The index of the character under (x, y), the line's end when x is past
     * the text of its line, or -1 when the point is outside the text.
     */
    public synchronized int indexForPoint(int x, int y) {
        ensureLayout();
        if (y < 0 || y >= contentHeight || x < 0 || text.length() == 0) return -1;
        Line l = lineAt(lineForY(y));
        int cx = l.x;
        if (x < cx) return l.start;
        for (int i = l.start; i < l.end; i++) {
            cx += charWidth(i);
            if (x < cx) return i;
        }
        return l.end;
    }

    /** The box of the characters in r, in this view's coordinates. */
    synchronized Rect rectForRange(Range r) {
        ensureLayout();
        int a = clamp(r.index), b = clamp(r.index + r.length);
        Line la = lineAt(lineForIndex(a));
        Line lb = lineAt(lineForIndex(b));
        int x = xForIndex(la, a);
        if (la == lb) return new Rect(x, la.y, Math.max(1, xForIndex(lb, b) - x), la.height);
        return new Rect(0, la.y, width(), lb.y + lb.height - la.y);
    }

    /** Height of the laid-out text. */
    public synchronized int contentHeight() {
        ensureLayout();
        return contentHeight;
    }

    /** Keeps the view as wide as the text width allows and as tall as its text. */
    public Size minSize() {
        return new Size(width(), contentHeight());
    }

    /**
     * After the text or its attributes changed: in a ScrollView, follow the
     * scroll view's width and grow or shrink to the text's height (never
     * below the visible height); then redraw.
     */
    void textLaidOutAgain() {
        fitToScrollView();
        setDirty(true);
    }

    void fitToScrollView() {
        View sup = superview();
        if (!(sup instanceof ScrollView)) return;
        int w = sup.width();
        if (w <= 0) w = width();
        int h;
        synchronized (this) {
            // Lay out at the width the view is about to get.
            ensureLayoutFor(w);
            h = contentHeight;
        }
        h = Math.max(h, sup.height());
        if (w != width() || h != height()) sizeTo(w, h);
    }

    /** Put in a ScrollView (as its content): take its width now and whenever it is resized. */
    protected void ancestorWasAddedToViewHierarchy(View view) {
        super.ancestorWasAddedToViewHierarchy(view);
        if (superview() instanceof ScrollView) {
            setHorizResizeInstruction(WIDTH_CAN_CHANGE);
            fitToScrollView();
        }
    }

    /** A new width wraps the text again, which may change the height it needs. */
    public void didSizeBy(int dx, int dy) {
        super.didSizeBy(dx, dy);
        if (dx != 0) fitToScrollView();
    }

    /**
     * Scrolls the enclosing ScrollView, if any, so the range's box shows.
     */
    public void scrollRangeToVisible(Range r) {
        if (r == null) return;
        fitToScrollView();
        Rect rect = rectForRange(r);
        // Show the end of a range that is taller than the view.
        scrollRectToVisible(rect);
    }

    /* ------------------------------------------------------------ */
    /* Drawing                                                      */
    /* ------------------------------------------------------------ */

    public void drawView(Graphics g) {
        View sup = superview();
        if (sup instanceof ScrollView && sup.width() > 0
            && (sup.width() != width() || sup.height() > height())) {
            // The scroll view was resized: follow it (drawn again right after).
            fitToScrollView();
        }
        synchronized (this) {
            drawText(g);
        }
    }

    void drawText(Graphics g) {
        ensureLayout();
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width(), height());
        }
        Rect clip = g.clipRect();
        int s0 = Math.min(anchor, caret), s1 = Math.max(anchor, caret);
        int n = lines.size();
        for (int k = 0; k < n; k++) {
            Line l = lineAt(k);
            if (l.y + l.height < clip.y || l.y > clip.y + clip.height) continue;
            if (s1 > s0 && s0 < l.next && s1 > l.start && selectionColor != null) {
                int a = Math.max(s0, l.start), b = Math.min(s1, l.next);
                int xa = xForIndex(l, a);
                int xb = (b > l.end) ? width() : xForIndex(l, b);
                g.setColor(selectionColor);
                g.fillRect(xa, l.y, Math.max(1, xb - xa), l.height);
            }
            drawLine(g, l);
        }
        if (focused && editable && s0 == s1) {
            Line l = lineAt(lineForIndex(caret));
            int x = xForIndex(l, caret);
            g.setColor(textColor() == null ? Color.black : textColor());
            g.drawLine(x, l.y + 1, x, l.y + l.height - 2);
        }
    }

    /** Draws the runs of one line: chars sharing an attribute table go out together. */
    void drawLine(Graphics g, Line l) {
        int x = l.x;
        int base = l.y + l.ascent;
        int i = l.start;
        int end = l.end;
        while (end > i && text.charAt(end - 1) == ' ') end--;
        while (i < end) {
            char c = text.charAt(i);
            if (c == '\t' || c == '\n') {
                x += charWidth(i);
                i++;
                continue;
            }
            Hashtable own = ownAt(i);
            int j = i + 1;
            int w = charWidth(i);
            while (j < end && ownAt(j) == own && text.charAt(j) != '\t') {
                w += charWidth(j);
                j++;
            }
            Font f = fontAt(i);
            Object link = attributeAt(i, LinkKey);
            Color color = (Color) (own != null ? own.get(TextColorKey) : null);
            if (color == null) color = (link != null) ? LINK_COLOR : textColor();
            g.setFont(f);
            g.setColor(color == null ? Color.black : color);
            g.drawString(text.substring(i, j), x, base);
            if (link != null) g.drawLine(x, base + 1, x + w - 1, base + 1);
            x += w;
            i = j;
        }
    }

    /* ------------------------------------------------------------ */
    /* Mouse                                                        */
    /* ------------------------------------------------------------ */

    public boolean mouseDown(MouseEvent ev) {
        int index = indexForPoint(ev.x, ev.y);
        if (index >= 0 && index < length()) {
            Object link = attributeAt(index, LinkKey);
            if (link != null) {
                Range r = linkRangeAt(index, link);
                if (owner != null) owner.linkWasSelected(this, r, link.toString());
                return true;
            }
        }
        if (!selectable && !editable) return false;
        if (!focused) setFocusedView();
        int i = caretIndexForPoint(ev.x, ev.y);
        if (ev.clickCount() == 2) {
            Range w = wordRangeAt(i);
            select(w.index, w.index + w.length);
        } else if (ev.clickCount() >= 3) {
            Range p = paragraphRangeAt(i);
            select(p.index, p.index + p.length);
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
        int i = caretIndexForPoint(ev.x, ev.y);
        synchronized (this) {
            caret = i;
        }
        scrollRectToVisible(new Rect(ev.x, ev.y, 1, 1));
        setDirty(true);
    }

    public void mouseUp(MouseEvent ev) {
        if (!dragging) return;
        dragging = false;
        if (owner != null) owner.selectionDidChange(this);
    }

    synchronized Range linkRangeAt(int index, Object link) {
        int a = index, b = index + 1;
        while (a > 0 && link.equals(attributeAt(a - 1, LinkKey))) a--;
        while (b < text.length() && link.equals(attributeAt(b, LinkKey))) b++;
        return new Range(a, b - a);
    }

    synchronized Range wordRangeAt(int i) {
        int a = i, b = i;
        while (a > 0 && Character.isLetterOrDigit(text.charAt(a - 1))) a--;
        while (b < text.length() && Character.isLetterOrDigit(text.charAt(b))) b++;
        return new Range(a, b - a);
    }

    synchronized Range paragraphRangeAt(int i) {
        int a = i, b = i;
        while (a > 0 && text.charAt(a - 1) != '\n') a--;
        while (b < text.length() && text.charAt(b) != '\n') b++;
        return new Range(a, b - a);
    }

    /* ------------------------------------------------------------ */
    /* Focus and keys                                               */
    /* ------------------------------------------------------------ */

    public void startFocus() {
        super.startFocus();
        focused = true;
        setDirty(true);
    }

    public void stopFocus() {
        super.stopFocus();
        focused = false;
        endEditing();
        setDirty(true);
    }

    void beginEditing() {
        if (editing) return;
        editing = true;
        if (owner != null) owner.textEditingDidBegin(this);
    }

    void endEditing() {
        if (!editing) return;
        editing = false;
        if (owner != null) owner.textEditingDidEnd(this);
    }

    /**
     * Hook: filters the key events about to be handled. The default runs
     * each through the filter (see TextFilter) and returns the events to
     * handle; null means handle the vector as it is.
     */
    public Object filterEvents(Vector events) {
        if (filter == null) return events;
        Vector result = new Vector();
        for (int i = 0; i < events.size(); i++) {
            KeyEvent ev = (KeyEvent) events.elementAt(i);
            Vector pending = new Vector();
            if (filter.acceptsEvent(this, ev, pending)) result.addElement(ev);
            for (int k = 0; k < pending.size(); k++) {
                Object p = pending.elementAt(k);
                if (!result.contains(p)) result.addElement(p);
            }
        }
        return result;
    }

    public void keyDown(KeyEvent ev) {
        Vector events = new Vector();
        events.addElement(ev);
        Object filtered = filterEvents(events);
        if (filtered instanceof Vector) events = (Vector) filtered;
        for (int i = 0; i < events.size(); i++) {
            Object o = events.elementAt(i);
            if (o instanceof KeyEvent) handleKey((KeyEvent) o);
        }
    }

    /** Does what one key asks: move the caret, edit the text. */
    void handleKey(KeyEvent ev) {
        int key = ev.key;
        boolean shift = ev.isShiftKeyDown();
        Range sel = selectedRange();
        int len = length();
        if (key == KeyEvent.LEFT_ARROW || key == KeyEvent.RIGHT_ARROW
            || key == KeyEvent.UP_ARROW || key == KeyEvent.DOWN_ARROW
            || key == KeyEvent.HOME || key == KeyEvent.END) {
            if (!selectable && !editable) return;
            int to = caretTarget(key, sel);
            select(shift ? anchor : to, to);
            scrollRangeToVisible(new Range(to, 0));
            return;
        }
        if (!editable) {
            // A read-only view passes Tab on to the next view.
            RootView root = rootView();
            if (key == KeyEvent.TAB_KEY && root != null && isFocusedView()) {
                if (ev.isBackTabKey()) root.selectPreviousSelectableView();
                else root.selectNextSelectableView();
            }
            return;
        }
        String insert = null;
        int a = sel.index, b = sel.index + sel.length;
        if (ev.isReturnKey()) {
            insert = "\n";
        } else if (key == KeyEvent.BACKSPACE_KEY) {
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
        } else if (key == KeyEvent.TAB_KEY) {
            insert = "\t";
        } else if (ev.isPrintableKey() && !TextField.isCommandChord(ev)) {
            insert = String.valueOf((char) key);
        }
        if (insert == null) return;
        beginEditing();
        replaceChars(a, b, insert, null);
        select(a + insert.length(), a + insert.length());
        scrollRangeToVisible(new Range(a + insert.length(), 0));
    }

    synchronized int caretTarget(int key, Range sel) {
        ensureLayout();
        int len = text.length();
        switch (key) {
            case KeyEvent.LEFT_ARROW:
                return Math.max(0, caret - 1);
            case KeyEvent.RIGHT_ARROW:
                return Math.min(len, caret + 1);
            case KeyEvent.HOME:
                return lineAt(lineForIndex(caret)).start;
            case KeyEvent.END:
                return lineAt(lineForIndex(caret)).end;
            default: {
                int k = lineForIndex(caret);
                Line l = lineAt(k);
                int x = xForIndex(l, caret);
                int nk = (key == KeyEvent.UP_ARROW) ? k - 1 : k + 1;
                if (nk < 0) return 0;
                if (nk >= lines.size()) return len;
                Line t = lineAt(nk);
                int cx = t.x;
                for (int i = t.start; i < t.end; i++) {
                    int cw = charWidth(i);
                    if (x < cx + cw / 2) return i;
                    cx += cw;
                }
                return t.end;
            }
        }
    }

    /* ------------------------------------------------------------ */
    /* Commands: copy, cut, paste, selectAll                        */
    /* ------------------------------------------------------------ */

    public boolean canPerformCommand(String command) {
        if ("copy".equals(command)) return hasSelection();
        if ("cut".equals(command)) return editable && hasSelection();
        if ("paste".equals(command)) return editable && Application.clipboardText() != null;
        if ("selectAll".equals(command)) return selectable || editable;
        return false;
    }

    public void performCommand(String command, Object arg) {
        if ("copy".equals(command)) {
            if (hasSelection()) Application.setClipboardText(stringForRange(selectedRange()));
        } else if ("cut".equals(command)) {
            if (editable && hasSelection()) {
                Range r = selectedRange();
                Application.setClipboardText(stringForRange(r));
                beginEditing();
                replaceRangeWithString(r, "");
            }
        } else if ("paste".equals(command)) {
            String s = Application.clipboardText();
            if (editable && s != null) {
                beginEditing();
                replaceRangeWithString(selectedRange(), s);
                scrollRangeToVisible(selectedRange());
            }
        } else if ("selectAll".equals(command)) {
            selectAll();
        }
    }

    /* ------------------------------------------------------------ */
    /* HTML                                                         */
    /* ------------------------------------------------------------ */

    /**
     * Reads HTML from in and puts the text it describes in place of range r.
     * Understands &lt;br&gt;, &lt;p&gt;, &lt;a href&gt; (the "LinkKey"
     * attribute), &lt;b&gt;, &lt;i&gt;, the usual entities and the custom
     * markers of htmlParsingRules().
     */
    public void importHTMLInRange(InputStream in, Range r, URL base) throws java.io.IOException {
        // The base URL is never read in this stub, so an HREF value reaches LinkKey exactly as
        // written, unlike IFC, which resolves relative references against that URL.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
        String html = new String(bytes.toByteArray(), "ISO-8859-1");

        int a, b;
        char before;
        synchronized (this) {
            a = clamp(r.index);
            b = Math.max(a, clamp(r.index + r.length));
            before = (a > 0) ? text.charAt(a - 1) : '\0';
        }
        HTMLReader reader = new HTMLReader(this, html, before);
        reader.parse();

        replaceWithRuns(a, b, reader.out.toString(), reader.outRuns);
    }

    /** Turns the HTML subset into text and per-char attribute tables. */
    static class HTMLReader {
        TextView view;
        String html;
        int pos;
        StringBuffer out = new StringBuffer();
        java.util.ArrayList outRuns = new java.util.ArrayList();
        char before;
        /* Stack of frames: tag name and the attribute table in effect inside it. */
        java.util.ArrayList stack = new java.util.ArrayList();
        Hashtable current;
        boolean skipping;

        static class Frame {
            String tag;
            Hashtable saved;
            TextViewHTMLContainer container;
        }

        HTMLReader(TextView view, String html, char before) {
            this.view = view;
            this.html = html;
            this.before = before;
        }

        char lastChar() {
            return (out.length() > 0) ? out.charAt(out.length() - 1) : before;
        }

        void emit(String s, Hashtable own) {
            out.append(s);
            for (int i = 0; i < s.length(); i++) outRuns.add(own);
        }

        void emitText(String s) {
            if (skipping) return;
            emit(s, current);
        }

        void parse() {
            int len = html.length();
            StringBuffer pendingText = new StringBuffer();
            while (pos < len) {
                char c = html.charAt(pos);
                if (c == '<' && pos + 1 < len && isTagStart(html.charAt(pos + 1))) {
                    flush(pendingText);
                    tag();
                } else if (c == '&') {
                    pendingText.append(entity());
                } else {
                    if (c == '\r' || c == '\n' || c == '\t') c = ' ';
                    // Blanks collapse to one, and none starts a line.
                    if (c == ' ') {
                        int pl = pendingText.length();
                        char prev = (pl > 0) ? pendingText.charAt(pl - 1) : lastChar();
                        if (prev == ' ' || prev == '\n' || prev == '\0') {
                            pos++;
                            continue;
                        }
                    }
                    pendingText.append(c);
                    pos++;
                }
            }
            flush(pendingText);
            // Close what the text left open.
            for (int k = stack.size() - 1; k >= 0; k--) closeFrame((Frame) stack.get(k));
            stack.clear();
        }

        static boolean isTagStart(char c) {
            return Character.isLetter(c) || c == '/' || c == '!';
        }

        void flush(StringBuffer pending) {
            if (pending.length() > 0) {
                emitText(pending.toString());
                pending.setLength(0);
            }
        }

        /** Reads an entity at pos: &#NNN; &#xHH; or a named one; a stray '&' stays. */
        String entity() {
            int semi = html.indexOf(';', pos);
            if (semi < 0 || semi - pos > 10) {
                pos++;
                return "&";
            }
            String name = html.substring(pos + 1, semi);
            String value = null;
            try {
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    value = String.valueOf((char) Integer.parseInt(name.substring(2), 16));
                } else if (name.startsWith("#")) {
                    value = String.valueOf((char) Integer.parseInt(name.substring(1)));
                }
            } catch (NumberFormatException e) {
                value = null;
            }
            if (value == null) {
                String l = name.toLowerCase();
                if (l.equals("amp")) value = "&";
                else if (l.equals("lt")) value = "<";
                else if (l.equals("gt")) value = ">";
                else if (l.equals("quot")) value = "\"";
                else if (l.equals("apos")) value = "'";
                else if (l.equals("nbsp")) value = "\u00a0";
                else if (l.equals("copy")) value = "\u00a9";
            }
            if (value == null) {
                pos++;
                return "&";
            }
            pos = semi + 1;
            return value;
        }

        /** Reads a tag at pos and acts on it. */
        void tag() {
            int len = html.length();
            if (html.startsWith("<!--", pos)) {
                int e = html.indexOf("-->", pos + 4);
                pos = (e < 0) ? len : e + 3;
                return;
            }
            int end = pos + 1;
            char quote = 0;
            while (end < len) {
                char c = html.charAt(end);
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '>') {
                    break;
                }
                end++;
            }
            String body = html.substring(pos + 1, Math.min(end, len));
            pos = Math.min(end + 1, len);
            boolean closing = body.startsWith("/");
            if (closing) body = body.substring(1);
            int i = 0;
            while (i < body.length() && !Character.isWhitespace(body.charAt(i)) && body.charAt(i) != '/')
                i++;
            String name = body.substring(0, i).toUpperCase();
            Hashtable attrs = parseAttributes(body.substring(i));
            if (name.length() == 0 || name.startsWith("!")) return;
            if (closing) close(name);
            else open(name, attrs);
        }

        /** NAME=value, NAME="value" or a bare NAME; names upper-case, values as written. */
        static Hashtable parseAttributes(String s) {
            Hashtable h = new Hashtable();
            int len = s.length(), i = 0;
            while (i < len) {
                while (i < len && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/')) i++;
                int ns = i;
                while (i < len && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '=') i++;
                if (i == ns) break;
                String name = s.substring(ns, i).toUpperCase();
                while (i < len && Character.isWhitespace(s.charAt(i))) i++;
                String value = "";
                if (i < len && s.charAt(i) == '=') {
                    i++;
                    while (i < len && Character.isWhitespace(s.charAt(i))) i++;
                    if (i < len && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                        char q = s.charAt(i);
                        int e = s.indexOf(q, i + 1);
                        if (e < 0) e = len;
                        value = s.substring(i + 1, e);
                        i = Math.min(len, e + 1);
                    } else {
                        int vs = i;
                        while (i < len && !Character.isWhitespace(s.charAt(i))) i++;
                        value = s.substring(vs, i);
                    }
                }
                h.put(name, value);
            }
            return h;
        }

        /** Attribute table for text inside: current plus key=value. */
        Hashtable with(String key, Object value) {
            Hashtable h = (current == null) ? new Hashtable() : (Hashtable) current.clone();
            h.put(key, value);
            return h;
        }

        /** All attributes in effect now: the view's defaults under the current table. */
        Hashtable inherited() {
            return overlay(view.defaultAttributes, current);
        }

        /** Keeps only the entries of h that differ from the view's defaults. */
        Hashtable own(Hashtable h) {
            if (h == null) return current;
            Hashtable r = new Hashtable();
            Enumeration e = h.keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                Object v = h.get(k);
                Object d = view.defaultAttributes.get(k);
                if (d == null || !d.equals(v)) r.put(k, v);
            }
            return r.count() == 0 ? null : r;
        }

        Font currentFont() {
            Font f = (current == null) ? null : (Font) current.get(FontKey);
            if (f == null) f = (Font) view.defaultAttributes.get(FontKey);
            return f == null ? Font.defaultFont() : f;
        }

        void newLine() {
            if (!skipping) emit("\n", current);
        }

        void push(String tag, Hashtable inside, TextViewHTMLContainer c) {
            Frame f = new Frame();
            f.tag = tag;
            f.saved = current;
            f.container = c;
            stack.add(f);
            current = inside;
        }

        void open(String name, Hashtable attrs) {
            String className = view.htmlParsingRules().classNameForMarker(name);
            if (className != null) {
                openContainer(name, className, attrs);
                return;
            }
            if (name.equals("BR")) {
                newLine();
            } else if (name.equals("P") || name.equals("DIV")) {
                char l = lastChar();
                if (l != '\n' && l != '\0') newLine();
            } else if (name.equals("A")) {
                Object href = attrs.get("HREF");
                push(name, href == null ? current : with(LinkKey, href), null);
            } else if (name.equals("B") || name.equals("STRONG")) {
                Font f = currentFont();
                push(name, with(FontKey, new Font(f.family(), f.style() | Font.BOLD, f.size())), null);
            } else if (name.equals("I") || name.equals("EM")) {
                Font f = currentFont();
                push(name, with(FontKey, new Font(f.family(), f.style() | Font.ITALIC, f.size())), null);
            } else if (name.equals("TITLE") || name.equals("HEAD") || name.equals("SCRIPT") || name.equals("STYLE")) {
                push(name, current, null);
                skipping = true;
            }
            // Other tags (HTML, BODY, FONT...) are ignored.
        }

        void openContainer(String name, String className, Hashtable attrs) {
            TextViewHTMLContainer c;
            try {
                c = (TextViewHTMLContainer) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create " + className + " for <" + name + ">: " + e);
            }
            c.setMarker(name);
            c.setAttributes(attrs);
            Hashtable styles = (current == null) ? new Hashtable() : (Hashtable) current.clone();
            String prefix = c.prefix(styles, lastChar());
            Hashtable prefixAttrs = merge(c.attributesForPrefix(styles, inherited(), view));
            if (prefix != null && prefix.length() > 0 && !skipping) emit(prefix, own(prefixAttrs));
            Hashtable inside = own(merge(c.attributesForContents(styles, inherited(), view)));
            push(name, inside, c);
        }

        /** The current attributes with h's entries over them. */
        Hashtable merge(Hashtable h) {
            return overlay(inherited(), h);
        }

        void close(String name) {
            for (int k = stack.size() - 1; k >= 0; k--) {
                Frame f = (Frame) stack.get(k);
                if (f.tag.equals(name)) {
                    // Close this one and everything opened inside it.
                    for (int j = stack.size() - 1; j >= k; j--) {
                        closeFrame((Frame) stack.get(j));
                        stack.remove(j);
                    }
                    return;
                }
            }
            if (name.equals("P") || name.equals("DIV")) {
                char l = lastChar();
                if (l != '\n' && l != '\0') newLine();
            }
        }

        void closeFrame(Frame f) {
            current = f.saved;
            if (f.tag.equals("TITLE") || f.tag.equals("HEAD") || f.tag.equals("SCRIPT") || f.tag.equals("STYLE")) {
                skipping = false;
                for (int k = 0; k < stack.size(); k++) {
                    String t = ((Frame) stack.get(k)).tag;
                    if (stack.get(k) != f && (t.equals("TITLE") || t.equals("HEAD"))) skipping = true;
                }
            }
            if (f.container != null && !skipping) {
                Hashtable styles = (current == null) ? new Hashtable() : (Hashtable) current.clone();
                String suffix = f.container.suffix(styles, lastChar());
                if (suffix != null && suffix.length() > 0) emit(suffix, current);
            }
        }
    }
}
