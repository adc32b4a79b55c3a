// Stand-in for the Netscape IFC netscape.util library: a small working replacement written from this project's callers.
package netscape.util;

/** Walks the elements of a Vector or the keys/values of a Hashtable. */
public interface Enumeration extends java.util.Enumeration {
    boolean hasMoreElements();
    Object nextElement();
}
