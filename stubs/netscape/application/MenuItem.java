// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** An entry of a menu: a title and the command it sends to its target. */
public class MenuItem {
    private String title;
    private String command;
    private Target target;

    public MenuItem() {
        this(null, null, null);
    }

    public MenuItem(String title, String command, Target target) {
        this.title = title;
        this.command = command;
        this.target = target;
    }

    public void setTitle(String title) { this.title = title; }
    public String title() { return title; }
    public void setCommand(String command) { this.command = command; }
    public String command() { return command; }
    public void setTarget(Target target) { this.target = target; }
    public Target target() { return target; }

    /** Sends the item's command, with the item as data, to its target. */
    public void sendCommand() {
        if (target != null) target.performCommand(command, this);
    }

    public String toString() {
        return "MenuItem[" + title + "]";
    }
}
