package welrovik.ding.peercp;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * What PeerCPServerConnection asks of the object that handles the requests of a connection. The
 * same instance gets every request of a connection kept open by 201, 202 or 406.
 */
public interface PeerCPHandler {

  /**
   * Whether this handler accepts the request; a refusal is answered 403.
   */
  public boolean wantsMessage(PeerCPRequest msg);

  /**
   * Answers a request. A null response sends nothing, and the connection goes on reading.
   */
  public PeerCPResponse handleRequest(PeerCPRequest msg);

  /**
   * Called on the connection thread after a 101 response, with the raw socket streams.
   */
  public void takeOverStreams(InputStream in, OutputStream out);

}
