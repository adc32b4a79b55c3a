/*
 * Builds the chat invitation form and hands its choices back to the ChatSender dinglet. The form
 * has an addressee field, a keep selector, a session popup with a Private check button, a message
 * area, and Invite, Clear and Cancel buttons. constructContent creates these views, so it must run
 * before initViews, setRequestPrivacy or performCommand, which all read them. addSessionPopup
 * fills chatSessions, which is keyed by display name; performCommand then looks up the popup's
 * selected title in that map. setDingletData copies the message text, the privacy flag and the
 * picked session's ID back into the dinglet.
 */
package welrovik.ding.ui2;

import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.ChatSender;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.util.Debug;
import welrovik.util.ScreenUtils;

import java.util.Enumeration;

import jgl.Array;
import jgl.HashMap;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Font;
import netscape.application.ListItem;
import netscape.application.Point;
import netscape.application.Popup;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

/**
 * Composer dialog for sending a chat session invitation.
 */
public class ChatComposer extends EventComposer {

	public static Size MIN_SIZE = new Size(280,180);
	public static final String INVITE_CMD   = "Invite";

	private static final String PICKED_SESSION_CMD = "Chat.pickedSession";
	private static final String PRIVACY_REQUESTED_CMD = "ChatComposer.private";

	Button privateButton, inviteButton;
	Popup  sessionPopup;
	HostedVizCard owner;
	HashMap  chatSessions;
	DingletHarness    parent;

	ChatEngine _pickedSession;
	
	public ChatComposer() {
		super();
	}

	public ChatComposer(ChatSender dinglet) {
		this(Main.getMain(),dinglet);
	}

	public ChatComposer(DingletHarness parent, ChatSender dinglet) {
		super(dinglet);
	}

	/**
	 * The addressee is filled in only when exactly one node is targeted, using that card's local
	 * name.
	 */
	public void postShow() {
		if (super.nodes != null && super.nodes.size() == 1)
			setWho(((PeerVizCard)nodes.elementAt(0)).getLocalName());
	}

	/**
	 * A null or empty message from the dinglet is shown as a placeholder reason instead.
	 */
	public void initViews() {
		if (dinglet != null) {
			String t = dinglet.messageText();
			if (t == null || t.length() == 0)
				t = "(No reason given)";
			setMessageText(t);
		}
		if (chatSessions.size() > 0)
			hasSessions(chatSessions);
	}

	public boolean requestIsPrivate() {
		return privateButton.state();
	}

	public void setRequestPrivacy(boolean b) {
		privateButton.setState(b);
		_takePrivacyRequest();
	}

	/**
	 * Item 0 is the "New Session" entry added first in addSessionPopup. A private request forces
	 * that entry to be selected and locks the popup, so it can never join an existing session.
	 */
	private void _takePrivacyRequest() {
		boolean pv = privateButton.state();
		ListItem newItem = sessionPopup.itemAt(0);
		if (pv) {
			sessionPopup.selectItem(newItem);
			sessionPopup.setEnabled(false);
			newItem.setEnabled(false);
			((DingButton)privateButton).setTip("Request private session");
			((DingPopup)sessionPopup).setTip("Private session only");
		} else {
			sessionPopup.setEnabled(true);
			newItem.setEnabled(true);
			((DingButton)privateButton).setTip("Request open session");
			((DingPopup)sessionPopup).setTip("Select session for chat");
		}
	}

	protected boolean validateDingletData() {
		return true;
	}

	public void setDingletData() {
		if (dinglet != null) {
			((ChatSender)dinglet).setMessageText(message());
			((ChatSender)dinglet).setPrivate(privateButton.state());
			((ChatSender)dinglet).setSessionID(
				_pickedSession == null ? 
					null : 
					_pickedSession.getSessionID());
		}
	}

	public String getTitle() {
		return "Request Chat Session...";
	}

	public Bitmap getIcon() {
		return Bitmap.bitmapNamed(DingPrefs.chatImage());
	}

	protected boolean defaultKeepState() {
		return DingPrefs.outboxKeepChatRequests();
	}

	protected Bitmap keeperImage() {
		return Bitmap.bitmapNamed(DingPrefs.outboxImage());
	}

	public void constructContent() {

		setMinSize(MIN_SIZE.width,MIN_SIZE.height);

		privateButton = DingButton.createCheckButton(0,0,100,16);

		privateButton.setTitle("Private");

		privateButton.setHorizResizeInstruction(1);
		privateButton.setTarget(this);
		privateButton.setCommand(PRIVACY_REQUESTED_CMD);
		privateButton.sizeToMinSize();

		startComponents();
		addToField();
		addPad(125);
		addKeepSelector();
		newComponentRow();
		// Indents the session row by the dinglet icon's width plus 8 pixels.
		addPad(dinglet.getIcon().width() + 8);
		addSessionPopup();
		addComponent(privateButton);
		newComponentRow();
		addMessageArea();
		endComponents();
		
		inviteButton = addButton(INVITE_CMD);
		((DingButton)inviteButton).setTip("Send chat invitation");
		addButton("Clear");
		Button cancelButton = addButton("Cancel");
		((DingButton)cancelButton).setTip("Cancel chat invitation");
		
		// This runs last because _takePrivacyRequest needs both privateButton and sessionPopup to
		// exist. It sets the initial check state from the dinglet.
		setRequestPrivacy(((ChatSender)dinglet).isPrivate());
	}

	public void performCommand(String c, Object o) {
		// Identity comparison works because the popup and check button were given these same
		// constant strings as their commands. Picking "New Session" normally matches no key in
		// chatSessions, so the picked session becomes null and setDingletData sends a null session
		// ID.
		if (c == PICKED_SESSION_CMD) {
			ListItem selItem = sessionPopup.selectedItem();
			String s = selItem.title();	
			setPickedSession((ChatEngine)chatSessions.get(s));
		} else if (c == PRIVACY_REQUESTED_CMD) {
			_takePrivacyRequest();
		} else if (INVITE_CMD.equals(c)) {
			// The Invite button is forwarded to the superclass as its "Send" command.
			super.performCommand("Send", o);
		} else {
			super.performCommand(c,o);
		}
	}
	
	public void setPickedSession(ChatEngine engine) {
		_pickedSession = engine;
	}
	
	public ChatEngine getPickedSession() {
		return _pickedSession;
	}
	
	public void setMessageText(String text) {
		super.setMessage(text);
	}

	public void setWho(String displayName) {
		super.setAddressee(displayName);
	}

	public void hasSessions(HashMap map) {
		;
	}

	public void setOwner(HostedVizCard owner) {
		this.owner = owner;
	}

	/**
	 * Adds the session label and the popup listing the chat sessions.
	 * Sessions that are private or already include the addressee are
	 * disabled.
	 */
	public void addSessionPopup() {
        
        // The map is fetched only once, and only if nothing set it earlier. The cast requires the
        // dinglet to be a ChatDinglet.
        if(chatSessions == null)
            chatSessions = ((ChatDinglet)this.dinglet).getDisplayNameMap();

		EtchedLabel label = new EtchedLabel();
		label.setFont(Font.fontNamed(label.font().name(), 
		    Font.BOLD, 14));
		label.setStringValue("Session:");
		label.sizeToMinSize();
	
		addComponent(label);

		// The label and popup together span 226 pixels, so a wider label gives a narrower popup.
		sessionPopup = new DingPopup(0,0,226 - label.bounds.width,18);
		sessionPopup.setTarget(this);
		sessionPopup.setHorizResizeInstruction(2);
		sessionPopup.setCommand(PICKED_SESSION_CMD);

		ListItem selItem = sessionPopup.addItem("New Session", null);
		Font f = selItem.font();
		selItem.setFont(Font.fontNamed(f.name(), 
			f.style() | Font.ITALIC, f.size()));
		
		if (chatSessions != null) {
			Enumeration e = chatSessions.elements();
			while (e.hasMoreElements()) {
				ChatEngine ce = (ChatEngine)e.nextElement();
				ListItem li = sessionPopup.addItem(ce.getDisplayName(),null);
				// Sessions that are private, or that already include the dinglet's primary peer
				// card, are listed but can't be picked.
				if (ce.isPrivate() || ce.getPeers().contains(
					this.dinglet.primaryPeerCard()))
					li.setEnabled(false);
			}
		}
		
		addComponent(sessionPopup);
	}
	
	/**
	 * Joins the names with spaces, truncating to the given width with
	 * an ellipsis.
	 */
	private String whoString(Array people, int width) {
		String whostring = "";
		String elipses = "...";
		Enumeration e = people.elements();
		while (e.hasMoreElements()) {
			String s = (String)e.nextElement();
			whostring += s + " ";
		}
		
		// Each name is followed by a space, and three characters are reserved for the ellipsis, so
		// width must be at least 3. Example: "Ann" and "Bob" with width 7 give "Ann Bob " (8
		// characters); 8 > 4, so the result is "Ann ..." (7 characters).
		int fixedLength = elipses.length();
		int realWidth = width - fixedLength;

		if (whostring.length() > realWidth)
			whostring = whostring.substring(0, realWidth).concat(elipses);
	
		System.out.println("<=whostring=> " + whostring);
		return whostring;
	}

	/**
	 * Popup up the given menu.  If the view is specified, then this is 
	 * the component to position the menu's upper-left corner by.
	 */
	public void popup(PopupMenu menu, int x, int y, View parent) {
	
		// This comes in as a view-relative x y
		Debug.debugln("ChatHandler.popup(): origin = (" 
			+ parent.x() + ", " + parent.y() + ")");
	
		// popupAbsolute expects screen coordinates, so the view-relative point is converted first.
		Point p = ScreenUtils.convertToAbsolute(x, y, parent);
		Debug.debugln("ChatHandler.popup(): (" 
			+ parent.x() + ", "
			+ parent.y() + ") to absolute ("
			+ p.x + ", " + p.y + ")");
	
		menu.popupAbsolute(p.x, p.y);
	}
		
	public Point convertPointToScreen(View view, Point where) {
		// The point is mapped into the window's root coordinates and then shifted by the window's
		// origin. Example: a point at root (30,35) in a window at (100,200) becomes (130,235).
		Rect rwr = bounds(); // The window's bounds
		Point w = view.convertPointToView(null, where);
		w.x += rwr.x;
		w.y += rwr.y;
		return w;
	}
}
