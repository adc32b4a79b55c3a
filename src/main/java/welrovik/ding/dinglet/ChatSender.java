package welrovik.ding.dinglet;

import welrovik.ding.chat.ChatConnectionManager;
import welrovik.ding.chat.ChatEngine;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.ChatComposer;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.ui2.DingletStatus;
import welrovik.ding.ui2.EventComposer;
import welrovik.ding.ui2.ProgressAdmirer;
import welrovik.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Vector;

/**
 * A Dinglet for managing the client-side of a chat session.  This class acts
 * as a temporary Dinglet object that is created for a piece of outbound
 * chatting information.
 */
public class ChatSender extends ChatDinglet
  implements		  Runnable,ProgressAdmirer {				     
  ////////////////////////////////////////// other initializers /
  public ChatSender() {
  }

  /* established a connection with a remote machine */
  public boolean connect(String connectionType) {

    // Cleared on every attempt, so a later denied request is not reported with an earlier
    // attempt's exception.
    _sendException = null;
    _response = null;

    // establish a new connection...
    try {
      _connection = new PeerCPClientConnection(primaryPeerCard());
    } catch (PeerOfflineException e) {
      sendFailedError();                                        // error to user.
      return false;
    } catch (MalformedURLException mue) {
      Alert.error("This peer's address is corrupted.");
      return false;
    } catch (IOException e) {
      Debug.debugln("ChatSender.connect(): IOException caught");
      _sendException = e;
      return false;
    }

    ChatEngine session = getSession();

    // if the message was empty, substitute in something ...
    String message = (messageText() == null ? "" : messageText());

    //...and make a new peercpRequest for it.
    PeerCPRequest peercpRequest = makeRequest("START", getRequestURL(primaryPeerCard()),
                                              message);

    peercpRequest.setHeader(CHAT_SESSION_ID_KEY,_sessionID);
    peercpRequest.setHeader(CHAT_ACTION_KEY,connectionType);
    peercpRequest.setHeader(CHAT_PRIVATE_KEY,_isPrivate); 
    // Tells the peer it may substitute its own session ID, true only for a public session whose UI
    // has not started.
    peercpRequest.setHeader(CHAT_SESSION_ID_MAY_CHANGE_KEY,
                            (! _isPrivate) && (! session.uiHasInited()));

    //send off the request and await response
    _response = null;
    // A null _response after this block means no reply arrived. _sendException then says why.
    try {
      _response = _connection.makeRequest(peercpRequest);
    } catch (PeerCPProtocolException pcppe1) {
      _sendException = pcppe1;
      _response = null;
    } catch (IOException ioe1) {
      _sendException = ioe1;
      _response = null;
    }

    // Sanity check the response for the given request.
    if ((_response != null) && (_response.getCode() == 101)) {

      // Session ID test ...
      try {
        // getHeader() may return null ...
        String responseSessionID = _response.getHeader(CHAT_SESSION_ID_KEY);
	// For a private session, or one whose UI already exists, the local ID must stay. A different
	// ID from the peer is only logged.
	if ((_isPrivate) || (session.uiHasInited())) {
	  if ((responseSessionID != null) && (!responseSessionID.equals(_sessionID))) {
	    Debug.debugln("###ChatSender.connect(): Remote peer returned bad session ID.");
	  }
	} else {
	  // the remote peer may hand back a different session ID; adopt it
	  if ((responseSessionID != null) && (!responseSessionID.equals(_sessionID))) {
	    // This adoption happens only for public sessions with no UI yet, which matches the
	    // MAY_CHANGE header sent above.
	    _sessionID = responseSessionID;
	    // getSession() is asked again after _sessionID changed. If it returns a session, that is
	    // only logged and nothing is renamed.
	    if (getSession() == null) {
	      session.setSessionID(_sessionID);
	    } else {
	      Debug.debugln("###ChatSender.connect(): Remote peer returned new session ID already corresponding to one of mine.");
	    }
	  }
	}

	// If the peer does not echo the private flag as true, the session falls back to public instead
	// of failing.
	if (_isPrivate) {
	  boolean remotePrivate = _response.getHeaderAsBoolean(CHAT_PRIVATE_KEY);
	  if (! remotePrivate) {
	    Alert.notify(primaryPeerCard().getLocalName()+" does not seem to have a version"+
			 " of Ding! support private chat sessions. Cancelling privacy.");
	    session.setPrivate(false);
	  }
        }

        // The session is started before its streams are registered with the connection manager.
        session.startup();

        ChatConnectionManager cm = (ChatConnectionManager)session.getLinkManager();
        InputStream ins = _connection.getInputStream();
        OutputStream outs = _connection.getOutputStream();
        cm.addConnection(primaryPeerCard(),ins,outs);
        return true;
      } catch (PeerCPProtocolException pcppe) {
        Debug.debugln("ChatDinglet.connect(): could not retrieve streams after XITION_PROTO");
        Debug.printException(pcppe,true);
        _sendException = pcppe;
        _response = null;
        return false;
      }
    } else {
      return false;
    }
  }

  /* Opens up a ChatComposer dialog for this dinglet, complete with
     target nodes.  */
  public void compose(DingletHarness harness, Vector target) {
    ChatComposer composer = new ChatComposer(harness,this);
    ((EventComposer)composer).setNodes(target);
    ((Dialog)composer).show();
  }

  /* checks for null engines and sends off a new thread, then returns. */
  public void send() {
    // A new engine is made only on the first send. Later sends reuse the existing session and its
    // ID.
    if (getSession() == null) {
      ChatEngine engine = newRegisteredEngine();
      // newRegisteredEngine assigns a sessionID
      _sessionID = engine.getSessionID();
    }
    // otherwise we already have a sessionID.
    new Thread(this).start();
  }

  /**
   * Runs on its own thread so the connect and status dialog do not block the caller.
   */
  public void run() {_doSend();}

  private void _doSend() {
    DingletStatus status
      = new DingletStatus("Chat: Connecting to "+primaryPeerCard().getLocalName());
    status.notifyOnCancel(this);
    status.show();

    boolean success = connect(NEW_REQUEST_ACTION);
    status.hide();
    if (! success) {
      ChatEngine session = getSession();
      // Only a session whose window never appeared is shut down; an open chat window stays.
      if (! session.uiHasInited()) {
        session.shutdown();
      }
      // A reply that came back but was not 101 counts as a denial. No reply with a stored
      // exception counts as an error.
      if (_response != null) requestDenied();
      else if (_sendException != null) requestErrored();
    }
  }

  public void requestDenied() {    // dialog to user
    Alert.error("Your chat request was denied.");
  }

  public void requestErrored() {
    Alert.error("A remote or network error occured while waiting for response: "+_sendException.getMessage());
  }

  /**
   * Joins an existing session by ID without creating an engine, then connects on a new thread.
   */
  public void requestJoinSession(String id) {
    _sessionID = id;
    new Thread(this).start();
    return;
  }

  ////////////////////////////////////////// ProgressAdmirer ///

  public void actionCancelled() {
    if (_connection != null) _connection.cancel();
  }

  ////////////////////////////////////////// instance variables /
  private Exception _sendException;
}
