// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A run of characters: start index and length. */
public class Range {
    public int index, length;

    public Range() {}
    public Range(int index, int length) { this.index = index; this.length = length; }
    public Range(Range r) { this(r.index, r.length); }

    public int index() { return index; }
    public int length() { return length; }
    public int lastIndex() { return index + length - 1; }
    public boolean isNullRange() { return index < 0; }
    public static Range nullRange() { return new Range(-1, 0); }
    public boolean containsIndex(int i) { return i >= index && i < index + length; }
    public boolean equals(Object o) {
        return o instanceof Range && ((Range) o).index == index && ((Range) o).length == length;
    }
    public int hashCode() { return index ^ (length << 16); }
    public String toString() { return "(" + index + ", " + length + ")"; }
}
