// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Lays out the subviews of a view when it changes size. */
public interface LayoutManager {
    void addSubview(View view);
    void removeSubview(View view);
    void layoutView(View view, int deltaWidth, int deltaHeight);
}
