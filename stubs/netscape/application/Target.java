// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Receives named commands (from buttons, timers, performCommandLater...). */
public interface Target {
    void performCommand(String command, Object data);
}
