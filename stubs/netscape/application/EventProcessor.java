// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** Something that handles Events taken off the EventLoop. */
public interface EventProcessor {
    void processEvent(Event event);
}
