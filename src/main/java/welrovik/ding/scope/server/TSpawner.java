package welrovik.ding.scope.server;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Interface that allows listeners to spawn
 * their readers while keeping reading functionality
 * independent of any particular application or thread.
 */
public interface TSpawner {

   /**
    * Hands over a TCP socket and a datagram socket together.
    */
   void handleSocket( Socket socket, DatagramSocket datagramSocket );

}
