// Stand-in for the Netscape IFC library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * Paragraph layout of a TextView run: left and right margins and the extra
 * indent of a paragraph's first line, in pixels.
 */
public class TextParagraphFormat implements Cloneable {
    int leftMargin = 3;
    int rightMargin = 3;
    int leftIndent = 0;
    int justification = 0;

    public TextParagraphFormat() {
    }

    public void setLeftMargin(int margin) { leftMargin = margin; }
    public int leftMargin() { return leftMargin; }
    public void setRightMargin(int margin) { rightMargin = margin; }
    public int rightMargin() { return rightMargin; }
    public void setLeftIndent(int indent) { leftIndent = indent; }
    public int leftIndent() { return leftIndent; }

    public Object clone() {
        TextParagraphFormat f = new TextParagraphFormat();
        f.leftMargin = leftMargin;
        f.rightMargin = rightMargin;
        f.leftIndent = leftIndent;
        f.justification = justification;
        return f;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TextParagraphFormat))
            return false;
        TextParagraphFormat f = (TextParagraphFormat) o;
        return f.leftMargin == leftMargin && f.rightMargin == rightMargin
            && f.leftIndent == leftIndent && f.justification == justification;
    }

    public int hashCode() {
        return leftMargin * 31 * 31 + rightMargin * 31 + leftIndent;
    }

    public String toString() {
        return "TextParagraphFormat(" + leftMargin + ", " + rightMargin + ", " + leftIndent + ")";
    }
}
