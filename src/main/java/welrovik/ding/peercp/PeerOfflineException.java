package welrovik.ding.peercp;

/**
 * Thrown when a peer appears to be down/offline.
 */
public class PeerOfflineException extends Exception {

  /** no-arg constructor */
  public PeerOfflineException() {
    // Extends Exception, so it is checked and callers must catch or declare it.
    super();
  }

  /** where message can specify more info */
  public PeerOfflineException(String msg) {
    super(msg);
  }
}
