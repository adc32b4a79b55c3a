// Stand-in for the Netscape IFC netscape.util library: a small working replacement written from this project's callers.
package netscape.util;

/** A growable array, backed by java.util.Vector. */
public class Vector implements Cloneable {
    private java.util.Vector v;

    public Vector() {
        v = new java.util.Vector();
    }

    public Vector(int capacity) {
        v = new java.util.Vector(Math.max(capacity, 0));
    }

    public synchronized void addElement(Object o) { v.addElement(o); }
    public synchronized void insertElementAt(Object o, int i) { v.insertElementAt(o, i); }
    public synchronized Object elementAt(int i) { return v.elementAt(i); }
    public synchronized Object firstElement() { return v.size() == 0 ? null : v.firstElement(); }
    public synchronized Object lastElement() { return v.size() == 0 ? null : v.lastElement(); }
    public synchronized boolean contains(Object o) { return v.contains(o); }
    public synchronized int indexOf(Object o) { return v.indexOf(o); }
    public synchronized int indexOfIdentical(Object o) {
        for (int i = 0; i < v.size(); i++)
            if (v.elementAt(i) == o) return i;
        return -1;
    }
    public synchronized boolean removeElement(Object o) { return v.removeElement(o); }
    public synchronized Object removeElementAt(int i) {
        Object o = v.elementAt(i);
        v.removeElementAt(i);
        return o;
    }
    public synchronized Object removeFirstElement() { return v.size() == 0 ? null : removeElementAt(0); }
    public synchronized Object removeLastElement() { return v.size() == 0 ? null : removeElementAt(v.size() - 1); }
    public synchronized void removeAllElements() { v.removeAllElements(); }
    public synchronized void setElementAt(Object o, int i) { v.setElementAt(o, i); }
    public synchronized int size() { return v.size(); }
    public synchronized int count() { return v.size(); }
    public synchronized boolean isEmpty() { return v.isEmpty(); }

    public synchronized Object[] elementArray() {
        Object[] a = new Object[v.size()];
        v.copyInto(a);
        return a;
    }

    /** Enumerates a snapshot, so the vector may change while it is walked. */
    public Enumeration elements() {
        final Object[] a = elementArray();
        return new Enumeration() {
            int i = 0;
            public boolean hasMoreElements() { return i < a.length; }
            public Object nextElement() {
                if (i >= a.length) throw new java.util.NoSuchElementException();
                return a[i++];
            }
        };
    }

    public synchronized Object clone() {
        Vector c = new Vector(v.size());
        c.v = (java.util.Vector) v.clone();
        return c;
    }

    public synchronized String toString() { return v.toString(); }
}
