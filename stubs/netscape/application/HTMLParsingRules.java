// Stand-in for the Netscape IFC library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Hashtable;

/**
 * Rules for TextView.importHTMLInRange: which TextViewHTMLContainer
 * subclass renders a custom marker such as &lt;reply ...&gt;.
 */
public class HTMLParsingRules {
    private Hashtable classNames = new Hashtable();

    public HTMLParsingRules() {
    }

    /** Markers are matched without regard to case. */
    public void setClassNameForMarker(String className, String marker) {
        classNames.put(marker.toUpperCase(), className);
    }

    public String classNameForMarker(String marker) {
        return (String) classNames.get(marker.toUpperCase());
    }
}
