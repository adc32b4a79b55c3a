package welrovik.ding.peercp;

import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A class to represent a PeerCP response.
 */
public class PeerCPResponse extends PeerCPMessage {

  /**
   * Constant for a transition to a different protocol.
   */
  public final static int XITION_PROTO      = 101;
  /**
   * Constant for OK message.
   */
  public final static int OK                = 200;
  /**
   * Constant for OK, connection done.
   */
  public final static int OK_DONE           = 200;
  /**
   * Constant for OK, connection will be kept open.
   */
  public final static int OK_KEEP_OPEN      = 201;
  /**
   * Constant for request was accepted.
   */
  public final static int ACCEPTED          = 202;
  /**
   * Constant for bad request.
   */
  public final static int BAD_REQUEST       = 400;
  /**
   * Constant for forbidden message.
   */
  public final static int FORBIDDEN         = 403;
  /**
   * Constant for not found message.
   */
  public final static int NOT_FOUND         = 404;
  /**
   * Constant for not accepted message.
   */
  public final static int NOT_ACCEPTED      = 406;


  private int _code;
  private String _resStr;


  ////////////////////////////////////////////////////////////////
  // constructors

  //////////////////////////////////
  // for PeerCPMessageInputStream

  /**
   * Constructor for making a response from a MessageInputStream.
   *
   * @param is The stream to read the response from.
   *
   * @exception MalformedPCPMsgException for PeerCP protocol exceptions.
   * @exception IOException if there is a problem reading the response.
   */
  PeerCPResponse(DataInputStream is) throws MalformedPCPMsgException, IOException {
    super(is);
  }

  //////////////////////////////////
  // when building one

  /**
   * Constructor for creating a new response to send.
   *
   * @param code The error code.
   */
  public PeerCPResponse(int code) {
    // Empty message, sent as "code " on the first line.
    this(code, "");
  }

  /**
   * Constructor for creating a new response to send.
   *
   * @param code The error code.
   * @param resStr The response string.
   */
  public PeerCPResponse(int code, String resStr) {
    // Response with an empty body.
    this(code, resStr, new byte[] {});
  }

  /**
   * Constructor for attaching a response to a byte[].
   *
   * @param code The error code.
   * @param resStr The response string.
   * @param content The body bytes.
   */
  public PeerCPResponse(int code, String resStr, byte[] content) {
    super(content);

    _code  = code;
    _resStr = resStr;
  }

  ////////////////////////////////////////////////////////////////
  // in subclasses

  /**
   * Finishes constructing a PeerCPResponse object.
   *
   * @param firstLine The first line to parse.
   *
   * @exception MalformedPCPMsgException for PeerCP protocol errors.
   */
  protected void parseFirstLine(String firstLine) throws MalformedPCPMsgException {
    // Splits on whitespace. For "404 Not found here", the code is 404 and _resStr is "Not found
    // here", with inner spacing kept.
    StringTokenizer firstLineTokens = null;
    String code = null;

    int pos;

    // stick a tokenizer on so we can get out the parts
    firstLineTokens = new StringTokenizer(firstLine);

    try {
      // get the code
      code = firstLineTokens.nextToken();
      // A missing or non-numeric token is turned into MalformedPCPMsgException here.
      _code = Integer.parseInt(code);
    } catch (NoSuchElementException nsee) {
      Debug.println("### Errored line: " + firstLine);
      throw new MalformedPCPMsgException(firstLine);
    } catch (NumberFormatException nfe) {
      Debug.println("### Errored line: " + firstLine);
      throw new MalformedPCPMsgException(firstLine);
    }

    // Starts the scan just past the code token and skips the blanks before the text, so the text
    // keeps its own spacing.
    pos = code.length();

    // A line with only a code, such as "200 " from formFirstLine with an empty string, gives an
    // empty message, so the round trip holds.
    if (firstLineTokens.hasMoreTokens()) {
      try {
        while (Character.isSpace(firstLine.charAt(pos))) pos++;
      } catch (StringIndexOutOfBoundsException oob) {
        Debug.println("### Errored line: " + firstLine);
        throw new MalformedPCPMsgException(firstLine);
      }
      _resStr = firstLine.substring(pos);
    } else {
      _resStr = "";
    }
  }

  /**
   * Makes the first line of the message.
   *
   * @returns code resStr
   */
  protected String formFirstLine() {
    // Always puts a space after the code, even when _resStr is empty.
    return _code + " " + _resStr;
  }

  ////////////////////////////////////////////////////////////////
  // methods in this class

  /**
   * Returns the code value for this error.
   */
  public int getCode() {
    return _code;
  }

  /**
   * Returns the human readable message.
   */
  public String getMessage() {
    return _resStr;
  }

}
