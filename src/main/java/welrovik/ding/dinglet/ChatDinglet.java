package welrovik.ding.dinglet;

import welrovik.ding.chat.ChatConnectionManager;
import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.whodp.entities.VizCard;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import jgl.Container;
import jgl.HashMap;

import netscape.application.Bitmap;

/**
 * This class provides a basis for all types of chat server and client.
 * It acts as a base for subclasses to handle sending out a new chat request,
 * as well as receiving and handling them. The degenerate case is when a peer
 * is both sending and receiving requests.
 * <p>
 * To distinuish among the various types of requests, a <code>Chat-Action</code>
 * header value is included in the request header. This may contain one of two
 * constant values.
 * <ul>
 *    <li><code>"RQST"</code> indicates a new chat request. The sending peer must
 *        also decide whether the chat is to be private(<code>true</code>) or
 *        not(<code>false</code>). Every request is assigned a session ID by the
 *        sender, which must be unique.</li>
 *    <li><code>"JOIN"</code> indicates a request to join an existing and running
 *    	  chat session. The joining peer must specify the known <code>Chat-Session-ID
 *    	  </code> of the running session, and the request must match that
 *    	  existing ID.</li>
 * </ul>
 *
 * @see ChatReceiver details of how a particular type of chat server should
 * 		work.
 * @see ChatSender details of how a particular type of chat client would work.
 */
public class ChatDinglet extends Dinglet {
/**
 * Identifier for this dinglet type. 
 */
	public static final String		DINGLET_TYPE		= "CHAT";
	public static final String		DINGLET_KIND		= "Chat";

	public static String            NEW_REQUEST_ACTION = "RQST";
	public static String            JOIN_EXISTING_ACTION = "JOIN";

	protected static String         CHAT_SESSION_ID_KEY = "Chat-Session-ID";
	protected static String         CHAT_ACTION_KEY = "Chat-Action";
	protected static String         CHAT_PRIVATE_KEY = "Chat-Private";
	protected static String         CHAT_SESSION_ID_MAY_CHANGE_KEY = "Chat-Session-ID-May-Change";


	/*************************************
	* PROPERTIES
	*************************************/
	/** The connection this dinglet stores */
	protected PeerCPClientConnection _connection;
	/** On the Server side incoming requests are stored here while waiting for a
		response from the GUI (a PeerCPResponse instance (either an XITION_PROTO
		if user accepts, or NOT_ACCEPTED if the request is refused) in
		non-blocking handleMessage methods*/
	protected PeerCPRequest _incomingRequest;
	/** the response to that request */
	protected volatile PeerCPResponse _response;
	/** Unique ID for this session (non-private chat). */
	protected String _sessionID;
	/** Is the chat closed to outsiders (false by default)? */
	protected boolean _isPrivate = false;

   /*************************************
	* CLASS METHODS (STATIC)
	*************************************/

    /**
	 * The CHAT dinglet doesn't actually use this method; ChatReceiver
	 * implements it.
     */
    public PeerCPResponse handleRequest(PeerCPRequest req){
		throw new NoSuchMethodError("This method is implemented by ChatReceiver." +
									" Why is it getting called here?");
    }

    /**
	 * The CHAT dinglet doesn't actually use this method; ChatReceiver
	 * implements it.
     */
	public void takeOverStreams(InputStream in, OutputStream out) {
		throw new NoSuchMethodError("This method is implemented by ChatReceiver." +
									" Why is it getting called here?");
	}


    /**
	 * installs this Dinglet as a handler for the specified dinglet-type with the
	 * PeerCPRegistry, using ChatReceiver for receiving and ChatSender for
	 * sending.
	 */
    public static void install() {
		PeerCPRegistry.setReceivingHandler(DINGLET_TYPE,new ChatReceiver().getClass()); 
		PeerCPRegistry.setSendingHandler(DINGLET_TYPE,new ChatSender().getClass()); 
    }

	/*************************************
	* PUBLIC INSTANCE METHODS
	*************************************/

   /*************************************
	* Chat Dinglet Properties
	*************************************/

    /**
     * The unique name of the dingletType that this dinglet handles.
     */ 
    public String dingletType() {
	return DINGLET_TYPE;
    }

	public Bitmap getIcon ()
	{	return Bitmap.bitmapNamed(DingPrefs.chatImage());	}


    /************************************************************************
     * Return a minimal kind-of-dinglet name [eg. "Chat"]
     */
    public String dingletKind() {
	return DINGLET_KIND;
    }
	
   /*************************************
	* Communication 
	*************************************/

	/**
	 * @param vizCard of the remote peer.
	 */
	public void initiate(VizCard remotePeerCard) {
		return;
	}
	public void initiate(Container args) {
		return;
	}
    
    /**
     * Sends local dinglet's data to remote peer in a peerCP message.
	 * Implemented by ChatSender.
     */
    public void send() {
    	throw new NoSuchMethodError("This method is implemented by " +
									"ChatSender. Why is it getting called here?");
    }

	
   /*************************************
	* GUI
	*************************************/

    public void openFrom(Dinglet D){ super.openFrom(D); }

	public void compose(DingletHarness dH, Vector PV) {
		throw new NoSuchMethodError("This method is implemented by ChatSender." +
									" Why is it getting called here?");
	}
	
	public ChatEngine newEngine() {

		ChatEngine eng =
			new ChatEngine(parent.hostedVizCard(),
						   new ChatConnectionManager(parent));

		//If this is the client side of the conversation then set the name of
		//the subdisplayer title
		if (primaryPeerCard() != null)
			eng.setDisplayName(primaryPeerCard().getLocalName());

		eng.setPrivate(_isPrivate);
		return eng;
	}

	public ChatEngine getSession() {
		return ChatEngine.sessionForID(_sessionID);
	}

	public void registerEngine(ChatEngine eng) {

		eng.startup();
	}

	public ChatEngine newRegisteredEngine() {
		return newEngine();
	}

	/**
	 * Map of visible ID (salutation) to session ID.
	 */
	public HashMap getDisplayNameMap () {
		return ChatEngine.getDisplayNameMap();
	}

	/** 
	 * Map of current session IDs to ChatEngine instances 
	 */
	public HashMap getSessionIDMap()
	{
		return ChatEngine.getSessionIDMap();
	}

	/**
	 * Set this dinglets session id to use when composing
	 * a message. 
	 */
	public void setSessionID(String s)
	{
		_sessionID = s;
	}

	public String getSessionID()
	{
		return _sessionID;
	}

	/**
	 * Is this dinglet intended to be used in a private chat?
	 */
	public void setPrivate(boolean p)
	{
		_isPrivate = p;
	}

	public boolean isPrivate()
	{
		return _isPrivate;
	}
	
	/*************************************
	* Dinglet OVERRIDES METHODS 
	*************************************/

	// Whether chat requests are kept in the inbox is a user preference.
	public boolean isToBeKeptOnReceipt() {
		return DingPrefs.inboxKeepChatRequests();
	}
    
}
