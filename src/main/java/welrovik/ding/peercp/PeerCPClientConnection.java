package welrovik.ding.peercp;

import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import netscape.application.Application;

/**
 * The sending end of a PeerCP connection. After a 101 response the raw socket streams belong to
 * the caller; after 201, 202 or 406 more requests may follow; any other response closes it.
 */
public class PeerCPClientConnection {

  private Socket _sock;
  private InputStream _rawIn;
  private OutputStream _rawOut;
  private PeerCPMessageInputStream _in;
  private PeerCPMessageOutputStream _out;

  /** WhoDP URLs sent with each request, or null */
  private String _targetURL, _fromURL;

  private volatile boolean _switched, _closed, _cancelled;

  /**
   * Connects to the PeerCP address a peer publishes as "pcp". Requests carry the peer's WhoDP URL
   * and ours.
   *
   * @exception PeerOfflineException if the peer publishes no PeerCP address.
   * @exception MalformedURLException if the address is corrupted.
   * @exception IOException if the connection cannot be made.
   */
  public PeerCPClientConnection(PeerVizCard peer) throws PeerOfflineException, IOException {
    super();

    String pcp = peer.stringFor("pcp");
    if (pcp == null) throw new PeerOfflineException(peer.getLocalName() + " has no PeerCP address.");

    Handler.install();
    URL url = new URL(pcp);
    int port = url.getPort();
    if (port == -1) port = PeerCPServer.DEFAULT_PEERCP_PORT;

    if (peer.whodpURL() != null) _targetURL = peer.whodpURL().toString();
    Application app = Application.application();
    if (app instanceof DingletHarness) {
      HostedVizCard me = ((DingletHarness)app).hostedVizCard();
      if (me != null && me.getWhodpURL() != null) _fromURL = me.getWhodpURL().toString();
    }

    _connect(url.getHost(), port);
  }

  /**
   * Connects to a host and port, with no WhoDP headers.
   */
  public PeerCPClientConnection(String host, int port) throws IOException {
    super();

    _connect(host, (port == -1) ? PeerCPServer.DEFAULT_PEERCP_PORT : port);
  }

  private void _connect(String host, int port) throws IOException {
    _sock = new Socket(host, port);
    _rawIn = _sock.getInputStream();
    _rawOut = _sock.getOutputStream();
    _in = new PeerCPMessageInputStream(_rawIn, PeerCPMessageInputStream.CLIENT);
    _in.setInetAddress(_sock.getInetAddress());
    _out = new PeerCPMessageOutputStream(_rawOut);
  }

  /**
   * Sends the request and waits for the response.
   *
   * @return the response, or null if cancel() was called.
   * @exception IOException if the exchange fails.
   * @exception PeerCPProtocolException if the connection was switched or is closed.
   */
  public PeerCPResponse makeRequest(PeerCPRequest req) throws IOException, PeerCPProtocolException {
    if (_cancelled) return null;
    if (_switched || _closed) throw new PeerCPProtocolException("The connection was brought down.");

    req.setHeader(PeerCPRequest.TARGET_HEADER, _targetURL);
    req.setHeader(PeerCPRequest.REQUESTOR_HEADER, _fromURL);

    PeerCPResponse resp;
    try {
      _out.writeMessage(req);
      resp = (PeerCPResponse)_in.readMessage();
    } catch (IOException e) {
      shutdown();
      if (_cancelled) return null;
      throw e;
    }
    if (_cancelled) {
      shutdown();
      return null;
    }

    switch (resp.getCode()) {
    case PeerCPResponse.XITION_PROTO:
      _switched = true;
      break;
    case PeerCPResponse.OK_KEEP_OPEN:
    case PeerCPResponse.ACCEPTED:
    case PeerCPResponse.NOT_ACCEPTED:
      break;
    default:
      shutdown();
    }
    return resp;
  }

  /**
   * The raw socket input, after a 101.
   */
  public InputStream getInputStream() throws PeerCPProtocolException {
    if (!_switched || _closed) throw new PeerCPProtocolException("The connection was brought down.");
    return _rawIn;
  }

  /**
   * The raw socket output, after a 101.
   */
  public OutputStream getOutputStream() throws PeerCPProtocolException {
    if (!_switched || _closed) throw new PeerCPProtocolException("The connection was brought down.");
    return _rawOut;
  }

  /**
   * Aborts a pending makeRequest, which then returns null.
   */
  public void cancel() {
    _cancelled = true;
    shutdown();
  }

  /**
   * Closes the connection.
   */
  public void shutdown() {
    _closed = true;
    try {
      _sock.close();
    } catch (IOException e) {
      Debug.printException(e);
    }
  }

}
