package welrovik.ding.peercp;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Reads PeerCP messages off a stream: requests in SERVER mode, responses in CLIENT mode. It reads
 * no byte past a message, so the raw stream can be handed on after a 101. A malformed message
 * closes the stream, since the framing cannot be found again.
 */
public class PeerCPMessageInputStream extends FilterInputStream {

  /** reads requests */
  public final static int SERVER = 0;
  /** reads responses */
  public final static int CLIENT = 1;

  private int _mode;
  private DataInputStream _dis;
  private InetAddress _inetAddress;

  public PeerCPMessageInputStream(InputStream in, int mode) {
    super(in);
    _mode = mode;
    _dis = new DataInputStream(in);
  }

  /**
   * The address stamped on every message read.
   */
  public void setInetAddress(InetAddress address) {
    _inetAddress = address;
  }

  /**
   * Reads the next message: a PeerCPRequest in SERVER mode, a PeerCPResponse in CLIENT mode.
   *
   * @exception EOFException when the stream ends.
   * @exception MalformedPCPMsgException when the message cannot be parsed.
   */
  public PeerCPMessage readMessage() throws IOException {
    PeerCPMessage msg;

    try {
      if (_mode == SERVER) {
        msg = new PeerCPRequest(_dis);
      } else {
        msg = new PeerCPResponse(_dis);
      }
    } catch (MalformedPCPMsgException mpe) {
      try { close(); } catch (IOException e) { }
      throw mpe;
    } catch (NumberFormatException nfe) {
      // a response code that is not a number
      try { close(); } catch (IOException e) { }
      throw new MalformedPCPMsgException(nfe.getMessage());
    }
    msg.setInetAddress(_inetAddress);
    return msg;
  }

}
