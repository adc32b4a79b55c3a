/*
 * Binds a ServerSocket in the constructor and records the outcome in openedTcpListener or
 * failedToOpenTcpListener. The accept thread is started only on success. It accepts connections
 * until accept throws, for example when earSocket is closed. Each connection is stored in
 * main.tcpSocket and served by a new TcpReader.
 */
package welrovik.ding.scope.client;

import java.io.IOException;
import java.net.ServerSocket;

public class TcpListener extends Thread
{
    int _port;
    ScopeClientMain _main;
    
    public TcpListener(int port, ScopeClientMain main) {
	setName("ding.scope.client.TcpListener");
	_port = port;
	_main = main; 
	
        _main.log("ScopeClientMain TcpListener called port = " + port);
        
	try {
	    main.earSocket = new ServerSocket(port);
	    main.newText[ScopeClientMain.LISTENER_BAY] = "TCP Listen socket opened.";
	    _main.log("DingScope TcpListener opened listener ok ");
	    main.openedTcpListener = true;
	    start();
	}catch (java.io.IOException e) {
	    main.log("TcpListen socket open error: " + e);
	    main.failedToOpenTcpListener = true;
	}    
    }
    
    public void run() {
	
 	_main.log("DingScope TcpListener thread starting...");
	while(true) {
	    try {
		_main.tcpSocket = _main.earSocket.accept();
 		_main.log("DingScope TcpListener connection detected...");
		
		_main.newText[ScopeClientMain.TCP_READ_BAY] = "Inbound TCP socket opened. ";
		// TcpReader reads main.tcpSocket in its constructor, so the socket must be stored before
		// it is built.
		_main.tcpReader = new TcpReader(_main); 
		_main.gotTcpConnect = true;
		
	    }catch(IOException e) {
		_main.log("Accept exception: " + e);
		break;
	    }
	}
    }
    
}
