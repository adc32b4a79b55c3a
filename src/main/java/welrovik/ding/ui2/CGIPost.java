/*
 * Sends a form to a CGI script by writing a raw HTTP/1.0 POST over a socket to the configured
 * server and port, 80 by default, then reports the outcome with an Alert. post URL-encodes the
 * five fields into one body and reads only the status line of the reply. It shows "Your message
 * has been sent" for a 200 OK status and "Send failed" for any other status or an IOException;
 * nothing is sent when to is null.
 */
package welrovik.ding.ui2;

import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URLEncoder;

public class CGIPost 
{
  private String _cgiScript;
  private String _server;
  private int _port;

  public CGIPost(String s, String x) {
    _cgiScript = x;
    _server = s;
    _port = 80;
  }
  public CGIPost(String s, String x, int p) {
    _cgiScript = x;
    _server = s;        
    _port = p; 
  }
  public void post(String name, String email, String to, String locator, String body) {
    String line = null;
    String beginning = null;
    String inetaddr = null;
    String crlf = "\r\n";

    if (to != null) {
      Socket mySocket = null;
      try {
        mySocket = new Socket(_server, _port);
        DataInputStream fromCGIScript = new DataInputStream(mySocket.getInputStream());
        PrintStream toCGIScript = new PrintStream(mySocket.getOutputStream());
        System.out.flush();
        String p1 = "To="+_encode(to);
        String p2 = "&Name="+_encode(name);
        String p3 = "&Email="+_encode(email);
        String p4 = "&Whodp="+_encode(locator);
        String p5 = "&Message="+_encode(body);
        String encoding = p1+p2+p3+p4+p5;
   
        String postLine = "POST "+_cgiScript+" HTTP/1.0"+crlf;
        postLine += "Content-type: application/x-www-form-urlencoded" + crlf;
        // The length counts characters, which equals the byte count here because URL-encoded text
        // is ASCII.
        postLine+="Content-length: "+encoding.length()+crlf+crlf;
	Debug.println(postLine + encoding + crlf);
        toCGIScript.println(postLine + encoding + crlf) ;      

        String serverInfoLine = fromCGIScript.readLine();
        // Characters 9 to 14 of a status line such as HTTP/1.0 200 OK hold the code and reason;
        // the length check keeps substring from throwing on short or empty replies.
        if (serverInfoLine != null && serverInfoLine.length() >= 15
            && (serverInfoLine.substring(9, 15)).compareTo("200 OK") == 0)               
        {
          Debug.println("HTTP Response: " + serverInfoLine);
          // ALERT OK
          welrovik.ding.ui2.Alert.notify("Your message has been sent");
        }
        else { 
              Debug.println("post in CGIpost failed, line " + serverInfoLine);
	            System.out.println("POST FAILED");
              //ALERT NO  
              welrovik.ding.ui2.Alert.notify("Send failed");
        }
      }
      catch (IOException e) {
        // An unreachable server fails the send like a bad reply.
        System.err.println(e);
        welrovik.ding.ui2.Alert.notify("Send failed");
      }
      finally {
        // The socket is closed on every path, including failures after it opened.
        if (mySocket != null) {
          try { mySocket.close(); } catch (IOException e) { System.err.println(e); }
        }
      }
    }
  }

  // form-encodes a field value; null is passed through as before
  private static String _encode(String s) {
    return (s == null) ? null : URLEncoder.encode(s);
  }
      
}
