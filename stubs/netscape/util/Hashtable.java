// Stand-in for the Netscape IFC netscape.util library: a small working replacement written from this project's callers.
package netscape.util;

/** A key/value table, backed by java.util.Hashtable. */
public class Hashtable implements Cloneable {
    private java.util.Hashtable h;

    public Hashtable() { h = new java.util.Hashtable(); }
    public Hashtable(int capacity) { h = new java.util.Hashtable(Math.max(capacity, 1)); }

    public synchronized Object get(Object key) { return key == null ? null : h.get(key); }
    public synchronized Object put(Object key, Object value) {
        if (value == null) return h.remove(key);
        return h.put(key, value);
    }
    public synchronized Object remove(Object key) { return h.remove(key); }
    public synchronized boolean containsKey(Object key) { return h.containsKey(key); }
    public synchronized boolean contains(Object value) { return h.contains(value); }
    public synchronized int count() { return h.size(); }
    public synchronized int size() { return h.size(); }
    public synchronized boolean isEmpty() { return h.isEmpty(); }
    public synchronized void clear() { h.clear(); }

    public synchronized Enumeration keys() { return wrap(new java.util.Vector(h.keySet())); }
    public synchronized Enumeration elements() { return wrap(new java.util.Vector(h.values())); }

    private static Enumeration wrap(final java.util.Vector snapshot) {
        return new Enumeration() {
            int i = 0;
            public boolean hasMoreElements() { return i < snapshot.size(); }
            public Object nextElement() { return snapshot.elementAt(i++); }
        };
    }

    public synchronized Object clone() {
        Hashtable c = new Hashtable();
        c.h = (java.util.Hashtable) h.clone();
        return c;
    }

    public synchronized String toString() { return h.toString(); }
}
