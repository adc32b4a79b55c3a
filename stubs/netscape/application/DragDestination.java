// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Something under the pointer that takes part in a DragSession. */
public interface DragDestination {
    boolean dragEntered(DragSession session);
    boolean dragMoved(DragSession session);
    void dragExited(DragSession session);
    boolean dragDropped(DragSession session);
}
