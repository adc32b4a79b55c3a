package welrovik.ding.peercp;

/**
 * Thrown when a PeerCP connection is used in a state that does not allow it, for instance asking
 * for the raw streams before a 101, or making a request once the connection is down. Not an
 * IOException: callers catch IOException first and this after it.
 */
public class PeerCPProtocolException extends Exception {

  /** no-arg constructor */
  public PeerCPProtocolException() {
    super();
  }

  /** where message can specify more info */
  public PeerCPProtocolException(String msg) {
    super(msg);
  }
}
