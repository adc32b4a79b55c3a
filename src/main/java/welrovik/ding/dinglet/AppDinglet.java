package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.AppComposer;
import welrovik.ding.ui2.AppDisplayer;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.ui2.DingWindow;
import welrovik.ding.ui2.DingletStatus;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.ProgressAdmirer;
import welrovik.ding.util.WatchableSet;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Config;
import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import jgl.Container;

import netscape.application.Bitmap;

public class AppDinglet extends Dinglet implements Runnable, ProgressAdmirer {
	/* @invariant ((_connection == null && incomingRequest == null && _response == null) || 
	*             (_response == null) || (incomingRequest == null)) 
	*/

	/**
	* Identifier for this dinglet type. 
	*/
	public static final String     DINGLET_TYPE         = "APP";

	/**
	* Human-readable name for this dinglet kind. 
	*/  
	public static final String     DINGLET_KIND         = "External Application";

	/**
	* Request header key carrying this app's associated app ID. 
	*/

	public static final String APP_ID_KEY = "appID";

	public static final String SESSION_KEY = "session";

	public static WatchableSet appIDs;

	/* The connection this app stores */
	protected PeerCPClientConnection _connection;

	/* the request */
	protected PeerCPRequest _incomingRequest;

	/* the response to that request */
	protected PeerCPResponse _response;

	/** Name of this App */
	protected String _appID;

	public void actionCancelled ()
	{
		Debug.println("App cancelled");
		if (_connection != null) {
			_connection.cancel();
			_connection.shutdown();
		}
		((DingWindow)statusDialog).hide();
	}


	public static Enumeration appIDs()
	{
		try
		{
			return Config.getConfig().list("externalapps");
		} catch (Exception E)
		{
			return null;
		}
	}

	public static String nameForAppID (String ID)
	{
		return AppShortcut.shortcutForID(ID).logicalName();
	}
	
	static void initApps ()
	{

		appIDs = new WatchableSet();
		// app settings are read from the config
		Config C = Config.getConfig();

		// go through them all and record each app id
		Enumeration E = null;
		try { E = C.list("externalapps"); } catch (Exception e) {}
		while (E != null && E.hasMoreElements())
		{
			String s = (String) E.nextElement();
			appIDs.add(s);
			AppShortcut.shortcutForID(s);
		}
	}


   /*************************************
	*
	*              CONSTRUCTORS
	*
    *************************************/

	/**
	* default constructor
	*/
    public AppDinglet()
	{
	}


	/**
	* constructor with an associated dingletHarness.
	* @param _dingletHarness the harness that will contain me.
	*/
    public AppDinglet(DingletHarness _dingletHarness)
	{
		super(_dingletHarness);
    }

   /*************************************
	*
	*         CLASS METHODS
	*
    *************************************/

	/**
	 * installs this Dinglet as a handler for the specified dinglet-type with the
	 * PeerCPRegistry.
	 */
    public static void install()
	{
		// register for APP dinglets
		PeerCPRegistry.setHandler(DINGLET_TYPE,new AppDinglet().getClass()); 
    }

    /**
     * The unique name of the dingletType that this dinglet handles.
     */ 
    public String dingletType() {
		return DINGLET_TYPE;
    }



	public Bitmap getIcon ()
	{	return Bitmap.bitmapNamed(DingPrefs.appImage());	}

    /************************************************************************
     * Return a minimal kind-of-dinglet name [eg. "Chat"]
     */
    public String dingletKind() {
		return DINGLET_KIND;
    }


	/**
	 * "normally" overridden by subclasses. Might do nothing.
	 * @param vizCard of the remote peer.
	 */
	public void initiate(VizCard remotePeerCard) {
		return;
	}


	public void initiate(Container items) {
		return;
	}


	public void setAppID (String ID)
	{
		System.out.println("Setting app id: " + ID);
		_appID = ID;
  }

	public String appID ()
	{
		return _appID;
	}


	/**
	 * "normally" overridden by subclasses. Might do nothing.
	 * Sends local dinglet's data to remote peer in a peerCP message.
	 */
	public void send(){
		(new Thread(this)).start();
		return;
	}

	public void run() {
		_doSend();
	}

	public void doAccept() {
		PrintStream out = new PrintStream(_outStream);
		DataInputStream in = new DataInputStream(_inStream);
		out.println(ACCEPT_CMD);

		try {
			String inLine = in.readLine();
			if (inLine.equals(PROCEED_CMD)) {
				AppShortcut S = AppShortcut.shortcutForID(_appID);
				S.accept(primaryPeer);
			} else {
				Alert.error("Error accepting app connection");
			}
		} catch (Exception e) {
			Alert.error("Error accepting app connection");
			return;
		}
		return;
	}

	public void doNotAccept() {
		PrintStream out = new PrintStream(_outStream);
		out.println(DENY_CMD);
		return;
	}

	public static final String ACCEPT_CMD = "session";
	public static final String DENY_CMD   = "deny"; 
	public static final String CANCEL_CMD = "cancel"; 
	public static final String PROCEED_CMD = "proceed";

	void waitToInitiate ()
	{
		try {
			DataInputStream in = new DataInputStream(_inStream);
			PrintStream out = new PrintStream(_outStream);
			String line = in.readLine();
			if (line.equals(ACCEPT_CMD))
			{
				AppShortcut S = AppShortcut.shortcutForID(_appID);
				S.initiate(primaryPeer);
				out.println(PROCEED_CMD);

			} else if (line.equals(DENY_CMD))
			{
				Alert.notify("App connection was denied");
			}

		    ((DingWindow)statusDialog).hide();
		} catch (Exception e)
		{
			Alert.error("Problem initiating app: " + e);
		}

		_connection.shutdown();
	}
	/**
 	 * Sends local dinglet's message to remote peer in a PeerCPRequest.
	 */
	void _doSend() {
		statusDialog = new DingletStatus("App: Connecting to " + primaryPeerCard().getLocalName());
		statusDialog.notifyOnCancel(this);
		((Dialog)statusDialog).show();

		try {

			if (!primaryPeer.boolFor("on")) {
				throw new PeerOfflineException(primaryPeer.getLocalName() +
											 " has gone offline.");
			} 

			// set up new intializing connection to this peer
			_connection = new PeerCPClientConnection(primaryPeer); 

			// make the START request
			PeerCPRequest pReq = makeRequest("START",
											 getRequestURL(),
											 messageText());
			pReq.setHeader(APP_ID_KEY,_appID);

			// send the request and get the response
			PeerCPResponse pResp = _connection.makeRequest(pReq);

			// There are a million ways out of this switch; main happy path is
			// the one below:
			switch (pResp.getCode()) {
			case 101: // see if the peer wants to init
				// take over the streams
				takeOverStreams(_connection.getInputStream(), _connection.getOutputStream());
				// don't forget to hide status dialog ()
				waitToInitiate();
				return;

			case 404:
			case 403:
				sendFailedError();
				return;
			}
			_connection.shutdown();
			((DingWindow)statusDialog).hide();
		} catch (PeerOfflineException e) {
			sendFailedError();
			return;
		} catch (MalformedURLException e) {
			Alert.error("This peer's address is corrupted.");
			return;
		} catch (IOException e) {
			if (_connection != null) _connection.shutdown();
			((DingWindow)statusDialog).hide();
			Alert.error("A network error has occurred.");
			return;
		} catch (PeerCPProtocolException e) {
			if (_connection != null) _connection.shutdown();
			((DingWindow)statusDialog).hide();
			sendFailedError();
			return;
		}
	} 




   /*************************************
	*              SERVER
    *************************************/

	public PeerCPResponse handleRequest(PeerCPRequest req) {
		takePropertiesFromMessage(req);

		String METHOD = req.getMethod();

		if (METHOD.equals("START")) {
			// sigh, otherwise deal with the message
			String messageToSend = req.getDataAsString();
			setMessageText((messageToSend == null)?"":messageToSend);

			// get the id for this app
			setAppID(req.getHeader(APP_ID_KEY));
	

			addPendingTo(parent);
			// If not accepted, return an error code; else init
			// Very non-blocking...
			return makeXitionProtoResponse(ACCEPT_CMD);
			
		} else {
			return makeBadRequestResponse("APP doesn't handle " + "START" +
										  " requests.");
		}
    }


    public void compose(DingletHarness dH, Vector PV)
	{
		try
		{
			Enumeration E = Config.getConfig().list("externalapps");
			if (E != null)
				(new AppComposer(dH, this)).show();
			else
				Alert.notify("You have no external apps defined in your preferences.");
		} catch (Exception e)
		{
			Alert.notify("You have no external apps defined in your preferences.");
		}

	}

    public void openFrom(Dinglet D) {
	AppDinglet CD=(AppDinglet)D;
	// not a bug, the app shortcut is created n stuff
	AppShortcut S = new AppShortcut(CD.appID());
	if (S != null)
	{
		AppDisplayer CDo = new AppDisplayer(CD);
		EventDisplayer ED = (EventDisplayer)CDo;
		ED.show();
	} else {
			Alert.notify("A peer attempted to initiate an unknown exteral app.");
		return;
	}
    }


	InputStream _inStream;
	OutputStream _outStream;

 	/** Keeps the connection's streams for the app handshake. */
    public void takeOverStreams(InputStream in, OutputStream out) {
		_inStream = in;
		_outStream = out;
		return;
	}
    
	DingletStatus statusDialog;
}
