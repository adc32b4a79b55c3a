// Stand-in for the vendor's web server that takes the "Tell a Friend" form (TellPeerDialog through
// CGIPost posts to www.dingvendor.example:80/cgi-bin/tellPeer.cfm). Hands on to the JDK's own HTTP
// server. It reads the form the client posts, prints each field, and answers 200 OK when a
// friend's address (To) came with it; the real server would mail the friend, this one only prints.
package webstandin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: TellPeerEndpoint [PORT] (default 80). Listens on 127.0.0.1:PORT; point the client's host
 * name at it with a JVM hosts file (-Djdk.net.hosts.file=FILE holding
 * "127.0.0.1 www.dingvendor.example").
 */
public class TellPeerEndpoint implements HttpHandler
{
	public static final String CGI = "/cgi-bin/tellPeer.cfm";

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(CGI, new TellPeerEndpoint());
		server.start();
		System.out.println("Tell a Friend endpoint on 127.0.0.1:" + port + CGI);
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String to = null;
		if ("POST".equals(ex.getRequestMethod())) {
			InputStream in = ex.getRequestBody();
			String form = new String(in.readAllBytes(), "ISO-8859-1").trim();
			System.out.println("POST " + ex.getRequestURI() + " from " + ex.getRemoteAddress());
			for (StringTokenizer t = new StringTokenizer(form, "&"); t.hasMoreTokens(); ) {
				String pair = t.nextToken();
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				System.out.println("  " + name + ": " + value);
				if (name.equals("To") && value.length() > 0)
					to = value;
			}
		}
		int status = to != null ? 200 : 400;
		String reply = to != null ? "Message to " + to + " accepted\n" : "No friend's address (To)\n";
		byte[] body = reply.getBytes("ISO-8859-1");
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
		System.out.println("  -> " + status);
	}
}
