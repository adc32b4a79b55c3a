// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Told about a window's show, hide, resize and activation; the Will* calls may veto. */
public interface WindowOwner {
    boolean windowWillShow(Window window);
    void windowDidShow(Window window);
    boolean windowWillHide(Window window);
    void windowDidHide(Window window);
    void windowDidBecomeMain(Window window);
    void windowDidResignMain(Window window);
    void windowWillSizeBy(Window window, Size deltaSize);
}
