// Stand-in for the Netscape IFC library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Vector;

/**
 * Sees each key event of a TextField or TextView before it is handled.
 * Returning false drops the event; the filter may change ev.key and may
 * append further events to pendingEvents, which the text widget then handles.
 */
public interface TextFilter {
    boolean acceptsEvent(Object textObject, KeyEvent ev, Vector pendingEvents);
}
