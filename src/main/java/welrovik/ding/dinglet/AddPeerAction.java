/*
 * Queued action that opens an AddPeerDialog for the given whodp string, optionally with its add
 * button.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.AddPeerDialog;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.util.QueuedAction;

public class AddPeerAction extends QueuedAction {
    /* show an AddPeerDialog */
    Main _mainInstance;
    String _whodp;
    boolean _showAddButton;
    public AddPeerAction(Main m, String w, boolean showButton) {
	_mainInstance = m;
	_whodp = w;
	_showAddButton = showButton;
    }
    /**
     * Vizodex and accessodex are read from the main instance here, when the action runs, not at
     * construction.
     */
    public void doIt() {
	Dialog ada = new AddPeerDialog(_mainInstance.getMainVizodex(),
				       _whodp,
				       _mainInstance.getMainAccessodex(),
				       _showAddButton);
	ada.show();
    }
    public boolean cancelled() {
	return false;
    }
}
