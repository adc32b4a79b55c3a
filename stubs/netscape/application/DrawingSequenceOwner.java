// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Told when a DrawingSequence changes frame or finishes. */
public interface DrawingSequenceOwner {
    void drawingSequenceFrameChanged(DrawingSequence sequence);
    void drawingSequenceCompleted(DrawingSequence sequence);
}
