package welrovik.ding.dinglet;

import welrovik.ding.chat.ChatConnectionManager;
import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.Dinglet;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.ChatDisplayer;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.util.Debug;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class handles serialization etc for (server-side) chat.
 * <p>
 *
 * @see ChatDinglet details on how the handleRequest should work; read this
 * 		first before attempting to read other code in this file.
 * 
 */
public class ChatReceiver extends ChatDinglet {

    private boolean _sessionIDMayChange = false;

	/*************************************
	* PUBLIC INSTANCE METHODS
	*************************************/
   /*************************************
	* Message Properties
	*************************************/
    public boolean wantsMessage(PeerCPRequest req) {
	if (req.getMethod().equals("START")){
	    _sessionID = req.getHeader(CHAT_SESSION_ID_KEY);
	    String theAction = req.getHeader(CHAT_ACTION_KEY);
	    if (JOIN_EXISTING_ACTION.equals(theAction)){
		if (getSession() != null)
		    return true;
		else
		    return super.wantsMessage(req); 
	    }	else 
		return super.wantsMessage(req); 
	}
	return super.wantsMessage(req); 
    }

   /*************************************
	* Communication
	*************************************/

    public PeerCPResponse handleRequest(PeerCPRequest req) {
	takePropertiesFromMessage(req);

	String METHOD = req.getMethod();
	Debug.debugln("ChatReceiver.handleRequest(): method[" + METHOD + "]" + 
		      " session[" + req.getHeader(CHAT_SESSION_ID_KEY) + "]");

	if (METHOD.equals("START")) {

		// sigh, otherwise deal with the message (though usually empty...)
		String messageToDisplay = req.getDataAsString();
		if (messageToDisplay != null && messageToDisplay.length() > 0) {
			// if we're in the business of caching the display text, do it here
			setMessageText(messageToDisplay);
		}
	
		// store the request for later handoff
		_incomingRequest = req;

		// set the session id instance property in the usual place where this'll
		// be preserved in the received message and available after this call.
		_sessionID = req.getHeader(CHAT_SESSION_ID_KEY);

		// ChatDinglet-specific step -- figures out what the client wants to do
		String theAction = req.getHeader(CHAT_ACTION_KEY);
		if (JOIN_EXISTING_ACTION.equals(theAction)){
			if (getSession() != null)
				// If there is a known and live sessionID, accept
				return makeXitionProtoResponse("Join request accepted."); 
			else 
				// If there was no matching session, refuse this request.
				return makeNotAcceptedResponse("Session not found.");
		}

		// okay, guess we're starting a new chat. Which means we need to find out
		// whether or not it may be private
		else if (NEW_REQUEST_ACTION.equals(theAction)){
		    _isPrivate =
			req.getHeaderAsBoolean(CHAT_PRIVATE_KEY);
		    _sessionIDMayChange =
			req.getHeaderAsBoolean(CHAT_SESSION_ID_MAY_CHANGE_KEY);
			
			// reset response instance variable so we have a way to block until it is
			// set correctly (after user clicks YES or NO).
		    _response = null;	

			// add this request to user's inbox (will pop open popup inbox immediately)
			addPendingTo(parent);
			// wait for the user's answer
			while (_response == null) {
		            try { Thread.sleep(100); } catch (InterruptedException e) {
		                Thread.currentThread().interrupt();
		                return makeNotAcceptedResponse("Request interrupted.");
		            }
			}
			// The session stands under its ID before the 101 goes out: the inviter's CONNECT then
			// makes the other members JOIN here at once, and takeOverStreams picks it up.
			if (_response.getCode() == PeerCPResponse.XITION_PROTO && getSession() == null)
			    newEngine().setSessionID(_sessionID);
		}
		else
			return makeBadRequestResponse("Unknown chat action.");

		_response.setHeader(CHAT_PRIVATE_KEY,_isPrivate);
		_response.setHeader(CHAT_SESSION_ID_KEY,_sessionID);
		return _response;
	} else {
		return makeBadRequestResponse("Chat doesn't handle " + "OPTION" +
									  " requests.");
	}
		
    }

    public void takeOverStreams(InputStream in, OutputStream out) {
	if (_sessionID == null)
	    return;

	ChatEngine eng = getSession();

	if (eng == null){
	    eng = newEngine();
	    eng.setSessionID(_sessionID);

	    registerEngine(eng);
	}

	/** This may be another connection for the same session */
	eng.startup();

	((ChatConnectionManager)eng.getLinkManager()).addConnection(primaryPeerCard(),in,out);
	return;
    }

   /*************************************
	* Dinglet OVERRIDES METHODS 
	*************************************/
	/** Chat is displayed as a special subdinglet that spawns from the
	 * sender's Dinglet instance, hence the displayText() method here
	 * returns a placeholder string for blank messages.
	 */
	public String displayText (){
	    String msgText = messageText();
	    if (msgText == null || msgText.equals("\n") || msgText.length() == 0) {
		setMessageText("(No subject given)");
		return "(Chat request)";
	    }

	    return super.displayText();
	}



    public void openFrom(Dinglet D){

	ChatDisplayer CD=new ChatDisplayer(this);
	CD.setMessageText(displayText());
	((EventDisplayer)CD).show();
	super.openFrom(D);

    }
   /*************************************
	* The user has accepted an incoming chat request.
	*************************************/
	public void accept() {
		_response = makeXitionProtoResponse("Accepting request.");
	}

   /*************************************
	* The user has refused an incoming chat request.
	*************************************/
	public void deny() {
		_response = makeNotAcceptedResponse("Denying request.");
	}

   /*************************************
	* Getters
	*************************************/

    public boolean sessionChangeAllowed () {
	return _sessionIDMayChange;
    }

 }
