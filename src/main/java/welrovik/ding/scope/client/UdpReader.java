package welrovik.ding.scope.client;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
  * Reads UDP packets, counts them, winds down.
  * Stops after the given number of packets or on error.
  * Used to test UDP (gratis) communications.
  */
public class UdpReader extends Thread {

   //~ Instance variables

   protected DatagramSocket socket;
   protected int            times;
   public String            result;
   protected ScopeClientMain _main;
   public boolean done;

   //~ Constructors

   /**
     * Init with number of packets to expect and a socket.
     * Then launch thread and start reading.
     */
   public UdpReader( int             times,
                     DatagramSocket  socket,
                     ScopeClientMain main ) {

      setName( "ding.scope.client.UdpReader" );
      this.times   = times;
      this.socket  = socket;
      this.result  = "";
      this.done    = false;
      this._main   = main;
      // start() comes last so the new thread sees every field already set.
      start();
   }


   /**
     * Reads UDP packets, counts them, winds down.
     * Stops after the given number of packets or on error.
     */
   public void run() {

      _main.log( "udpReader starting up... " );
      _main.log( "udpReader socket.getLocalPort = "
                           + socket.getLocalPort() );

      try {
         // This should be enough to handle our simple message.
         byte[]         buf    = new byte[100];
         // One 100-byte packet is reused for every receive, and longer datagrams are truncated to
         // fit.
         DatagramPacket packet = new DatagramPacket( buf, buf.length );

         // How many to read?
         for ( int i=0; i<times; i++ ) {

            _main.log( "udpReader packet-read attempt "
                                 + i + " ... " );

            // Block until a packet arrives at this socket.
            socket.receive( packet );

            _main.log( "udpReader read a packet... " );

            // Show the msg info.
            _main.newText[ScopeClientMain.UDP_READER_BAY] =
              "UDP packets read: " + ( i + 1 );
            // Converts the buffer one byte per char, with each char's high byte set to zero.
            result = new String( packet.getData(), 0, packet.getOffset(), packet.getLength() );

            _main.log( "udpReader read "  + result );

            _main.udpPacketsRead++;
         }

         // Stays false if any receive throws, for example when the socket is closed while blocked.
         done = true;

      }
      catch ( Exception e ) {
         _main.log( "udpReader caught exception: " + e );
      }
   }



}


// end file UdpReader.java
