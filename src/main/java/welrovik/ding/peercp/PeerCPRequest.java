package welrovik.ding.peercp;

import welrovik.ding.client.PeerVizCard;
import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

/**
 * A class to represent a PeerCP request. The first line is "METHOD URI", and a third token (a
 * version) is accepted and ignored.
 */
public class PeerCPRequest extends PeerCPMessage {

  /**
   * Header naming the WhoDP URL of the peer the request is meant for.
   */
  public final static String TARGET_HEADER    = "Target-WhoDP-URL";
  /**
   * Header naming the WhoDP URL of the peer that sends the request.
   */
  public final static String REQUESTOR_HEADER = "From-WhoDP-URL";

  // No initializers: the superclass constructor fills them through parseFirstLine.
  private String _method;
  private String _url;


  ////////////////////////////////////////////////////////////////
  // constructors

  //////////////////////////////////
  // for PeerCPMessageInputStream

  /**
   * Constructor for making a request from a MessageInputStream.
   *
   * @param is The stream to read the request from.
   *
   * @exception MalformedPCPMsgException for PeerCP protocol exceptions.
   * @exception IOException if there is a problem reading the request.
   */
  PeerCPRequest(DataInputStream is) throws MalformedPCPMsgException, IOException {
    super(is);
  }

  //////////////////////////////////
  // when building one

  /**
   * A request with an empty body.
   */
  public PeerCPRequest(String method, String uri) {
    this(method, uri, new byte[] {});
  }

  /**
   * A request with a text body; null is an empty body.
   */
  public PeerCPRequest(String method, String uri, String body) {
    this(method, uri, PeerCPMessage.bytesFor(body));
  }

  /**
   * A request with the given body bytes.
   */
  public PeerCPRequest(String method, String uri, byte[] body) {
    super(body);

    _method = method;
    _url = uri;
  }

  ////////////////////////////////////////////////////////////////
  // in subclasses

  /**
   * Reads "METHOD URI [version]".
   *
   * @exception MalformedPCPMsgException when there are fewer than two or more than three tokens.
   */
  protected void parseFirstLine(String firstLine) throws MalformedPCPMsgException {
    StringTokenizer firstLineTokens = new StringTokenizer(firstLine);
    int count = firstLineTokens.countTokens();

    if (count < 2 || count > 3) {
      Debug.println("### Errored line: " + firstLine);
      throw new MalformedPCPMsgException(firstLine);
    }
    _method = firstLineTokens.nextToken();
    _url = firstLineTokens.nextToken();
  }

  protected String formFirstLine() {
    return _method + " " + _url;
  }

  ////////////////////////////////////////////////////////////////
  // methods in this class

  public String getMethod() {
    return _method;
  }

  /**
   * The request URI, such as "/jdoe/IM".
   */
  public String getURL() {
    return _url;
  }

  /**
   * The card of the sender, from its WhoDP URL in the REQUESTOR_HEADER; null when the header is
   * missing or malformed.
   */
  public PeerVizCard getRequestor() {
    String url = getHeader(REQUESTOR_HEADER);
    if (url == null) return null;
    try {
      return PeerVizCard.cardFor(url);
    } catch (MalformedURLException mue) {
      Debug.println("### Bad requestor URL: " + url);
      return null;
    }
  }

}
