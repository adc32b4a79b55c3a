// Stand-in for the mlsoft.mvt widget library: a small working replacement written from this project's callers.
package mlsoft.mvt;

/** What an MlTreeView passes to its target with a command: the event and the row. */
public class MlTreeCommand {
    public String eventName;
    public int row;
    public int column;

    public MlTreeCommand(String eventName, int row, int column) {
        this.eventName = eventName;
        this.row = row;
        this.column = column;
    }

    public String toString() {
        return "MlTreeCommand[" + eventName + ", row=" + row + "]";
    }
}
