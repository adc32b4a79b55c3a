package welrovik.ding.scope.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Interface that allows UDP listeners to hand off received
 * packets for handling, independent of any particular
 * application or thread.
 */
public interface USpawner {

   /**
    * The receiving socket comes with the packet, so handlers need no other reference.
    */
   void handlePacket(
           DatagramPacket datagramPacket, DatagramSocket datagramSocket);

}
