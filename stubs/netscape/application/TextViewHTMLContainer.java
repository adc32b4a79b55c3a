// Stand-in for the Netscape IFC library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Hashtable;

/**
 * Renders one custom HTML marker in a TextView. The parser creates the
 * subclass by name, gives it the marker's attributes and then inserts
 * prefix(), the contents and suffix(), styled by attributesForPrefix()
 * and attributesForContents(). The char passed to prefix is the one before
 * the marker ('\0' at the start of the text); the one passed to suffix is
 * the last char of the contents.
 */
public class TextViewHTMLContainer {
    private Hashtable attributes = new Hashtable();
    private String marker;

    public TextViewHTMLContainer() {
    }

    /** The marker's attributes, upper-case name to value (quotes removed). */
    public Hashtable attributes() {
        return attributes;
    }

    void setAttributes(Hashtable attrs) {
        attributes = (attrs == null) ? new Hashtable() : attrs;
    }

    public String marker() {
        return marker;
    }

    void setMarker(String name) {
        marker = name;
    }

    public String prefix(Hashtable styles, char previousChar) {
        return "";
    }

    public String suffix(Hashtable styles, char lastChar) {
        return "";
    }

    /** Attributes for the prefix text; inherited are those in effect around the marker. */
    public Hashtable attributesForPrefix(Hashtable styles, Hashtable inherited, TextView textView) {
        return inherited;
    }

    public Hashtable attributesForContents(Hashtable styles, Hashtable inherited, TextView textView) {
        return inherited;
    }
}
