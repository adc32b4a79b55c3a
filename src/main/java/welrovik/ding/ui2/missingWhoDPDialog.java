/*
 * Dialog naming a peer that has no registered Ding! address, with an OK button and a Tell-A-Friend
 * button. Choosing Tell-A-Friend opens a TellPeerDialog for the user's own card and hides this
 * dialog; other commands go to the base Dialog.
 */
package welrovik.ding.ui2;

import welrovik.ding.whodp.entities.HostedVizCard;

import netscape.application.Color;
import netscape.application.TextView;

/**
 * Dialog telling the user that a peer has no Ding! address registered,
 * offering to tell that friend about Ding!
 */
public class missingWhoDPDialog extends Dialog {
    
    private HostedVizCard _myCard;
	private String _friend;
	
	protected static final String TELL_PEER_CMD = "Tell A Friend about Ding!";
	
	protected String message;
	
	public missingWhoDPDialog(String watcherURLString, HostedVizCard myUser) {
		
		// The fields must be set before setContentView runs, because it builds the message from
		// _friend.
		_myCard = myUser;
		_friend = watcherURLString;
		setResizable(false);
		setTitle("Missing whoDP!");
		setContentView();
	}
	
    public void performCommand(String command, Object arg) {
        if (command.equals(TELL_PEER_CMD)) {
			TellPeerDialog dialog = new TellPeerDialog(_myCard);
        	dialog.show();
			hide();
			return;
        }
        super.performCommand(command, arg);
    }

    protected void setContentView() {
		message = _friend + " does not have a Ding! address registered.  Click on <Tell-A-Friend> to pass the word about Ding!";

		// The text view starts at 310 by 30 and is then resized by sizeToMinSize to fit the
		// message.
		TextView view = new TextView(0, 0, 310, 30);
        view.setEditable(false);
        view.setSelectable(false);
		view.setString( message );

        view.setBackgroundColor(Color.lightGray);
        view.sizeToMinSize();
        startComponents();
        addComponent(view);
	
        endComponents();
        addButton("OK");
        // TELL_PEER_CMD is the same string that performCommand matches to open the TellPeerDialog.
        addButton(TELL_PEER_CMD);
    }

    protected void layoutDialog() 
    {	        
	
	    super.layoutDialog();
    }
}
