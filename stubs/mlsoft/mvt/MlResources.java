// Stand-in for the mlsoft.mvt widget library: a small working replacement written from this project's callers.
package mlsoft.mvt;

import java.util.Vector;

/**
 * An ordered list of name/value resources, applied in order by
 * MlGridView.setValues. Ints and booleans are kept as Integer and Boolean.
 */
public class MlResources {
    private Vector names = new Vector();
    private Vector values = new Vector();

    public MlResources() {
    }

    public void add(String name, int value) {
        add(name, new Integer(value));
    }

    public void add(String name, boolean value) {
        add(name, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void add(String name, Object value) {
        names.addElement(name);
        values.addElement(value);
    }

    public void clear() {
        names.removeAllElements();
        values.removeAllElements();
    }

    public int size() {
        return names.size();
    }

    public String nameAt(int i) {
        return (String) names.elementAt(i);
    }

    public Object valueAt(int i) {
        return values.elementAt(i);
    }
}
