// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A Target that can say whether it handles a command now ("copy", "cut", "paste"...). */
public interface ExtendedTarget extends Target {
    boolean canPerformCommand(String command);
}
