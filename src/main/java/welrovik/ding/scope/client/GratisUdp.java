/*
 * Runs one unsolicited-UDP probe on its own thread, started by the constructor. It binds
 * main.udpSocket on main.listenPort, then opens TCP to the server and sends a request line whose
 * first token is 911. Next it sends "udp <port>" to say where datagrams should go. It then makes
 * `times` receive attempts, and each packet received raises main.unsolicitedUdpPacketsRead and
 * updates the UDP reader bay text. Afterwards it closes both sockets, sleeps one second and sets
 * done.
 */
package welrovik.ding.scope.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;

public class GratisUdp extends Thread {

  protected int times;
  protected ScopeClientMain main;
  /**
   * Set only when run reaches its end. Every early return leaves it false.
   */
  public boolean done;
  public String result;
  public java.net.Socket outSocket;

  public GratisUdp(int times, ScopeClientMain scope) {
    this.setName("ding.scope.client.GratisUdp");
    this.times = times;
    result = "";
    done = false;
    main = scope;
    start();
  }

  public void run() {
    // The local UDP socket is bound on the port before the port is sent to the server over TCP.
    int thisThreadsArbitraryUdpPort = main.listenPort;

    try {
      main.udpSocket = 
	new DatagramSocket(thisThreadsArbitraryUdpPort);
    }catch (Exception e) {
      main.log("GratisUdp socket open error:  " + e); 
      return;
    }
    byte[] buff = new byte[100];
    DatagramPacket packet = null;
    
    main.log("GratisUdp: Running against server " + ScopeClientMain.SERVER + ":" + ScopeClientMain.FAR_TCP_PORT);
    
    try {
      outSocket = new java.net.Socket (ScopeClientMain.SERVER, ScopeClientMain.FAR_TCP_PORT);
      DataInputStream inStream = 
	new DataInputStream (outSocket.getInputStream ());
      DataOutputStream outStream = 
	new DataOutputStream (outSocket.getOutputStream ());
      
      // Send a bogus 911 line to the server.
      String my911 = "911 /bogus\n\n";
      // Each char is cast to a byte, keeping its low 8 bits, which keeps ASCII text unchanged. The
      // loop fills from the last index down to 0.
      char[] whereDatGoin = my911.toCharArray(); 
      byte[] messagePayload = new byte[whereDatGoin.length];
      
      for(int i = whereDatGoin.length; i-- > 0;)
	{
	  messagePayload[i] = (byte)whereDatGoin[i];
	} 
	     
      main.log("GratisUdp: TCP outbound socket 911 line written.");
      // Any failure from here to the second flush closes the UDP socket, nulls main.udpSocket and
      // returns.
      outStream.write(messagePayload,0,messagePayload.length);
      outStream.flush();
      
      // Send my UDP port to the server.
      String myMessage = "udp " + 
	thisThreadsArbitraryUdpPort +  "\n";  
      whereDatGoin = myMessage.toCharArray(); 
      messagePayload = new byte[whereDatGoin.length];
      
      for(int i = whereDatGoin.length; i-- > 0;)
	{
	  messagePayload[i] = (byte)whereDatGoin[i];
	} 
	     
      main.log("GratisUdp: TCP outbound socket written:" + myMessage);

      outStream.write(messagePayload,0,messagePayload.length);
      outStream.flush();
      
    } catch (Exception e) {
      main.log("GratisUdp tcp out socket open error:  " + e); 
      main.udpSocket.close();
      main.udpSocket = null;
      return;
    }

    main.log("GratisUdp starting up... ");
    main.log("GratisUdp udpSocket.getLocalPort = " + main.udpSocket.getLocalPort());
    // One 100-byte packet is reused for every receive. Longer datagrams are truncated to the
    // buffer.
    packet = new DatagramPacket(buff, buff.length);
    // One receive attempt per pass. After a receive error the socket is reopened and the attempt
    // is not counted as a read.
    for (int i = 0; i < times; i ++) {
      main.log("GratisUdp packet-read attempt " + i + " ... ");
      try {
	// Blocks until a datagram arrives. Closing the socket from elsewhere makes it throw, which
	// leads to the reopen branch.
	main.udpSocket.receive(packet);
      }catch (Exception e) {
	main.log("GratisUdp caught exception " + e); 
	try {
	  main.udpSocket = 
	    new DatagramSocket(thisThreadsArbitraryUdpPort);
	  main.log("GratisUdp opened new UDP socket");
	  continue;
	}catch (Exception e2) {
	  // A failed reopen returns with outSocket still open and done still false.
	  main.log("GratisUdp socket reopen error:  " + e2); 
	  return;
	}
      }
      main.log("GratisUdp read packet " + i + " ... ");
      main.unsolicitedUdpPacketsRead++;
      // Shows the packets read so far, so after the first packet it reads 1.
      main.newText[ScopeClientMain.UDP_READER_BAY] = "UDP Packets read: " + main.unsolicitedUdpPacketsRead;
    }

    main.log("GratisUdp exited read-packet loop ... ");
    // main.udpSocket is shared with ScopeClientMain, so it is checked before closing.
    if(main.udpSocket != null)
      {
	main.log("GratisUdp closing main.udpSocket ... ");
	main.udpSocket.close();
	main.udpSocket = null;
      }
   if(outSocket != null)
      {
	try{
	  main.log("GratisUdp closing outSocket ... ");
	  outSocket.close();
	}catch (Exception e2) {
	  main.log("GratisUdp tcp socket close error:  " + e2); 
	}
      }
    
    // Lets do a hopeless gc and wait a moment.
    main.log("GratisUdp doing a gc and wait ... ");
    packet = null;
    outSocket = null;
    System.gc();
    
    try{
      Thread.currentThread().sleep(1000);
    }catch(Exception e){
      main.log("post-tcp sleep interrupted: " + e);
      return;
    }
  
    main.log("GratisUdp done");

    done = true;
  }
}
