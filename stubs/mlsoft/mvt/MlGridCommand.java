// Stand-in for the mlsoft.mvt widget library: a small working replacement written from this project's callers.
package mlsoft.mvt;

/** What an MlGridView passes to its target with a command: the event and the cell. */
public class MlGridCommand {
    public String eventName;
    public int rowType;
    public int row;
    public int columnType;
    public int column;

    public MlGridCommand(String eventName, int rowType, int row, int columnType, int column) {
        this.eventName = eventName;
        this.rowType = rowType;
        this.row = row;
        this.columnType = columnType;
        this.column = column;
    }

    public String toString() {
        return "MlGridCommand[" + eventName + ", row=" + row + ", column=" + column + "]";
    }
}
