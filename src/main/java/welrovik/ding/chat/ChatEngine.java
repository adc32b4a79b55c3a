package welrovik.ding.chat;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.DingSoundSet;
import welrovik.ding.ui2.DingWindow;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.WhoDPSafeFileChooser;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import java.io.File;
import java.util.Enumeration;

import jgl.Array;
import jgl.HashMap;
import jgl.InvalidOperationException;
import jgl.Queue;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.MenuItem;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;

/**
 * Text chat session engine.
 * <br>
 */
public class ChatEngine
	implements ChatHistoryOwner, Target, WindowOwner, WatcherI
{
	// Chat images, sounds

    private static final String SAVE_IMG_FILE = "chat-save.gif"; // File containing icon image for "save" button
    private static final String ALERT_IMG_FILE = "chat-bell.gif"; // File containing icon image for "bell" button
    private static final String EXIT_IMG_FILE = "chat-exit.gif"; // File containing icon image for "exit" button
    private static final String PEERS_HIDDEN_IMG = "chat-peers-hidden.gif"; // File containing icon image for "Show Peers" button
    private static final String PEERS_SHOWN_IMG = "chat-peers-shown.gif"; // File containing icon image for "Hide Peers" button

    private static final String SET_STYLE_CMD = "_setStyle".intern(); // (Delayed) command name: set the chat style (arg is MenuItem or style name)
    private static final String SOUND_ALERT_CMD = "soundAlert".intern(); // Command name: send user generated sound alert
    private static final String PROCESS_EVENTS_CMD = "_processQueuedEvents".intern(); // (Delayed) command name: display/process recently-received events
    private static final String REPRINT_HISTORY_CMD = "_reprintHistory".intern(); // (Delayed) command name: display/process the chat history
    private static final String NOTIFY_PEER_LEAVE_CMD = "_notifyPeerLeave".intern(); // (Delayed) command name: display notice of disconnect from peer
    private static final String NOTIFY_PEER_JOIN_CMD = "_notifyPeerJoin".intern(); // (Delayed) command name: display notice that peer has joined
    private static final String PEER_INFO_CHANGED_CMD = "_peerInfoChanged".intern(); // (Delayed) command name: display notice that peer's info has changed
    private static final String INIT_UI_CMD = "_initUI".intern(); // (Delayed) command name: initialize or revitalize the UI
    private static final String SHOW_PEERS_CMD = "_showPeers".intern(); // (Delayed) command name: display the peer list/chooser
    private static final String HIDE_PEERS_CMD = "_hidePeers".intern(); // (Delayed) command name: hide the peer list/chooser
    private static final String CLOSE_CMD = "close".intern(); // Command name: close the chat window
    private static final String SAVE_TRANSCRIPT_CMD = "saveTranscript".intern(); // (Delayed) command name: write chat history to text file

    private static final String ALERT_SOUND = "chatAlert.au"; // Alert sound file name

	// Chat UI Dimensions

	static final int TOOLBAR_BUTTON_HEIGHT = 18;
	static final int HORIZ_MARGIN = 3;
	static final int VERT_MARGIN = 3;
	static final int HORIZ_GAP = 3;
	static final int VERT_GAP = 3;
	static final Size BASE_CHATTER_SIZE = new Size(535,360);
	static final Point BASE_WINDOW_LOCATION = new Point(100,100);
	
	// Misc
	
    static final boolean ALLOW_CHAR_MODE = false;
    static final String DEFAULT_STYLE = "Chat"; // Default chatter style
	static final String DEFAULT_DISPLAY_NAME = "Session"; // Placeholder for sessions with no user-specified name

    /**
     * Every access to this list should hold its monitor, as the static helpers below do.
     */
    public static Array _sessions = new Array(); // Active sessions
    private static int _cumulativeCount = 0; // Arbitrary, increasing int mixed into generated chat session IDs
    private ChatHistory _history;
    private Main _mainApp; // Reference to application

    private Array _peers = new Array(); // Connected peers in this chat session
    private String _sessionID; // Identifier of this chat session
    private boolean _isPrivate = false; // Does this chat session meet in private

    private PeerLinkManager _linkManager;
    private VizCard _user;
    private BaseChatter _chatter;
    private ChatOptions _options;

    private Queue _eventQueue = new Queue(); // Incoming ChatEvents awaiting display or other processing
    private boolean _eventPending = false; // Does _eventQueue contain ChatEvents not yet processed?
    
    private DingWindow _window; // The actual chat window                         
    private View _windowMainView; // Main content view in _window
    private DingButton _peerListButton; // Button on window toolbar
    private boolean _peerListShown = false; // Is peerlist shown or hidden?

    private boolean _uiInited = false; // Is the UI initialized?
	private boolean _uiShutdown = false; // Did we shutdown the UI?
	
    /**
     * Find a chat session by its session ID string.  Synchronized.
     * @param sessionID the string provided to the utility generating the session ID
     * @return the chat session requested; null if not found
     */
    public static ChatEngine sessionForID(String sessionID) {
        ChatEngine session;

        synchronized (_sessions) {
            for (Enumeration enumer = _sessions.elements(); enumer.hasMoreElements(); ) {
                session = (ChatEngine)enumer.nextElement();
                if (session.getSessionID().equals(sessionID)) {
                    return session;
                }
            }
        }

        return null;
    }

    /**
     * Find a chat session by its name. Synchronized.
     * @param displayName the name of the chat session requested.
     * @return the chat session requested; null if not found
     */
    public static ChatEngine sessionForName(String displayName) {
        ChatEngine session;
        synchronized (_sessions) {
            for (Enumeration enumer = _sessions.elements(); enumer.hasMoreElements(); ) {
                session = (ChatEngine)enumer.nextElement();
                if (session.getDisplayName() != null && session.getDisplayName().equals(displayName)) {
                    return session;
                }
            }
        }

        return null;
    }

    /**
     * Compile hashtable of sessions, indexed by name. Synchronized.
     * @param onlyInited prune uninited sessions? 
     * @return a HashMap of sessions
     */
    public static HashMap getDisplayNameMap() {
        return getDisplayNameMap(true);
    }
    public static HashMap getDisplayNameMap(boolean onlyInited) {
        HashMap result = new HashMap();
        ChatEngine session;

        synchronized (_sessions) {
            for (Enumeration enumer = _sessions.elements(); enumer.hasMoreElements(); ) {
                session = (ChatEngine)enumer.nextElement();
            	if (!onlyInited || session.uiHasInited())
            		result.put(session.getDisplayName(), session);
            }
        }

        return result;
    }

    /**
     * Compile hashtable of sessions.  Items are indexed by their unique sessionID.  
     * Synchronized.
     * @return a HashMap of sessions
     */
    public static HashMap getSessionIDMap() {
        HashMap result = new HashMap();
        ChatEngine session;

        synchronized (_sessions) {
            for (Enumeration enumer = _sessions.elements(); enumer.hasMoreElements(); ) {
                session = (ChatEngine) enumer.nextElement();

                result.add(session.getSessionID(), session);
            }
        }

        return result;
    }

    /**
     * Add new chat session to the global set of chat sessions.
     * Sessions with duplicate sessionIDs are not rejected.
     * @param session session object to be added
     */
    private static void _registerSession(ChatEngine session) {
        synchronized (_sessions) {
            if (!_sessions.contains(session)) {
                _sessions.add(session);
            }
        }
    }

    /**
     * Remove chat session from the global set of chat sessions.
     * @param session the session object to be removed.
     */
    private static void _unregisterSession(ChatEngine session) {
        synchronized (_sessions) {
            _sessions.remove(session);
        }
    }

    /**
     * Sole constructor.
     * Locates the application instance from <i>Main</i> and registers the new session.
     */
    public ChatEngine(HostedVizCard user, PeerLinkManager linkManager)
    {
        super();

        _mainApp = Main.getMain();
        if (_mainApp == null)
            Debug.debugln("### ChatEngine.ChatEngine(): Cannot locate application instance, prepare for trouble.");

        _generateSessionID();
        setDisplayName(null);
        _registerSession(this);

        setUser(user);
        setLinkManager(linkManager);
        // The actual display name is assigned here, through setOptions(). The earlier
        // setDisplayName(null) returns at once because _options is still null. By this point the
        // session is registered, so name lookups see it.
        setOptions(new ChatOptions());

        _history = new ChatHistory(this);
    }

    /**
     * Sets up chat UI and adds to main display.
     */
    public void startup() {
    	if (_uiInited)
    		return;
    	// _preinitUI() must come first: it sets _uiInited, and without that performCommand() would
    	// discard INIT_UI_CMD.
    	_preinitUI();
        _delayedCommand(INIT_UI_CMD, null);
    }

    public boolean uiHasInited() {
    	return _uiInited;
    }
    
    /**
     * Returns false only after a teardown. Otherwise it builds, or repairs, whichever of the
     * window and chatter is missing, and returns true.
     */
    private boolean _ensureUIUnlessShutdown() {
    	if (!_uiInited) {
    		if (_uiShutdown)
    			return false;
    		_preinitUI(); 
    	} else if ((_window != null) && (_chatter != null)) {
    		return true; // UI already complete, no repair needed
    	}
    	_initUI();
    	return true;
    }
    
    /* UI details/plumbing
     */
    private void _preinitUI() {
    	if (_uiInited)
    		return;
        watch(_user);
        _uiInited = true;
        _uiShutdown = false;
    }
    private void _initUI() {
        // Only missing pieces are created, so this method also serves to repair a partly built UI.
        if (_window == null) {
            _setupWindow();
        }

        if (_chatter == null) {
            _setStyle(DEFAULT_STYLE);
            // Put peers into chatter, history into peers
        }

        _window.show();
    }
    private void _teardownUI() {
    	// _uiInited is cleared first so that delayed commands still in flight are ignored by
    	// performCommand().
    	_uiInited = false;
    	if (_window != null) {
    		// The owner is cleared before hide(), so hiding does not call back into
    		// windowWillHide()/windowDidHide() and re-enter shutdown().
    		_window.setOwner(null);
	        _window.hide();
	        _window.dispose();
	        _window = null;
    	}
    	if (_chatter != null) {
	        _chatter.setEngine(null);
	        _setChatter(null);
    	}
        // _uiShutdown stops _ensureUIUnlessShutdown() from rebuilding the window. startup() and
        // _preinitUI() still can, and _preinitUI() clears this flag.
        _uiShutdown = true;
        ignore(_user);
    }
    
    private void _setupWindow() {
        int buttonWidth = TOOLBAR_BUTTON_HEIGHT;
        int buttonHeight = TOOLBAR_BUTTON_HEIGHT;
        int windowHeight;
        int windowWidth;

        _window = new DingWindow();
        _window.setOwner(this);
        _window.rootView().setColor(Color.lightGray);

        windowWidth = BASE_CHATTER_SIZE.width;
        // 24 = toolbar area above the chatter view
        windowHeight = 24 + BASE_CHATTER_SIZE.height + VERT_MARGIN;

        _window.moveTo(BASE_WINDOW_LOCATION.x, BASE_WINDOW_LOCATION.y);
        _window.sizeTo(windowWidth, windowHeight);
        _updateWindowTitle();

        // Toolbar items
        DingButton saveButton = (DingButton) DingButton.createPushButton(HORIZ_MARGIN, VERT_MARGIN, buttonHeight, buttonWidth);
        saveButton.setImage(Bitmap.bitmapNamed(SAVE_IMG_FILE));
        saveButton.setTarget(this);
        saveButton.setCommand(SAVE_TRANSCRIPT_CMD);
        saveButton.setTip("Save Transcript As...");
        // The later buttons copy this button's size after sizeToMinSize(), so all three toolbar
        // buttons match the save icon's size.
        saveButton.sizeToMinSize();
        saveButton.setHorizResizeInstruction(0);
        saveButton.setVertResizeInstruction(4);
        buttonHeight = saveButton.height();
        buttonWidth = saveButton.width();
        
        // With 18-pixel buttons the offsets are 3 + 18 + 3 = 24 for the alert button and 24 + 18 +
        // 3 = 45 for the leave button.
        int offset = HORIZ_MARGIN + buttonWidth + HORIZ_GAP;
        final DingButton soundAlertButton = (DingButton) DingButton.createPushButton(offset, VERT_MARGIN, buttonWidth, buttonHeight);
        soundAlertButton.setImage(Bitmap.bitmapNamed(ALERT_IMG_FILE));
        soundAlertButton.setTarget(this);
        soundAlertButton.setCommand(SOUND_ALERT_CMD);
        soundAlertButton.setTip("Alert!");
        soundAlertButton.sizeTo(buttonWidth, buttonHeight);
        soundAlertButton.setHorizResizeInstruction(0);
        soundAlertButton.setVertResizeInstruction(4);
        buttonHeight = soundAlertButton.height();
        buttonWidth = soundAlertButton.width();

        offset += buttonWidth + HORIZ_GAP;
        final DingButton leaveButton = (DingButton) DingButton.createPushButton(offset, VERT_MARGIN, buttonWidth, buttonHeight);
        leaveButton.setImage(Bitmap.bitmapNamed(EXIT_IMG_FILE));
        leaveButton.setTarget(this);
        leaveButton.setCommand(CLOSE_CMD);
        leaveButton.setTip("Leave this chat session");
        leaveButton.sizeTo(buttonWidth, buttonHeight);
        leaveButton.setHorizResizeInstruction(0);
        leaveButton.setVertResizeInstruction(4);

        // This runs before any chatter exists, so the show/hide calls inside it change only the
        // button and the _peerListShown flag.
        _placePeerListButton();
        
        _window.addSubview((View) saveButton);
        _window.addSubview((View) soundAlertButton);
        _window.addSubview((View) leaveButton);
        _window.setIconBitmap(Bitmap.bitmapNamed(DingPrefs.chatImage()));
                        
        _fixWindowMinSize();
        ((View)_window.rootView()).setBuffered(true);
    }

    private void _placePeerListButton()
    {
        int buttonWidth = TOOLBAR_BUTTON_HEIGHT;
        int buttonHeight = TOOLBAR_BUTTON_HEIGHT;

        if (_peerListButton == null) {
	        _peerListButton = (DingButton) DingButton.createPushButton(
	        	HORIZ_MARGIN, VERT_MARGIN, 
	        	buttonHeight, buttonWidth);
	        _peerListButton.setTarget(this);
	        _peerListButton.setHorizResizeInstruction(1);
	        _peerListButton.setVertResizeInstruction(4);
        }
        // The button is detached first so that repeated calls never add it to the window twice.
        if (_peerListButton.superview() != null) {
        	_peerListButton.removeFromSuperview();
        }
        
        // The image and command are set before sizeToMinSize(), so the minimum size reflects the
        // current icon.
        if (_peerListShown) {
            _showPeers();
        } else {
            _hidePeers();
        }
        _peerListButton.sizeToMinSize();
        
    	int peerListButtonWidth = _peerListButton.width();
    	// The button is right-aligned. A content width of 535 and a button width of 18 give x =
    	// 535 - 18 - 3 = 514.
    	int peerListButtonX = _window.contentSize().width - peerListButtonWidth - HORIZ_MARGIN;
        _peerListButton.moveTo(peerListButtonX, VERT_MARGIN);
        _peerListButton.sizeTo(peerListButtonWidth, buttonHeight);

        _window.addSubview(_peerListButton);
    }

    /**
     * No window sizing below minimum size allowed by chatter style.
     */
    private void _fixWindowMinSize() {
    	if (_window == null)
    		return;
    	Rect rect = _window.bounds();
    	Size borders = new Size(
    		rect.width - _window.contentSize().width,
    		rect.height - _window.contentSize().height);
    	Size minSize = new Size(0, 0);

        // minSize.width = Toolbar buttons
        minSize.width = 66; 
        minSize.height = 103;
        // The effective minimum content size is 195 x 103. Frame borders are then added, so
        // borders of 8 x 27 give a window minimum of 203 x 130.
        minSize.width = Math.max(195, minSize.width);

        minSize.width += borders.width;
        minSize.height += borders.height;

        if (rect.width < minSize.width)
        	rect.width = minSize.width;
        if (rect.height < minSize.height)
        	rect.height = minSize.height;
        
    	// The window is resized only when it is actually below the minimum.
    	if (!rect.equals(_window.bounds()))
    		_window.sizeTo(rect.width, rect.height);
        _window.setMinSize(minSize.width, minSize.height);
    }
    
    /** Execute UI modifications for displaying the peerlist. */
    private void _showPeers() {
        _peerListButton.setImage(Bitmap.bitmapNamed(PEERS_SHOWN_IMG));
        _peerListButton.setCommand(HIDE_PEERS_CMD);
        _peerListButton.setTip("Hide Peer List");
        if (_chatter != null) {
        	_chatter.showPeerList();
        }
        _peerListShown = true;
    }

    /** Execute UI modifications for hiding the peerlist. */
    private void _hidePeers() {
        _peerListButton.setImage(Bitmap.bitmapNamed(PEERS_HIDDEN_IMG));
        _peerListButton.setCommand(SHOW_PEERS_CMD);
        _peerListButton.setTip("Show Peer List");
        if (_chatter != null) {
        	_chatter.hidePeerList();
        }
        _peerListShown = false;
    }

    private void _updateWindowTitle() {
        String title = new StringBuffer("Chat! ")
        	.append(_options.getDisplayName())
        	.append(_isPrivate ? " (Private)" : "")
        	.toString();
        if (_window != null)
        	_window.setTitle(title);
    }

    /**
     * Receive notification from peer VizCard or connnection of name or other information change.
     */
    public void notice(WatchableI subject) {
        VizCard peer;

        if (subject == null)
            return; // Sanity

        try {
            // A subject that is not a VizCard raises ClassCastException and is unwatched in the
            // catch block below.
            peer = (VizCard) subject;

            // Changes from anything other than the user or a current peer cause this engine to
            // stop watching that subject.
            if (_user.equals(peer) || _peers.contains(peer)) {
                _delayedCommand(PEER_INFO_CHANGED_CMD, peer);
            } else {
                Debug.debugln(new StringBuffer("###ChatEngine.notice(): noticed change for UNKNOWN ")
                .append(peer.getLocalName())
                .toString());
                ignore(peer);
            }
        } catch (ClassCastException exc) {
            _showDebug("###ChatEngine.notice(): not a vizcard");
            ignore(subject);
        }
    }
    public void notice(WatchableI subject, String changeName) {
    	notice(subject);
    }
    public void notice(WatchableI subject, String changeName, Object changeValue) {
    	notice(subject, changeName);
    }
    public void wiseNotice(final WatchableI subject, final String p, final Object arg) {
        notice(subject, p);
    }

    public void watch(WatchableI obj) { obj.addWatcher(this); }
    public void ignore(WatchableI obj) { obj.removeWatcher(this); }

    /**
     * Perform chat-related command. Command parameter <b>must</b> be one of the static member constant
     * command names.
     *<b>Important:</b> passed command string is assumed to be one of these literals, <b>not</b> a copy! 
     * @param command command string, i.e. method name to execute
     * @param arg argument for command method
     */
    public void performCommand(String command, Object arg) {
        if (command == null) {
            Debug.debugln("###ChatEngine.performCommand(): Null command");
            return;
        }
        // Commands that arrive before _preinitUI() or after _teardownUI() are dropped silently,
        // including delayed commands that were queued before the window closed.
        if (!_uiInited) {
        	return;
        }

        try {
            // Commands are matched by identity, not equals(), which is why the constants are
            // interned. A caller must pass one of these constants; an equal string built elsewhere
            // falls through to the "Invalid command" branch.
            if (command == PROCESS_EVENTS_CMD) {
                _processQueuedEvents();
            } else if (command == NOTIFY_PEER_JOIN_CMD) {
            	_notifyPeerJoin((VizCard) arg);
            } else if (command == NOTIFY_PEER_LEAVE_CMD) {
            	_notifyPeerLeave((VizCard) arg);
            } else if (command == PEER_INFO_CHANGED_CMD) {
            	_peerInfoChanged((VizCard) arg);
            } else if (command == SHOW_PEERS_CMD) {
                _showPeers();
            } else if (command == HIDE_PEERS_CMD) {
                _hidePeers();
            } else if (command == SOUND_ALERT_CMD) {
                handleUserEvent(new ChatEvent(_user, 4)); // alert event
            } else if (command == SET_STYLE_CMD) {
            	_setStyle(arg instanceof MenuItem ? ((MenuItem) arg).title() : (String) arg);
            } else if (command == INIT_UI_CMD) {
            	_initUI();
            } else if (command == REPRINT_HISTORY_CMD) {
                _reprintHistory((VizCard) arg);
            } else if (command == CLOSE_CMD) {
                shutdown();
            } else if (command == SAVE_TRANSCRIPT_CMD) {
                saveTranscript();
            } else {
                Debug.debugln(new StringBuffer("###ChatEngine.performCommand(): Invalid command [")
                .append(command)
                .append("]")
                .toString());
            }
        } catch (ClassCastException exc) {
            Debug.debugln(new StringBuffer("###ChatEngine.performCommand(): [")
            .append(command).append("] with bad argument")
            .toString());
            Debug.printException(exc, true);
        } catch (NullPointerException exc) {
            Debug.debugln(new StringBuffer("###ChatEngine.performCommand(): [")
            .append(command).append("] with null argument")
            .toString());
            Debug.printException(exc, true);
        }
    }

    /**
     * Schedule delayed chat style change from public menu.
     * @param styleName name of the chat style
     */
    public void setStyle(String styleName) { _delayedCommand(SET_STYLE_CMD, styleName); }

    /**
     * Change the chat style.
     * If style is not valid, default to {@link #DEFAULT_STYLE}.
     * @param styleName name of the chat style
     */
    private void _setStyle(String styleName) {
        if (!BaseChatter.getAvailableStyles().contains(styleName)) { 
            styleName = DEFAULT_STYLE;
        }
        if ((_chatter != null) && styleName.equals(_chatter.getStyle()))
            return;

        _setChatter(BaseChatter.newChatter(styleName, this));
    }

    private void _setChatter(BaseChatter chatter) {
        boolean resize;
        View view;
        Size wSize;
        int wHeight;
        int wWidth;
        int wTopMargin;
        int wBottomMargin;
        int wLeftMargin;
        int wRightMargin;

        if (chatter == _chatter)
            return;

        // The old chatter's view is removed and the chatter is detached from this engine before
        // the replacement is installed.
        if (_chatter != null) {
			view = _chatter.getMainView();
            view.removeFromSuperview();
            _chatter.setEngine(null);
        }

        _chatter = chatter;
		if (_chatter == null)
			return;
		resize = false;

        view = _chatter.getMainView();
        wSize = _window.contentSize();
        wTopMargin = 24;
        wBottomMargin = 1;
        wLeftMargin = 0;
        wRightMargin = 0;

        // The chatter view fills the content area below the 24-pixel toolbar, minus 1 pixel at the
        // bottom. Content of 535 x 387 gives a view of 535 x 362.
        wHeight = wSize.height - wTopMargin - wBottomMargin;
        wWidth = wSize.width - wLeftMargin - wRightMargin;

        Size minSize = view.minSize();
        if (wWidth < minSize.width) {
        	resize = true;
        	wWidth = minSize.width;
        }
        if (wHeight < minSize.height) {
        	resize = true;
        	wHeight = minSize.height;
        }
        // The window grows when the new style's view minimum does not fit. It never shrinks here.
        if (resize) {
        	_window.sizeTo(_window.bounds().width - wSize.width + wLeftMargin + wWidth + wRightMargin,
        		_window.bounds().height - wSize.height + wTopMargin + wHeight + wBottomMargin);
        }
        view.moveTo(wLeftMargin, wTopMargin);
        view.sizeTo(wWidth, wHeight);
        view.setHorizResizeInstruction(2);
        view.setVertResizeInstruction(16);
        _window.addSubview(view);

        _chatter.postshow();

        // A new chatter starts empty, so every current peer is added and the full history is
        // reprinted directly, not delayed.
        Enumeration peers = _peers.elements();
        while (peers.hasMoreElements()) {
            _chatter.addPeer((VizCard)peers.nextElement());
        }
        
        _reprintHistory((VizCard) null);
        view.setDirty(true);

        _fixWindowMinSize();
    }

    public Array getPeers() {
        return (Array) _peers.clone();
    }

    /**
     * Add new peer to local peer set, notify in other code.
     * Watch the peer.
     * @param peer peer to add.
     */
    public boolean peerJoined(VizCard peer) {
        // This rejects null, peers already present, and the local user, who is matched by WhoDP
        // URL rather than by object. A false return stops handleEvent() from queuing the join
        // event.
        if ((peer != null) && !_peers.contains(peer) && !peer.getWhodpURL().equals(_user.getWhodpURL())) {
            _peers.add(peer);
            watch(peer);
            _delayedCommand(NOTIFY_PEER_JOIN_CMD, peer);

            return true;
        }

        return false;
    }

    /**
     * Remove a peer and sever the link to it.
     * Stop watching the peer.
     * @param peer the peer to remove.
     */
    public boolean peerLeft(VizCard peer) 
    {
        if (_peers.contains(peer))
        {
            _peers.remove(peer);
            ignore(peer);
            _delayedCommand(NOTIFY_PEER_LEAVE_CMD, peer);
            // The link to the peer is severed only when the peer was actually present.
            _linkManager.severLinkToPeer(peer);
            return true;
        }

        return false;
    }

    private void _notifyPeerJoin(VizCard peer) {
        if (_chatter != null) {
        	_chatter.addPeer(peer);
        }
    }

    private void _notifyPeerLeave(VizCard peer) {
    	if (_chatter != null) {
        	_chatter.deletePeer(peer);
        }
    }
 
    private void _peerInfoChanged(VizCard peer) {
        if (_chatter != null) {
        	_chatter.peerInfoChanged(peer);
        }
    }
    
    void _soundAlert() {
        DingSoundSet.play(ALERT_SOUND);
    }

    /**
     * Process and send user chat event.
     * @param event the user generated ChatEvent
     */
    public void handleUserEvent(ChatEvent event) {
        // The event is sent to peers first and then handled locally, exactly like an incoming
        // event.
        _linkManager.send(event);
        handleEvent(event);
    }
    
    /**
     * Handle a ChatEvent.
     * Join and leave events update the peer set and are only queued if the peer set changed.
     * Add the event to the event queue for subsequent processing.
     */
    public void handleEvent(ChatEvent event) {
    	boolean queueMe = true;
    	
        // Only event types 2 (join), 3 (leave) and 4 (alert) get special handling; every other
        // type is simply queued. The alert sound plays at once on the calling thread, before the
        // event is displayed.
        switch (event.getEventType()) {
        case 2: // join
        	queueMe = peerJoined(event.getOrigin());
            break;
        case 3: // leave
        	queueMe = peerLeft(event.getOrigin());
            break;
        case 4: // alert
            _soundAlert();
            break;
        // default: process quietly
        }
        
        if (queueMe)
        	queueEvent(event);
    }

    /**
     * Dequeue incoming events, print them and add them to the history.
     * Clears the pending flag set by queueEvent().
     */
    private void _processQueuedEvents() {
        ChatEvent event;

        // The queue lock is held while every event is printed and added to history. Threads
        // calling queueEvent() wait until the whole batch is done.
        synchronized(_eventQueue) {
            while (eventInQueue()) {
                event = dequeEvent();

                print(event);
                addToHistory(event);
            }

            _eventPending = false;
        }
    }

    /**
     * Display chat text via current chat style.
     * @param event the chat event to be displayed.
     */
    public void print(ChatEvent event) {
        if (_chatter != null) {
            _chatter.print(event);
        }
    }

    //
    // WindowOwner methods
    //

    public boolean windowWillHide(Window source) {
        if (source == _window) {
            // Confirmation is asked only while peers are connected. Returning false cancels the
            // hide, which keeps the session open.
            if (_peers.size() == 0 || _confirmLeave()) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }
    public void windowDidHide(Window source) {
        // A hidden chat window always ends the session: the link manager leaves, the UI is torn
        // down and the session is unregistered.
        if (source == _window) {
        	shutdown();
        }
    }
    public boolean windowWillShow(Window source) { return true; }
    public void windowDidShow(Window source) {}

    // WindowOwner methods that are stubbed for now
	public void windowDidBecomeMain(Window source) { }
	public void windowDidResignMain(Window source) { }
	public void windowWillSizeBy(Window source, Size sizeDelta) { }

    /**
     * Ask user at the impending termination of this chat session.
     * @return true if the chat session should be left, false otherwise 
     */
    private boolean _confirmLeave() {
        return Alert.confirm("Leave this chat session?", _window.bounds());
    }

    public void leave() {
        if (_linkManager != null)
            _linkManager.leave();
    }

    public void shutdown() {
        leave();
		_teardownUI();
        _unregisterSession(this);
    }

    public void setUser(VizCard user) {
        if (_user == user)
        	return;
    	if (_user != null)
    		ignore(_user);
    	_user = user;
        // The user is watched only while the UI is up. _preinitUI() starts the watch and
        // _teardownUI() stops it.
        if (_uiInited)
        	watch(_user);
    }
    
    public VizCard getUser() { return _user; }

    public String getSessionID() {
        // If the ID has been set to null through setSessionID(), a fresh one is generated on the
        // next read.
        if (_sessionID == null) {
            _generateSessionID();
        }

        return _sessionID;
    }

    public void setSessionID(String sessionID) { _sessionID = sessionID; }

    public void setDisplayName(String displayName) {
        // This is an identity comparison. While _options is still null, getDisplayName() returns
        // null, so a null argument returns here without doing anything.
        if (displayName == getDisplayName())
        	return;
    	
        // Suffixes start at 1 for unnamed sessions and at 2 for taken names. For example, null
        // becomes "Session 1", then "Session 2" if that exists, and a taken "Lobby" becomes "Lobby
        // 2".
        int lastValue = 1;

        synchronized (_sessions) {
            String temp;

            if (displayName == null) {
                temp = DEFAULT_DISPLAY_NAME;
                displayName = new StringBuffer(temp).append(" ").append(lastValue).toString();
            } else 
                temp = displayName;
    
            // The search includes this session, so a name equal to its own current one, but not
            // the same String instance, also receives a suffix.
            while (sessionForName(displayName) != null) {
                lastValue++;
                displayName = new StringBuffer(temp).append(" ").append(lastValue).toString();
            }

            _options.setDisplayName(displayName);
        }
        
        if (_window != null)
        	_updateWindowTitle();
    }

    public String getDisplayName() {
        if (_options == null)
            return null;

        return _options.getDisplayName();
    }

    public void setPrivate(boolean isPrivate) {
        _isPrivate = isPrivate;
        if (_window != null)
        	_updateWindowTitle();
    }

    public boolean isPrivate() { return _isPrivate; }

    public void setLinkManager(PeerLinkManager linkManager) {
        if (_linkManager == linkManager)
        	return;

        _linkManager = linkManager;
        _linkManager.setEngine(this);
    }

    public PeerLinkManager getLinkManager() { return _linkManager; }

    public boolean isAlive() {
        // The session counts as alive whenever a link manager is set. Neither leave() nor
        // shutdown() clears that reference.
        if (_linkManager == null)
            return false;

        return true;
    }

    public void setOptions(ChatOptions options) {
        String tempName = options.getDisplayName();

        // The incoming options temporarily carry the old name, or "Session" if there was none.
        // That way setDisplayName() below compares against a real current value and uniquifies
        // tempName against all registered sessions.
        options.setDisplayName(_options == null ? DEFAULT_DISPLAY_NAME : _options.getDisplayName());
        _options = options;

        setDisplayName(tempName);
    }

    public ChatOptions getOptions() { return _options; }

    public String getUsername() {
        if (_user == null)
            return null;

        return _user.getLocalName();
    }

    public void addToHistory(ChatEvent event) {
        synchronized (_history) {
            _history.addEvent(event);
        }
    }

    /**
     * ChatHistoryOwner method called by ChatHistory whenever it changes..
     */
    public void historyChanged(ChatHistory history) {
        reprintHistory();
    }
    public void reprintHistory() { _delayedCommand(REPRINT_HISTORY_CMD, null); }
    public void reprintHistory(VizCard who) { _delayedCommand(REPRINT_HISTORY_CMD, who); }
    private void _reprintHistory(VizCard who) {
        if (_chatter == null)
            return;

        // A null argument clears and reprints everything; otherwise only the given peer's lines
        // are cleared and reprinted.
        if (who == null)
            _chatter.clear();
        else 
            _chatter.clear(who);
        
        synchronized (_history) {
            if (who == null)
                _history.print();
            else 
                _history.print(who);
        }
    }

    public void saveTranscript() {
        WhoDPSafeFileChooser fileChooser = new WhoDPSafeFileChooser(Application.application().mainRootView(), "Save transcript as...", 1);
        fileChooser.showModally();
        // A null file name means the chooser was cancelled, and nothing is written.
        if (fileChooser.file() != null) {
            File theFile = new File(fileChooser.directory(), fileChooser.file());
            _history.writeTranscriptToFile(theFile);
        }
    }

    public void setHistory(ChatHistory history) {
        _history = history;
        historyChanged(_history);
    }

    private String _generateSessionID() {
    	// The ID has the form "CS" + millis + "C" + counter; time 123456 and count 7 give
    	// "CS123456C7". The shared counter keeps IDs distinct for sessions created in the same
    	// millisecond.
    	StringBuffer idstr = new StringBuffer("CS");
    	long time = System.currentTimeMillis();
    	synchronized (ChatEngine.class) {
    		idstr.append(time).append("C").append(++_cumulativeCount);
    	}
    	_sessionID = idstr.toString();
    	return _sessionID;
    }

    private void _showDebug(String msg)
    {
        Debug.debugln(new StringBuffer("ChatEngine: ")
        .append(msg)
        .toString());
    }

    /**
     * Execute a command later in an event-safe manner.
     * See Application.performCommandLater().
     * @param command the command (a literal) to be performed.
     * @param arg parameter that accompanies command.
     */
    private void _delayedCommand(final String command, final Object arg)
    {
        // Run directly when already on the main thread
        if (Thread.currentThread() == _mainApp.getMainThread()) {
            performCommand(command, arg);
        } else {
            _mainApp.performCommandLater(this, command, arg, false);
        }
    }

    /**
     * Queue a ChatEvent for later processing.
     * @param event the event object to be queued.
     */
    protected void queueEvent(ChatEvent event) {
        if (event != null) {
            synchronized (_eventQueue) {
	            _eventQueue.push(event);
            }
        }
        // Are we still busy processing a previous batch?
        if (!_eventPending) {
	        _eventPending = true;
	        _delayedCommand(PROCESS_EVENTS_CMD, null);
        }
    }

    /**
     * Check the size of the event queue. 
     * @return true if the event queue is not empty, false otherwise
     */
    protected boolean eventInQueue() {
        if (_eventQueue.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * @return event object at top of the event queue; null if the queue is empty.
     */
    protected ChatEvent dequeEvent() {
    	ChatEvent event = null;

        synchronized (_eventQueue) {
            // Popping an empty queue throws InvalidOperationException, which is turned into a null
            // return.
            try {
                event = (ChatEvent) _eventQueue.pop();
            } catch (InvalidOperationException exc) {
                event = null;
            }
        }

        return event;
    }
}
