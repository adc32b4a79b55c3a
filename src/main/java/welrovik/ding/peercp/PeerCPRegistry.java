package welrovik.ding.peercp;

import welrovik.ding.scope.server.TSpawner;
import welrovik.util.Debug;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Maps an aspect (a dinglet type such as "IM") to the classes that receive and send it. The key
 * is the last path segment, so a request URI such as "/jdoe/IM" finds "IM". Each get makes a new
 * instance: the class is registered, not an instance.
 */
public class PeerCPRegistry {

  private static Hashtable _receiving = new Hashtable();
  private static Hashtable _sending = new Hashtable();

  /** takes the sockets of "911" scope probes */
  private static TSpawner _scopeSpawner;

  /**
   * Registers the class for both receiving and sending.
   */
  public static void setHandler(String aspect, Class c) {
    setReceivingHandler(aspect, c);
    setSendingHandler(aspect, c);
  }

  public static void setReceivingHandler(String aspect, Class c) {
    _receiving.put(_keyFor(aspect), c);
  }

  public static void setSendingHandler(String aspect, Class c) {
    _sending.put(_keyFor(aspect), c);
  }

  /**
   * A new receiving handler for the aspect or request URI, or null.
   */
  public static PeerCPHandler getReceivingHandler(String aspect) {
    return _newHandler(_receiving, aspect);
  }

  /**
   * A new sending handler for the aspect or request URI, or null.
   */
  public static PeerCPHandler getSendingHandler(String aspect) {
    return _newHandler(_sending, aspect);
  }

  /**
   * A new handler to compose with: the sending one.
   */
  public static PeerCPHandler getHandler(String aspect) {
    return getSendingHandler(aspect);
  }

  /**
   * Sets who takes the sockets of "911" scope probes.
   */
  public static void setScopeSpawner(TSpawner spawner) {
    _scopeSpawner = spawner;
  }

  /**
   * Hands the socket of a "911" probe to the scope spawner, or closes it when there is none.
   */
  static void scopeSpawn(Socket socket, DatagramSocket udpSocket) {
    TSpawner spawner = _scopeSpawner;
    if (spawner != null) {
      spawner.handleSocket(socket, udpSocket);
    } else {
      Debug.debugln("PeerCPRegistry: no scope spawner for a 911 request");
      try { socket.close(); } catch (IOException e) { }
    }
  }

  private static String _keyFor(String aspect) {
    if (aspect == null) return "";
    int query = aspect.indexOf('?');
    if (query >= 0) aspect = aspect.substring(0, query);
    return aspect.substring(aspect.lastIndexOf('/') + 1);
  }

  private static PeerCPHandler _newHandler(Hashtable table, String aspect) {
    Class c = (Class)table.get(_keyFor(aspect));
    if (c == null) return null;
    try {
      return (PeerCPHandler)c.newInstance();
    } catch (Exception e) {
      Debug.println("### PeerCPRegistry could not make a " + c.getName());
      Debug.printException(e);
      return null;
    }
  }

}
