package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.UnavailablePeerDinglet;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Bitmap;
import netscape.application.Font;
import netscape.application.TextField;
import netscape.application.TextView;

/**
	Dialog shown for a peer that could not be reached, offering to delete it.
*/
public class UnavailablePeerDisplayer extends EventDisplayer {
	public static final String DELETE_CMD = "Delete";
	
	public UnavailablePeerDisplayer() {
		this.setResizable(false);
	}
	
	public UnavailablePeerDisplayer(UnavailablePeerDinglet dinglet) {
		super(dinglet);
		this.setResizable(false);
	}

	public void postShow() {
		super.postShow();
		// Sets the addressee only when there is a dinglet.
		if (dinglet != null)
			setAddressee(dinglet.primaryPeerCard().getHostNPort());
	}
	public void addMessageArea() {
		// Starts at 300x125, but sizeToMinSize below resizes it, so the text must be set before
		// that call.
		messageArea = new DingHtmlView(0,0,300,125);
		if (this.dinglet != null && this.dinglet.messageText() != null ) 
			((DingHtmlView)messageArea).setString(this.dinglet.messageText());
		messageArea.sizeToMinSize();
		addComponent(messageArea);
		messageArea.setBackgroundColor(backgroundColor());
		messageArea.setEditable(false);
	}
	/**
		The title of this window.  Override if creating a window for a new subclass of Dinglet.
	*/

	public String getTitle() {	return "Non-existent WhoDP...";
	}

	public Bitmap getIcon() {
		return Bitmap.bitmapNamed(DingPrefs.unavailableImage());
	}
	
	/**
		Returns true if this window should avoid erasing itself when it's hidden.  Dialogs and windows
		should usually return false, and Dinglets would usually return true.
	*/
	protected boolean defaultKeepState() {
		// False means the window's contents are erased when it is hidden.
		return false;
	}
	public void constructContent() {
		startComponents();
		addWideFromField();
		newComponentRow();
		addMessageArea();
		endComponents();
		
		// Delete is the default button, so pressing Enter deletes the peer.
		setDefaultButton(addButton(DELETE_CMD));

		addButton("Cancel");
	}

	public void addWideFromField() {
		String fromField = "From:";

		String addressee = (dinglet == null) ? DefaultAddressee : 
			dinglet.primaryPeerCard().stringFor("nickname");
		
		EtchedLabel  addrLabel = new EtchedLabel();

		Font f = addrLabel.font();										// make the label bold
		addrLabel.setFont(Font.fontNamed(f.name(), Font.BOLD, 14));

		addrLabel.setStringValue(fromField);

		nameView = new DingTextField(0, 0, 225, 16);
		nameView.setStringValue(addressee);
		nameView.setTransparent(true);
		nameView.setEditable(false);
		nameView.setSelectable(false);
		
		addIcon(getIcon());
		addPad(6);
		addComponent(addrLabel);
		addComponent(nameView);
	}

	public void performCommand(String command, Object param) {
		// Deleting requires the dinglet to be an UnavailablePeerDinglet. The dialog is disposed
		// only after the delete, and every other command, including Cancel, goes to the
		// superclass.
		if (DELETE_CMD.equals(command)) {
			((UnavailablePeerDinglet)dinglet).deleteAssociatedPeer();
			this.dispose();
		}
		else {
			super.performCommand(command, param);
		}
	}
}
