// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** The origin of a DragSession, told how the drop ended. */
public interface DragSource {
    View sourceView(DragSession session);
    void dragWasAccepted(DragSession session);
    boolean dragWasRejected(DragSession session);
}
