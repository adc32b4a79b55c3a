package welrovik.ding.peercp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of PeerCP requests and responses. On the wire a message is a first line, then
 * "Name: value" lines, then an empty line, then exactly Content-Length bytes of body (none when
 * the header is missing). Lines end in "\n" ("\r\n" is accepted). Text is ISO-8859-1, one byte
 * per char, as the handlers decode bodies.
 */
public abstract class PeerCPMessage {

  /**
   * Header giving the body length. It is written from the body and is not kept among the headers.
   */
  public final static String CONTENT_LENGTH = "Content-Length";

  /** Longest line read, so a peer cannot make us buffer without end. */
  final static int MAX_LINE = 8192;

  /** Largest body read. */
  final static int MAX_BODY = 16 * 1024 * 1024;

  final static String ENCODING = "ISO-8859-1";

  private Hashtable _headers = new Hashtable();
  private byte[] _data;
  private InetAddress _inetAddress;

  ////////////////////////////////////////////////////////////////
  // constructors

  /**
   * Reads a message from the stream: the first line goes to parseFirstLine, then the headers and
   * the body. No byte past the message is read.
   *
   * @exception MalformedPCPMsgException if the message cannot be parsed.
   * @exception IOException if reading fails; EOFException if the stream ends first.
   */
  protected PeerCPMessage(DataInputStream is) throws MalformedPCPMsgException, IOException {
    super();

    parseFirstLine(_readLine(is));

    String line;
    while ((line = _readLine(is)).length() > 0) {
      int colon = line.indexOf(':');
      if (colon <= 0) throw new MalformedPCPMsgException(line);
      _headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    int length = 0;
    String lengthStr = (String)_headers.remove(CONTENT_LENGTH);
    if (lengthStr != null) {
      try {
        length = Integer.parseInt(lengthStr);
      } catch (NumberFormatException nfe) {
        throw new MalformedPCPMsgException(CONTENT_LENGTH + ": " + lengthStr);
      }
      if (length < 0 || length > MAX_BODY) throw new MalformedPCPMsgException(CONTENT_LENGTH + ": " + lengthStr);
    }
    _data = new byte[length];
    is.readFully(_data);
  }

  /**
   * Makes a message to send, with the given body.
   */
  protected PeerCPMessage(byte[] content) {
    super();
    _data = (content == null) ? new byte[] {} : content;
  }

  ////////////////////////////////////////////////////////////////
  // in subclasses

  protected abstract void parseFirstLine(String firstLine) throws MalformedPCPMsgException;

  protected abstract String formFirstLine();

  ////////////////////////////////////////////////////////////////
  // headers

  /**
   * Returns the header's value, or null when it is missing. Names are case-sensitive.
   */
  public String getHeader(String name) {
    return (String)_headers.get(name);
  }

  /**
   * Sets a header; a null value removes it. Line breaks in the value become blanks.
   */
  public void setHeader(String name, String value) {
    if (value == null) {
      _headers.remove(name);
    } else {
      _headers.put(name, value.replace('\r', ' ').replace('\n', ' '));
    }
  }

  public void setHeader(String name, boolean value) {
    setHeader(name, value ? "true" : "false");
  }

  /**
   * True only when the header reads "true"; a missing header reads false.
   */
  public boolean getHeaderAsBoolean(String name) {
    return "true".equalsIgnoreCase(getHeader(name));
  }

  /**
   * All headers, names and values as Strings.
   */
  public Dictionary getHeaders() {
    return _headers;
  }

  ////////////////////////////////////////////////////////////////
  // body

  public byte[] getData() {
    return _data;
  }

  /**
   * The body as text, or null when it is empty.
   */
  public String getDataAsString() {
    if (_data == null || _data.length == 0) return null;
    try {
      return new String(_data, ENCODING);
    } catch (UnsupportedEncodingException e) {
      return new String(_data, 0);
    }
  }

  /**
   * The address the message came from, for a message read off a connection.
   */
  public InetAddress getInetAddress() {
    return _inetAddress;
  }

  void setInetAddress(InetAddress address) {
    _inetAddress = address;
  }

  ////////////////////////////////////////////////////////////////
  // wire format

  /**
   * Writes the whole message in one piece, with a Content-Length header when there is a body.
   */
  void write(OutputStream out) throws IOException {
    StringBuffer head = new StringBuffer();
    head.append(formFirstLine()).append('\n');
    Enumeration names = _headers.keys();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      if (name.equalsIgnoreCase(CONTENT_LENGTH)) continue;
      head.append(name).append(": ").append(_headers.get(name)).append('\n');
    }
    if (_data.length > 0) head.append(CONTENT_LENGTH).append(": ").append(_data.length).append('\n');
    head.append('\n');

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(bytesFor(head.toString()));
    bytes.write(_data);
    out.write(bytes.toByteArray());
  }

  static byte[] bytesFor(String text) {
    if (text == null) return new byte[] {};
    try {
      return text.getBytes(ENCODING);
    } catch (UnsupportedEncodingException e) {
      return text.getBytes();
    }
  }

  /**
   * Reads one line a byte at a time, without its "\n" or "\r\n".
   */
  private static String _readLine(DataInputStream is) throws IOException {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = is.read()) != '\n') {
      if (c < 0) throw new EOFException("PeerCP connection closed");
      if (line.length() >= MAX_LINE) throw new MalformedPCPMsgException("Line too long");
      line.append((char)c);
    }
    int last = line.length() - 1;
    if (last >= 0 && line.charAt(last) == '\r') line.setLength(last);
    return line.toString();
  }

  public String toString() {
    return formFirstLine() + " " + _headers;
  }

}
