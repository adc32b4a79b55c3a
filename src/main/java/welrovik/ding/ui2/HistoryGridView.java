package welrovik.ding.ui2;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.Main;
import welrovik.util.Phrame;

import java.util.Enumeration;
import java.util.Vector;

import mlsoft.mvt.MlGridCommand;
import mlsoft.mvt.MlGridView;

import netscape.application.Application;
import netscape.application.Target;

/**
 * HistoryGridView: view for History table
 */
public class HistoryGridView extends MlGridView implements Target {
    /**
     * Hosts the HistoryGrid and receives its commands as their Target.
     */
    private HistoryGrid _grid;

    // Constants
    public static final String NO_HISTORY = "No history to display";

    // Grid commands
    public static final String CLICK_COMMAND = "selectRow";
    public static final String DCLICK_COMMAND = "activate";
    public static final String VIEW_COMMAND = "view";
    public static final String REMOVE_COMMAND = "deleteRows";
    public static final String DESELECT_COMMAND = "deselectRow";

    public static final String SORT_BY_COLUMN = "sortByColumn";

    // No item is selected.
    private static final int NO_SELECTION = -1;
    private long _lastActivation;
    private static Main _mainInstance = (Main) Application.application();
    /**
     * Index of the last row shown, so -1 means empty and 3 items give 2.
     */
    private int _countHistoryItems = -1;
    private int _width;

    /**
     * HistoryGridView: Constructor.
     *
     * @param history
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public HistoryGridView(Enumeration history, int x, int y, int width, int height) {
        super(x, y, width, height);
        _width = width;
        _init(false);
        // Resets the count to -1 and blanks the rows before filling.
        clearHistoryGrid(); // don't show old history
        _grid.setTargetAndCommand(this, DESELECT_COMMAND, DESELECT_COMMAND);
        _grid.setTargetAndCommand(this, CLICK_COMMAND, CLICK_COMMAND);
        _grid.setTargetAndCommand(this, DCLICK_COMMAND, DCLICK_COMMAND);
        this.setTargetAndCommand(this, REMOVE_COMMAND, REMOVE_COMMAND);
        this.setTargetAndCommand(this, DCLICK_COMMAND, VIEW_COMMAND);
        _grid.setTargetAndCommand(this, "resizeColumn", "resizeColumn");
        // Cell clicks arrive as sort requests; performCommand acts only on the heading row.
        _grid.setTargetAndCommand(this, "selectCell", SORT_BY_COLUMN);

        _grid.setHorizResizeInstruction(2);
        _grid.setVertResizeInstruction(16);
        _grid.setAutoResizeSubviews(true);

        if (history != null) {
            while (history.hasMoreElements()) {
                // Incremented first, so the first item goes to row 0.
                _countHistoryItems++;
                _grid.addHistory(new HistoryGridViewItem((Phrame) history.nextElement()).getHistoryItem(), _countHistoryItems, "in");
            }
        }

        // With no items, the grid shows "NO" and "HISTORY" in place of data.
        if (_countHistoryItems == -1) {
            _grid.setStrings(0, "NO");
            _grid.setStrings(1, "HISTORY");
        }

    }


    /**
     * Method to handle actions in HistoryGridView.
     *
     * @param   command  Command to handle.
     * @param   value  Value associated with command.
     */
    public void performCommand(String command, Object value) {
        // Handle actions.
        if (command.equals(VIEW_COMMAND) || command.equals(DCLICK_COMMAND)) {
            // Perform item action.
            int row = _grid.getSelectedRow();
            // With no selection the row is -1, getHistory gives null, and _doHistoryItem shows an
            // error.
            _doHistoryItem(_grid.getHistory(row));
        } else if (command.equals(SORT_BY_COLUMN)) {
            MlGridCommand gridCommand = (MlGridCommand) value;
            if (gridCommand.row == 0)    //  only the heading row sorts
                _grid.sortByColumn(gridCommand.row, gridCommand.column);
            return;
        } else if (command.equals(DESELECT_COMMAND)) {
            int row = this.getSelectedRow();
            _grid.deselectRow(row, true); // if a user clicks on the outer borders
        } else if (command.equals(CLICK_COMMAND)) {
            int row = _grid.getSelectedRow();
            _grid.selectRow(row, true);
            _grid.setFocusedView();
        } else if (command.equals(REMOVE_COMMAND)) {
            boolean last = false;
            int row = _grid.getSelectedRow();
            if (row == NO_SELECTION)
                return;
            _delHistoryItem(_grid.getHistory(row));
            // The entry leaves the sort array too, or a later sort would show it again.
            int index = _grid.array.indexOf(_grid.getHistory(row));
            if (index >= 0)
                _grid.array.remove(index);
            _grid.deleteRows(1, row, 1);
            // Checked before the count drops: removing the last row selects the one above it.
            if (row == _countHistoryItems)
                last = true;
            int numOfHistoryDel = 1;
            _countHistoryItems -= numOfHistoryDel;
            // When the count reaches -1 the grid is empty and nothing is selected.
            if (_countHistoryItems >= 0) {
                if (_countHistoryItems == 0)
                    _grid.selectRow(0, true);
                else if (last)
                    _grid.selectRow((row - 1), true);
                else
                    _grid.selectRow(row, true);
            }
        } else if (command.equals("resizeColumn")) {
            MlGridCommand gridCommand = (MlGridCommand) value;
            // Resizes the column to the right of the one dragged, capped at the last index 4.
            // Example: column 1 gives 2, column 4 stays 4.
            int colToResize = Math.min(gridCommand.column + 1, 5 - 1);
            _grid.resizeColumn(colToResize);
        }
    }

    /**
     * _init: Create the grid.
     */
    private void _init(boolean doScroll) {
        _grid = new HistoryGrid(this);
    }

    /**
     * clearHistoryGrid: clear history grid on new selection of peer
     */
    public void clearHistoryGrid() {

        if (_grid != null) {
            _grid.clear();
            _grid.array.clear();
            _countHistoryItems = -1;
        }
    }

    /**
     * countHistoryItems: returns number of history items
     *
     * @return number of history items
     */
    public int countHistoryItems() {
        return _countHistoryItems;
    }


    /**
     * _doHistoryItem: open or recompose the selected history item's dinglet.
     */
    private void _doHistoryItem(Phrame hi) { //  Handle the History Item Selected for viewing

        Dinglet history_dinglet = null;
        Phrame history_dinglet_phrame = hi;
        // A null item, or one that cannot be turned into a dinglet, shows the error below.
        if (history_dinglet_phrame != null
                && (history_dinglet = Dinglet.newDingletFromPhrame(history_dinglet_phrame)) != null) {

            // Incoming items are reopened; outgoing ones start a new dinglet to the same primary
            // peer.
            if (history_dinglet.isIncoming()) {
                history_dinglet.openFrom(history_dinglet);
            } else {      // An outgoing event...create a new dinglet
                Vector v = new Vector();
                v.addElement(history_dinglet.primaryPeerCard());
                history_dinglet.compose(_mainInstance, v);
            }
        } else
            Alert.error("No selected history item to view, or the selected item could not be parsed.");

    }

    /**
     * Deletes this History Item
     *
     * @param hi - the history item
     */
    private void _delHistoryItem(Phrame hi) {
        Phrame phrame = hi;
        if (phrame != null) {
            // The item is removed from the history file of its "primaryPeer".
            String primaryPeer = (String) phrame.get("primaryPeer");
            HistoryStore.getHistoryFile(primaryPeer).remove(phrame);
        }
    }
}
