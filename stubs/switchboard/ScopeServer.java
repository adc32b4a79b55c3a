package switchboard;

/*
 * Part of the switchboard STAND-IN: the DingScope firewall-probe server side, which the real
 * switchboard program would have and which can't be had. It answers what the probe client
 * (welrovik.ding.scope.client) sends to the switchboard's port:
 *
 *   - a PeerCP request "911 ..." (handed over by PeerCPServer as TSpawner.handleSocket):
 *       "This is a test"  answered with the line addr@port#count< (the client's address and TCP
 *                         port as seen here, and how many "911" UDP packets came from that address
 *                         since the connection was made);
 *       "udp <port>"      unsolicited UDP packets to that port, one each 100 ms while the
 *                         connection stays open;
 *       "tcp <port>"      a TCP connection back to that port, which gets the addr@port#count< line;
 *       "log <flags>"     the client's results, printed;
 *   - a UDP packet "911 ..." (handed over by WhoDPService as USpawner.handlePacket): answered with
 *     addr@port#count< (the sender's address and port, and how many "911" packets came from it).
 */

import welrovik.ding.scope.server.TSpawner;
import welrovik.ding.scope.server.USpawner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ScopeServer implements TSpawner, USpawner {

  /** "911" UDP packets received, by "addr" and by "addr@port" */
  private Hashtable _counts = new Hashtable();

  public void handleSocket(Socket socket, DatagramSocket datagramSocket) {
    new Session(socket, datagramSocket).start();
  }

  public void handlePacket(DatagramPacket datagramPacket, DatagramSocket datagramSocket) {
    String from = datagramPacket.getAddress().getHostAddress();
    count(from);
    String report = from + "@" + datagramPacket.getPort() + "#"
      + count(from + "@" + datagramPacket.getPort()) + "<";
    byte[] bytes = report.getBytes();
    try {
      datagramSocket.send(new DatagramPacket(bytes, bytes.length,
                                             datagramPacket.getAddress(), datagramPacket.getPort()));
    } catch (IOException e) {
      System.out.println("scope  udp reply to " + from + " failed: " + e);
    }
  }

  private synchronized int count(String key) {
    int n = countOf(key) + 1;
    _counts.put(key, new Integer(n));
    return n;
  }

  private synchronized int countOf(String key) {
    Integer n = (Integer)_counts.get(key);
    return (n == null) ? 0 : n.intValue();
  }

  /**
   * One probe connection: reads its lines until it is closed.
   */
  class Session extends Thread {

    private Socket _socket;
    private DatagramSocket _udp;
    private InetAddress _addr;
    private int _countAtStart;
    private boolean _open = true;

    Session(Socket socket, DatagramSocket udp) {
      setName("switchboard.ScopeServer.Session");
      _socket = socket;
      _udp = udp;
      _addr = socket.getInetAddress();
      _countAtStart = countOf(_addr.getHostAddress());
    }

    /** the addr@port#count< line for this connection */
    String report() {
      return _addr.getHostAddress() + "@" + _socket.getPort() + "#"
        + (countOf(_addr.getHostAddress()) - _countAtStart) + "<";
    }

    public void run() {
      try {
        DataInputStream in = new DataInputStream(_socket.getInputStream());
        PrintStream out = new PrintStream(_socket.getOutputStream());
        String line;
        while ((line = in.readLine()) != null) {
          StringTokenizer words = new StringTokenizer(line);
          if (!words.hasMoreTokens())
            continue;
          String word = words.nextToken();
          if (line.equals("This is a test")) {
            out.print(report() + "\n");
            out.flush();
          } else if (word.equals("udp")) {
            sendUnsolicited(Integer.parseInt(words.nextToken()));
          } else if (word.equals("tcp")) {
            connectBack(Integer.parseInt(words.nextToken()));
          } else if (word.equals("log")) {
            System.out.println("scope  " + _addr.getHostAddress() + " " + line.substring(4));
          }
        }
      } catch (IOException e) {
        System.out.println("scope  " + _addr.getHostAddress() + ": " + e);
      }
      _open = false;
      try { _socket.close(); } catch (IOException e) { }
    }

    private void sendUnsolicited(final int port) {
      new Thread("switchboard.ScopeServer.udp") {
        public void run() {
          for (int i = 1; _open; i++) {
            byte[] bytes = (_addr.getHostAddress() + "@" + port + "#" + i + "<").getBytes();
            try {
              _udp.send(new DatagramPacket(bytes, bytes.length, _addr, port));
              Thread.sleep(100);
            } catch (Exception e) {
              System.out.println("scope  udp to " + _addr.getHostAddress() + ":" + port + ": " + e);
              return;
            }
          }
        }
      }.start();
    }

    private void connectBack(int port) {
      try {
        Socket back = new Socket(_addr, port);
        PrintStream out = new PrintStream(back.getOutputStream());
        out.print(report() + "\n");
        out.flush();
        back.close();
      } catch (IOException e) {
        System.out.println("scope  tcp to " + _addr.getHostAddress() + ":" + port + ": " + e);
      }
    }
  }
}
