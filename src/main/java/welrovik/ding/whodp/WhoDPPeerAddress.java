/*
 * Value object naming a peer by IP address and port, with equals and hashCode over both so it can
 * serve as a map key.
 */
package welrovik.ding.whodp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Identifies a peer by IP address and port.
 */

public class WhoDPPeerAddress {
  
  public InetAddress ip;
  public int port;
  
  public WhoDPPeerAddress (InetAddress i, int p) {
    ip = i;
    port = p;
  }
  
  public WhoDPPeerAddress (DatagramPacket dgram) {
    try {
      // Rebuilds the InetAddress from the packet's literal address text; an UnknownHostException
      // leaves ip null.
      ip = InetAddress.getByName (dgram.getAddress().getHostAddress());
    } catch (UnknownHostException ex) {}
    port = dgram.getPort();
  }

  public int hashCode () { return ip.hashCode() + port; }
  
  public boolean equals (Object obj) {
    if (!(obj instanceof WhoDPPeerAddress)) return false;
    WhoDPPeerAddress other = (WhoDPPeerAddress) obj;
    if ((ip.equals(other.ip)) && (port == other.port)) return true;
    return false;
  }
  
  public String toString () {
    return ip.toString()+":"+port;
  }

}
