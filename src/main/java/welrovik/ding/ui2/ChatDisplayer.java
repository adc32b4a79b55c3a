package welrovik.ding.ui2;

import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.ChatReceiver;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.util.Enumeration;

import jgl.HashMap;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Font;
import netscape.application.ListItem;
import netscape.application.Popup;

/**
   ChatDisplayer is the dialog for showing a pending incoming chat
   request to the user.  The user may accept or refuse the request.

   <p> ChatDisplayer implements "Private" as a disabled (inactive)
   toggle-button only, showing whether the request asks for a private
   or an open session.

   <p> ChatDisplayer also builds the session pop-up menu: a "New
   Session" entry followed by the known chat sessions.  Private
   sessions and sessions already including the sender are disabled.
   If the request does not allow a change of session, the pop-up is
   disabled.

   @see ChatDinglet
*/
public class ChatDisplayer extends EventDisplayer {
    public static final String ACCEPT_CMD = "Accept";
    public static final String REFUSE_CMD = "Refuse";
    public static final String JOIN_CMD = "Join";

    // Action commands
    private static final String PICKED_SESSION_CMD = "Chat.pickedSession";

    HostedVizCard owner;
    /**
     * Table of chat sessions, the keys being display names and the
     * values being {@link ChatEngine} objects.  This table is obtained
     * from the chat dinglet.
     */
    HashMap chatSessions;
    DingletHarness parent;
    Popup sessionPopup;
    ChatEngine _pickedSession;

    public ChatDisplayer() {
    }

    /**
     * Construct a ChatDisplayer for the given dinglet.
     */
    public ChatDisplayer(ChatReceiver dinglet) {
        // Uses the harness from Main.getMain().
        this(Main.getMain(), dinglet);
    }

    /**
     * Construct a ChatDisplayer for the given dinglet.
     */
    public ChatDisplayer(DingletHarness harness, ChatReceiver dinglet) {
        super(dinglet);
        // The session table is taken from the dinglet here. addSessionPopup fetches it again only
        // if this left it null.
        chatSessions = dinglet.getDisplayNameMap();
        DingletHarness currentHarness = harness;
    }

    /**
     * The framework invokes this method after this window is visible
     * on the screen.
     *
     * <p><b>Note:</b> If you override this method, be sure to call
     * your superclass's implementation first!
     *
     * @see #initViews()
     */
    public void postShow() {
        super.postShow();
        // Runs after super.postShow(), so the views built in constructContent already exist.
        // initViews needs chatSessions to be non-null.
        initViews();
        moveToFront();
    }

    public void initViews() {
        if (this.dinglet != null) {
            String msgText = dinglet.messageText();
            // A null or empty message gets a placeholder so the message area is never blank.
            if (msgText == null || msgText.length() == 0)
                msgText = "(No reason given)";
            setMessageText(msgText);
        }
        if (chatSessions.size() > 0) {
            hasSessions(chatSessions);
        }
    }

    /**
     * Return the title desired for this DingWindow
     *
     * @return the title desired for this dialog
     */
    public String getTitle() {
        return "Incoming Chat Request...";
    }

    /**
     * Returns the icon to be used with this dialog.
     *
     * @return the icon to be used with this dialog
     */
    public Bitmap getIcon() {
        return Bitmap.bitmapNamed(DingPrefs.chatImage());
    }

    /**
     * Returns whether chat requests are kept by default, as set in the
     * inbox preferences.
     *
     * @return true if the dialog is to keep its state; else false.
     */
    protected boolean defaultKeepState() {
        return DingPrefs.inboxKeepChatRequests();
    }

    /**
     * Build the dinglet's content view.
     */
    public void constructContent() {
        // private, disabled (inactive) toggle button
        Button privateButton = DingButton.createCheckButton(0, 0, 100, 16);
        privateButton.setTitle("Private");
        privateButton.setHorizResizeInstruction(1);
        privateButton.setEnabled(false);
        privateButton.sizeToMinSize();

        startComponents();
        addFromField();
        addPad(105);
        addKeepSelector();
        newComponentRow();
        // The pad is the dinglet icon's width plus 8 pixels.
        addPad(dinglet.getIcon().width() + 8); // +8 bias
        // Must run before the sessionPopup code near the end of this method, which uses the pop-up
        // it creates.
        addSessionPopup();
        addComponent(privateButton);
        newComponentRow();
        addMessageArea();
        endComponents();

        Button b1 = addButton(ACCEPT_CMD);
        ((DingButton) b1).setTip("Accept chat request");
        Button b2 = addButton(REFUSE_CMD);
        ((DingButton) b2).setTip("Refuse chat request");

        boolean isPrivate = ((ChatDinglet) dinglet).isPrivate();
        privateButton.setState(isPrivate);
        ((DingButton) privateButton).setTip(isPrivate
                ? "Private session requested"
                : "Open session requested");
        // A reconstituted request gets both Accept and Refuse disabled.
        if (dinglet.isReconstituted()) {
            b1.setEnabled(false);
            b2.setEnabled(false);
        }

        boolean openSessionChangeAllowed = ((ChatReceiver) dinglet).sessionChangeAllowed();
        // the request specifies the session, so the user may not pick one
        if (!openSessionChangeAllowed) {
            sessionPopup.setEnabled(false);
            // disable also the (default) new session entry
            sessionPopup.itemAt(0).setEnabled(false);
            ((DingPopup) sessionPopup).setTip("Specific session requested");
        } else {
            ((DingPopup) sessionPopup).setTip("Select session for chat");
        }
    }

    /**
     * Build the chat session pop-up menu.
     */
    public void addSessionPopup() {
        if (chatSessions == null) {
            chatSessions = ((ChatDinglet) this.dinglet).getDisplayNameMap();
        }

        EtchedLabel l = new EtchedLabel();
        l.setFont(Font.fontNamed(l.font().name(), Font.BOLD, 14));
        l.setStringValue("Session:");
        l.sizeToMinSize();
        this.addComponent(l);

        // The label and pop-up share 226 pixels. For example, a 60-pixel label leaves the pop-up
        // 166 wide.
        sessionPopup = new DingPopup(0, 0, 226 - l.bounds.width, 18);
        sessionPopup.setTarget(this);
        sessionPopup.setHorizResizeInstruction(2);
        sessionPopup.setCommand(PICKED_SESSION_CMD);

        // Add entry for creating new chat session
        ListItem li = sessionPopup.addItem("New Session", null);
        Font f = li.font();
        li.setFont(Font.fontNamed(f.name(), f.style() | Font.ITALIC, f.size()));

        // Add known chat sessions to pop-up and disable the private ones
        // and the ones the sender is already in.
        if (chatSessions != null) {
            Enumeration sessions = chatSessions.elements();
            while (sessions.hasMoreElements()) {
                ChatEngine engine = (ChatEngine) sessions.nextElement();
                li = sessionPopup.addItem(engine.getDisplayName(), null);
                // An entry is disabled if its session is private or if its peers already include
                // the sender's primary peer card.
                if (engine.isPrivate() ||
                        engine.getPeers().contains(dinglet.primaryPeerCard())) {
                    li.setEnabled(false);
                }
            }
        }
        this.addComponent(sessionPopup);
    }

    /**
     * Handles the session pick and the dialog's button commands.
     */
    public void performCommand(String cmd, Object arg) {
        if (cmd == PICKED_SESSION_CMD) {
            // update the session choice from the new menu selection
            String session = sessionPopup.selectedItem().title();
            setPickedSession((ChatEngine) chatSessions.get(session));
            return;
        }
        if (ACCEPT_CMD.equals(cmd)) {
            doAccept();
        } else if (REFUSE_CMD.equals(cmd) ||
                "hide".equals(cmd) ||
                "Cancel".equals(cmd)) {
            doRefuse();
        } else if (!"Reply".equals(cmd)) {
            super.performCommand(cmd, arg);
        }
    }

    /**
     * Sets the picked session field.
     */
    public void setPickedSession(ChatEngine engine) {
        _pickedSession = engine;
    }

    /**
     * Gets the picked session; this may be null indicating that the
     * user has not explicitly chosen one.
     */
    public ChatEngine getPickedSession() {
        return _pickedSession;
    }

    /**
     * Respond to an "Accept": close the dialog and let the dinglet
     * accept the request, in the picked session if there is one.
     */
    public void doAccept() {
        this.dispose();
        saveHistory(false);

        // The session ID must be set before accept() so that the acceptance uses the picked
        // session.
        if (_pickedSession != null) {
            // use the session the user selected
            ((ChatDinglet) this.dinglet).setSessionID(_pickedSession.getSessionID());
        }
        ((ChatReceiver) this.dinglet).accept();
    }

    /**
     * Closing the dialog refuses the pending chat request.
     *
     * @see EventDialog#doCancel()
     */
    public void doCancel() {
        ChatReceiver chatDinglet = (ChatReceiver) this.dinglet;
        if (chatDinglet != null) {
            // The denial text is set before deny() so it goes out with the denial.
            chatDinglet.setMessageText("Request denied");
            chatDinglet.deny();
        }
        super.doCancel();
    }

    /**
     * Respond to an "Refuse" action (that was initiated by the
     * user).
     *
     * @see ChatReceiver#deny
     */
    public void doRefuse() {
        // A null dinglet skips the denial, but the dialog is still disposed.
        ChatReceiver chatDinglet = (ChatReceiver) this.dinglet;
        if (chatDinglet != null) {
            chatDinglet.setMessageText("Request denied");
            chatDinglet.deny();
        }
        this.dispose();
        saveHistory(false);
    }

    /**
     * Respond to an "Join" action.
     */
    public void doJoin() {
    }

    /**
     * Handle a pick from the session drop list.
     */
    public void pickedSession(String item) {
    }

    /**
     * Set the pre-formatted reply HTML text.
     */
    public void setMessageText(String text) {
        // Does nothing without a dinglet. The reply line carries the request's timestamp and the
        // local name of the primary peer.
        if (this.dinglet != null)
            super.messageArea.setReply(dinglet.getTimeStamp(),
                    dinglet.primaryPeerCard().getLocalName(),
                    text);
    }

    /**
     * Set the "who" text field in the header.
     *
     * @param address the address to set in the text field.
     */
    public void setWho(String address) {
        setAddressee(address);
    }

    /**
     * Called from {@link #initViews()} when there are known chat
     * sessions.
     *
     * @param table table of known chat sessions.
     */
    public void hasSessions(HashMap table) {
    }

    /**
     * Close this dialog.
     */
    void doClose() {
        // Hides the dialog before disposing of it.
        hide();
        dispose();
    }

    /**
     * Selection of an existing session.
     */
    public void pickFromExistingSessions() {
    }

    /**
     * Set the owner of this event.
     */
    public void setOwner(HostedVizCard owner) {
        this.owner = owner;
    }
}
