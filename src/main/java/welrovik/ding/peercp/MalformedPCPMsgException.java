package welrovik.ding.peercp;

import java.io.IOException;

/**
 * Thrown when a PeerCP message cannot be parsed. It is an IOException, like
 * java.net.MalformedURLException, so readMessage throws only IOExceptions.
 */
public class MalformedPCPMsgException extends IOException {

  /** no-arg constructor */
  public MalformedPCPMsgException() {
    super();
  }

  /** where message is the line that could not be parsed */
  public MalformedPCPMsgException(String msg) {
    super(msg);
  }
}
