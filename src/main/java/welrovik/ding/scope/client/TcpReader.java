/*
 * Reads text lines from one inbound connection on its own thread. Each line sets gotTcpLine and is
 * logged. At end of stream or on an error, the reader closes its socket and updates the read bay.
 * It clears the shared tcpSocket and tcpReader fields only if they still refer to this reader. If
 * the constructor can't get the streams, it closes the socket and starts no thread.
 */
package welrovik.ding.scope.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public class TcpReader extends Thread
{
    DataInputStream in;
    PrintStream out;
    ScopeClientMain _main;
    // The socket this reader reads; a later connection replaces the shared field, not this one.
    Socket _socket;
    
    public TcpReader(ScopeClientMain main) {
	setName("ding.scope.client.TcpReader");
	
	_main = main;
	_socket = main.tcpSocket;
	
	try{
	    in = new DataInputStream(main.tcpSocket.getInputStream());
	    out = new PrintStream(main.tcpSocket.getOutputStream());
	}catch(java.io.IOException ee) {
	    try{ 
		main.tcpSocket.close();
		main.tcpSocket = null;
	    }catch(java.io.IOException ex) {}
	    _main.log("TcpReader couldn't get tcp i/o streams: " + ee);
	    return;
	}
	
	start();
    }
    
    public void run() {
	String line;
	_main.log("ScopeClientMain TCP listener starting up...");
	try {
	    while(true) {
		// readLine returns null at end of stream, which ends the loop normally.
		if( (line = in.readLine()) == null) {
		    break;
		}
		_main.newText[ScopeClientMain.TCP_READ_BAY] = "Inbound TCP line read.";
		_main.gotTcpLine = true;
		_main.log("DingScope TCP listener read '"+line+"'");
	    }
	}catch (IOException e) {
	    _main.log("TcpReader exception: " + e);
	}finally{
	    try{
		_socket.close();
		// A newer connection may already have replaced the shared field, so it is cleared only
		// when it still holds this socket.
		if (_main.tcpSocket == _socket) _main.tcpSocket = null;
		_main.newText[ScopeClientMain.TCP_READ_BAY] = "Inbound TCP socket closed.";
	    }catch (IOException e) {
		_main.log("TcpReader close exception: " + e);
	    }    
	    if (_main.tcpReader == this) _main.tcpReader = null;
	}    
    }
    
}
