// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A ListItem of a Popup's list; it knows its Popup. */
public class PopupItem extends ListItem {
    private Popup popup;

    public PopupItem() {
        super();
    }

    public void setPopup(Popup popup) { this.popup = popup; }
    public Popup popup() { return popup; }
}
