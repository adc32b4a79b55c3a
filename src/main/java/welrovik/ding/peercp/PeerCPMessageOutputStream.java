package welrovik.ding.peercp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PeerCP messages to a stream, each in one piece and flushed.
 */
public class PeerCPMessageOutputStream extends FilterOutputStream {

  public PeerCPMessageOutputStream(OutputStream out) {
    super(out);
  }

  public synchronized void writeMessage(PeerCPMessage msg) throws IOException {
    msg.write(out);
    out.flush();
  }

}
