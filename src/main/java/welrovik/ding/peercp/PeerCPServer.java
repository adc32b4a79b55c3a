package welrovik.ding.peercp;

import welrovik.ding.client.DingletHarness;
import welrovik.util.ByteUtils;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * PeerCPServer is the listens for incoming connections, the class
 * ding.peercp.PeerCPServerConnection handles the connections.  It is
 * PeerCPRegistry that makes the links from the message to the Dinglet
 * or appPart.  The Dinglet then interprets the request and does
 * whatever it is supposed to do.
 *
 */
public class PeerCPServer implements Runnable {

  //////////////////////////////////////////////////////////////////////
  // data

  /**
   * Default PeerCP port.
   */
  public final static int DEFAULT_PEERCP_PORT = 2222;

  private int _port;
  private URL _serverBase;
  private ServerSocket _server;
  private InetAddress _prefAddress;

  private DingletHarness _app;

  private volatile boolean _keepRunning;
  private boolean _runDingScope;
  private DatagramSocket _udpSocket;

  //////////////////////////////////////////////////////////////////////
  // constructor & what-not

  /**
   * Creates a new PeerCPServer on the given port.  It creates the
   * server immediately so it can update its URL to be accurately
   * useful.
   *
   * @param port The port to run PeerCP on.
   *
   * @param app The harness that requests will launch dinglets in.
   *
   * @exception IOException if the port cannot be bound.
   */
  public PeerCPServer(int port, DingletHarness app, boolean runDingScope, DatagramSocket udpSocket) throws IOException {
    this(port, app, runDingScope, udpSocket, null);
  }

  /**
   * Creates a new PeerCPServer on the given port.  It creates the
   * server immediately so it can update its URL to be accurately
   * useful.
   *
   * @param port The port to run PeerCP on
   *
   * @param app The harness that requests will launch dinglets in.
   *
   * @param pref The preferred address to use.
   *
   * @exception IOException if the port cannot be bound.
   */
  public PeerCPServer(int port, DingletHarness app, boolean runDingScope, DatagramSocket udpSocket, InetAddress pref) throws IOException {
    super();

    // make sure that we can handle peercp urls
    Handler.install();

    // Backlog is 50 when a preferred address is bound. Otherwise the server listens on all local
    // addresses.
    _prefAddress = pref;
    _port = port;
    if (_prefAddress == null) {
      _server = new ServerSocket(_port);
    } else {
      _server = new ServerSocket(_port, 50, _prefAddress);
    }
    _app    = app;
    _keepRunning = true;
    _runDingScope = runDingScope;
    _udpSocket = udpSocket;

    // Construction still goes on with a null harness; connections will be handed null.
    if (_app == null) Debug.debugln("HEY! Someone's handing in a NULL DingletHarness to the PeerCPServer!");

    // set up server identity, which makes it itself useful
    updateServerBase();

    Debug.debugln("PeerCP server up on port " + port);
  }

  //////////////////////////////////////////////////////////////////////
  // methods (incl. "getter/setter"s)

  /**
   * Updates the peercp:// URL
   */
  public void updateServerBase() {
    String selectedAddress;

    try {
      if (_prefAddress == null) {
        selectedAddress = ByteUtils.ipStringFor(InetAddress.getLocalHost().getAddress());
      } else {
        selectedAddress = ByteUtils.ipStringFor(_prefAddress.getAddress());
      }

      if (_port != DEFAULT_PEERCP_PORT) {
        selectedAddress = selectedAddress + ":" + Integer.toString(_port);
      }

      _serverBase = new URL("peercp://" + selectedAddress);

      Debug.debugln("PeerCPServer.updateServiceBase() to " + selectedAddress);
    } catch (IOException ioe) {
      Debug.debugln("@@@ PeerCPServer.updateServerBase() IOException");
    }

  }

  /**
   * Returns the port the server is running on.
   */
  public int getPort() {
    return _port;
  }

  /**
   * Returns the server base URL of the server.
   */
  public URL getServerBase() {
    return _serverBase;
  }

  /**
   * Starts the server in a separate thread.
   */
  public void startup() {
      Thread runner = new Thread(this);
      runner.setName("PeerCPDaemon");
      runner.start();
  }

  /**
   * Closes the server.
   */
  public void shutdown() {
      // On Unix the socket is left open, so run only exits after accept next returns or fails.
      if (!PlatformUtils.isUnix()) {
	  try {
	      _server.close();
	  } catch (IOException e) {
	      Debug.printException(e);
	  }
      }

      // Checked only between accepts, so a blocked accept is not broken by this alone.
      _keepRunning = false;
  }

  /**
   * Implmentation of the Runnable interface.
   */
  public void run() {
    Socket socket;

    while (_keepRunning) {
      try {
        socket = _server.accept();

        Debug.println("PeerCP connection received from "+socket.getInetAddress().getHostAddress());
	// Each connection starts its own thread in its constructor, so this loop goes straight back to
	// accept.
	new PeerCPServerConnection(socket, _app, 
				   _runDingScope,
				   _udpSocket);
      } catch (IOException ioe) {
        // A failed accept or connection setup is logged, and the loop keeps serving.
        Debug.debugln("PeerCPServer exception:" + ioe.getClass().getName() + "\nmessage: " + ioe.getMessage());
      }
    }

    Debug.debugln("PeerCP server shutdown on port "+_port);
  }
}
