package welrovik.ding.ui2;

import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.PeerVizCard;

import netscape.application.Button;
import netscape.application.Size;

/** Main History window in GUI 2        */

public class HistoryWindow extends Dialog
{

    public static final String CLEAR_COMMAND = "clear";
    /**
     * Used both as the grid's initial size and, 25 wider, as the window's minimum size.
     */
    public static final Size MIN_SIZE = new Size(568, 206);        // default size of window

    private HistoryGridView     _historyList;         // list of scrollable items

    private Button _viewButton;
    private Button _removeButton;
    private Button _clearButton;

    private PeerVizCard _peer;


    /**  Constructor
     * @param peer taken from this peer in the peer list. Selects the HistoryStore
     * to construct the grid rows and their columns
     */
    public HistoryWindow(PeerVizCard peer) {
        setTitle("History");              // call on DingWindow method w/inheritence
        setResizable(true);

        _peer = peer;

        // The grid is filled from this peer's stored history.
        _historyList = new HistoryGridView(
                HistoryStore.getHistoryFile(peer).peerHistory(peer),
                0, 0,
                MIN_SIZE.width,
                MIN_SIZE.height);

        // Set the resize instructions.
        _historyList.setHorizResizeInstruction(2);
        _historyList.setVertResizeInstruction(16);
        _historyList.setAutoResizeSubviews(true);

        //  Start the components
        startComponents();                                  //  startComponents(); begins the Dialog.addComponent() calls
        addComponent(_historyList);
        endComponents();

        // Example: a minimum width of 568+25 = 593 and a minimum height of 206.
        setMinSize(MIN_SIZE.width+25, MIN_SIZE.height);

        _removeButton = addButton("Remove", HistoryGridView.REMOVE_COMMAND);
        // Remove and View target the grid view, so it handles REMOVE_COMMAND and VIEW_COMMAND.
        // Clear goes to this window.
        _removeButton.setTarget(_historyList);

        _clearButton = addButton("Clear", CLEAR_COMMAND);
        _clearButton.setTarget(this);

        _viewButton = addButton("View", HistoryGridView.VIEW_COMMAND);
        setDefaultButton(_viewButton);
        _viewButton.setTarget(_historyList);

        // countHistoryItems is -1 when nothing was loaded.
        if ( _historyList.countHistoryItems()< 0 )
            disableButtons(); // grid is empty
    }

    /**
     * Disables buttons when the grid is empty
     */
    public void disableButtons ()
    {
        _viewButton.setEnabled(false);
        _removeButton.setEnabled(false);
        _clearButton.setEnabled(false);
    }


    /**
     * Overridden button target method to clear the history grid
     *
     * @param command the command to be executed
     * @param object the parameter for this command
     */
    public void performCommand (String command, Object object)
    {
        if (CLEAR_COMMAND.equals(command))
        {
            // Nothing is removed unless the user confirms.
            if (Alert.confirm("Clear history for this peer?"))
            {
                // The stored history goes first, then the grid rows. The buttons are disabled
                // because nothing is left to act on.
                HistoryStore.getHistoryFile(_peer).peerHistoryRemove(_peer);
                _historyList.clearHistoryGrid();
                disableButtons();
            }
        } else if ("hide".equals(command))
            hide();          // generic close command

        else
            super.performCommand(command, object);
    }

    /**
     * Method to do the layout for the dialog.
     */
    protected void layoutDialog() {
        super.layoutDialog();
    }

}
