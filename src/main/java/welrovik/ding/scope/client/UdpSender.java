package welrovik.ding.scope.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
  * Sends a given number of UDP packets to a destination, winds down.
  * Used to test UDP (gratis) communications.
  */
public class UdpSender extends Thread {

   //~ Instance variables

   protected DatagramSocket socket;
   protected InetAddress    address;
   protected int            port;
   protected int            times;

   public boolean done;
   protected ScopeClientMain _main;

   //~ Constructors

   public UdpSender( InetAddress     address,
                     int             port,
                     int             times,
                     DatagramSocket  socket,
                     ScopeClientMain main ) {

      setName( "ding.scope.client.UdpSender" );
      this.address = address;
      this.port    = port;
      this.times   = times;
      this.socket  = socket;
      this.done    = false;
      _main = main;
      // Fields are set before start() so the thread never sees their defaults.
      start();
   }



   public void run() {

      _main.newText[ScopeClientMain.UDP_SENDER_BAY] = "udpSender starting up... ";

      try {

        // Initialize the packet data
         char[] charArray =
            "911 echo status".toCharArray();
         // The message is 15 characters, so each packet carries 15 bytes.
         byte[] buf = new byte[ charArray.length ];
         DatagramPacket packet =
            new DatagramPacket( buf, buf.length,
                               address, port );

         // Copy the data into the buffer
         for ( int i = charArray.length; --i >= 0; ) {
            // The cast keeps the low 8 bits of each char, which is exact for this ASCII message.
            buf[i] = (byte) charArray[i];
         }

         // How many to send?
         for ( int i=0; i<times; i++ ) {
            // Send it.
            _main.log( "udpSender sending a packet... " );
            socket.send( packet );

            _main.udpPacketsSent++;

            _main.log( "udpSender sent a packet... " );
            _main.newText[ScopeClientMain.UDP_SENDER_BAY] = "UDP packets sent: " + ( i + 1 );

            // Pause a quarter second between packets.
            Thread.sleep( 250 );
         }

         // With the 250 ms pause, 10 packets take about 2.5 seconds. done is set only when every
         // send succeeds.
         done = true;

      }
      catch ( Exception e ) {
         _main.log( "udpSender caught exeption: " + e );
      }
   }
}


// end file UdpSender.java
