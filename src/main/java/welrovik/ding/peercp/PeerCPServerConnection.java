/*
 * Serves one accepted PeerCP connection on its own thread. The constructor wraps the socket's
 * streams and starts run. run reads the first request and takes one of two paths. With dingscope
 * on, a "911" method hands the socket to the scope spawner. Otherwise the handler is looked up by
 * URL and its responses are sent back. Each code sent goes through _setState, which sets the
 * _tcpUp/_pcpUp flags that keep the request loop going. A 101 lets the handler take over the raw
 * streams. The public stream getters wait until PeerCP mode ends.
 */
package welrovik.ding.peercp;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;

import netscape.application.Application;

public class PeerCPServerConnection implements Runnable {

  /** socket for talking to the client */
  private Socket _sock;

  /** deals with reading request messages */
  private PeerCPMessageInputStream _in;

  /** deals with sending response messages */
  private PeerCPMessageOutputStream _out;

  /** the handler that takes care of the (cxion) connection */
  private PeerCPHandler _handler;

  /** the harness that handed in this connection */
  private DingletHarness _app;

  private volatile boolean _tcpUp, _pcpUp, _errored;
  private InputStream _rawIn;
  private OutputStream _rawOut;
  private boolean _loop;
  private boolean _done;

  /** should this client run in-dingscope */
  private boolean _runDingScope;

  /** the UDP socket for this client, should we need it */
  private DatagramSocket _udpSocket;

  /** sets up the message streams and starts the connection thread */
  PeerCPServerConnection(Socket socket, DingletHarness app, boolean runDingScope, DatagramSocket udpSocket) throws IOException {
    super();

    // The flags start false and only go true once both message streams exist. If getting a socket
    // stream throws, the constructor fails before the thread starts.
    _tcpUp = _pcpUp = _errored = false;
    _loop = true;
    _done = false;
    _sock = socket;
    _app  = app;
    _rawIn  = _sock.getInputStream();
    _rawOut = _sock.getOutputStream();
    // run casts every message read from this stream to PeerCPRequest.
    _in   = new PeerCPMessageInputStream(_rawIn, PeerCPMessageInputStream.SERVER);
    _in.setInetAddress(socket.getInetAddress());
    _out  = new PeerCPMessageOutputStream(_rawOut);
    _pcpUp = true;
    _tcpUp = true;
    _runDingScope = runDingScope;
    _udpSocket = udpSocket;

    // off we go on our own thread...
    Thread cxionThread = new Thread(this);
    cxionThread.start();
  }

  // implementing Runnable:

  public void run() {
    Debug.println("server conn thread started");
    PeerCPRequest req;
    boolean dingletFault = false;

    try {
      req = (PeerCPRequest)_in.readMessage();

      // The socket goes to the scope spawner and the thread ends without sending a response or
      // closing the socket.
      if (_runDingScope && req.getMethod().equals("911")) {
	PeerCPRegistry.scopeSpawn(_sock, _udpSocket);
	return;
      }

      // A null handler is answered with a 403 below.
      _handler = PeerCPRegistry.getReceivingHandler(req.getURL());

      if (_handler instanceof Dinglet) {
        ((Dinglet)_handler).setParent(_app);

        // A missing requestor sets dingletFault, which picks the forbidden message only when the
        // handler then declines the request.
        PeerVizCard requestor = req.getRequestor();

        if (requestor != null) {
          ((Dinglet)_handler).setPrimaryPeer(requestor);
        } else {
          dingletFault = true;
        }
      }

      if ((_handler != null) && _handler.wantsMessage(req)) {
        Debug.println("Got " + _handler.getClass() + " to handle "+req.getURL());
        _handleMessage(_handler, req);

        // Later requests on the same connection go to the same handler. The loop ends once a sent
        // code clears a flag in _setState: 200 clears both, and 101 clears _pcpUp.
        while (_tcpUp && _pcpUp) {
          req = (PeerCPRequest)_in.readMessage();
          Debug.println("CONTINUING message: " + req);

          _handleMessage(_handler, req);

          req = null;
        }

        // The streams and socket are dropped here, not closed, because _setState has already
        // closed or handed over the streams.
        _done = true;
        _in = null;
        _out = null;
        _sock = null;
      } else {
        // Every rejection is a 403, so _sendResponse then calls _setState(403), which closes the
        // message streams.
        if (dingletFault) {
          _sendResponse(((Dinglet)_handler).makeForbiddenResponse("Could not resolve your WHODP URL"));
        } else {
          if (_handler == null) {
            _sendResponse(new PeerCPResponse(PeerCPResponse.FORBIDDEN, "No dinglet to handle " + req.getURL()));
          } else {
            _sendResponse(new PeerCPResponse(PeerCPResponse.FORBIDDEN, "Rejected by Dinglet for "+req.getURL()));
          }
        }
      }
    } catch (IOException e) {
      // Any read or write failure ends the thread. The socket is closed if it is still held.
      Debug.println("### Error in PeerCPServerConnection loop");
      Debug.printException(e, true);
      if (_sock != null) try { _sock.close(); } catch (IOException ce) { }
    }
  }

  private void _handleMessage(PeerCPHandler handler, PeerCPRequest cpmsg) throws IOException {
    if (handler == null) return;
    if (cpmsg == null) return;

    PeerCPResponse resp = null;

    // A null response sends nothing and leaves the flags as they are, so the loop reads the next
    // request.
    resp = handler.handleRequest(cpmsg);
    if (resp != null) {
      try {
        _sendResponse(resp);
      } catch (SocketException e) {
        ((DingletHarness)Application.application()).alertNotify("The requestor has cancelled or quit.");
        // writeMessage threw before _sendResponse could update the state. Setting OK closes the
        // streams and clears both flags, so the loop stops.
        _setState(PeerCPResponse.OK);
      }
    }

    cpmsg = null;
    handler = null;
    resp = null;
  }

  /**
   * Maps a sent response code to the connection flags. A code not listed, such as 500, leaves the
   * flags unchanged.
   */
  private void _setState(int code) {
    switch (code) {

    case PeerCPResponse.XITION_PROTO:
      // switched
      _tcpUp = true;
      _pcpUp = false;
      _errored = false;
      _stepAside();
      break;
    case PeerCPResponse.NOT_ACCEPTED:
    case PeerCPResponse.ACCEPTED:
    case PeerCPResponse.OK_KEEP_OPEN:
      _tcpUp = true;
      _pcpUp = true;
      _errored = false;
      break;
    case PeerCPResponse.FORBIDDEN:
    case PeerCPResponse.NOT_FOUND:
    case PeerCPResponse.BAD_REQUEST:
      // invalid messages
      shutdown();
      _tcpUp = false;
      _pcpUp = false;
      _errored = true;
      break;
    case PeerCPResponse.OK:
      shutdown();
      _tcpUp = false;
      _pcpUp = false;
      _errored = false;
      break;
    default:
    }

  }

  /**
   * The message streams are nulled so a later shutdown won't close streams the handler now owns.
   */
  private void _stepAside() {

    _in = null;
    _out = null;

    // hand the raw streams over to the handler while the TCP link is up
    if (_handler != null) {
      if (_tcpUp) {
        _handler.takeOverStreams(_rawIn, _rawOut);
      }
    }

  }

  /**
   * Only the message streams are closed here, and only while TCP is marked up. The socket itself
   * is left to the caller.
   */
  private void shutdown() {
    if (_tcpUp) {
      if (_in != null) try { _in.close(); } catch (IOException e) { }
      if (_out != null) try { _out.close(); } catch (IOException e) { }
    }
  }

  private void _sendResponse(PeerCPResponse resp) throws IOException {
    if (_tcpUp && _pcpUp) {
      _out.writeMessage(resp);
      // The state is updated after the write, so the code of the response just sent decides
      // whether the connection stays open.
      _setState(resp.getCode());
    } else {
      throw new IOException("Connection is closed.");
    }

    resp = null;
  }

  /**
   * _tcpUp is checked only on entry. The method then polls every 50 ms until another thread clears
   * the volatile _pcpUp, and returns the raw stream.
   */
  public InputStream getInputStream() throws PeerCPProtocolException {
    if (_tcpUp) {
      while (_pcpUp) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          // absorb it
        }
      }
      return _rawIn;
    }
    throw new PeerCPProtocolException("The connection was brought down.");
  }

  /**
   * Waits the same way as getInputStream, then returns the raw output stream.
   */
  public OutputStream getOutputStream() throws PeerCPProtocolException {
    if (_tcpUp) {
      while (_pcpUp) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          // absorb it
        }
      }
      return _rawOut;
    }
    throw new PeerCPProtocolException("The connection was brought down.");
  }

}
