/*
 * Starts one PeerCPServer for the whole class on a free loopback port, with handler classes
 * registered in PeerCPRegistry under COUNT and SWITCH. Requests reach a handler through the last
 * segment of their URL. Through PeerCPClientConnection the tests check four outcomes: 201 keeps
 * the connection and its handler instance, 200 ends it, 101 gives both raw streams to the handler,
 * and an unregistered aspect gets 403. Two tests feed PeerCPMessageInputStream byte arrays
 * directly, to see what it refuses and that it stops exactly at a message's end.
 */
package welrovik.ding.peercp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Requests through PeerCPClientConnection and PeerCPServer to handlers in PeerCPRegistry, on 127.0.0.1. */
public class PeerCPTest {

	/**
	 * Set once in startServer; every test connects to this port.
	 */
	private static int port;

	/** Answers 201 to the first request and 200 to the next, with the body and a count of what this instance saw. */
	public static class CountingHandler implements PeerCPHandler {
		/**
		 * Counts per handler instance, so a 2 on the second request shows the server reused the
		 * same instance on the kept-open connection.
		 */
		private int _seen;
		public boolean wantsMessage(PeerCPRequest msg) { return true; }
		public PeerCPResponse handleRequest(PeerCPRequest msg) {
			_seen++;
			// A missing header and an empty body print as null, as the expected "START /jdoe/COUNT
			// null null" of the second request shows.
			String body = msg.getMethod() + " " + msg.getURL() + " " + msg.getHeader("X-Note") + " " + msg.getDataAsString();
			// The test shows that OK_KEEP_OPEN arrives as 201 and OK as 200.
			PeerCPResponse resp = new PeerCPResponse(_seen == 1 ? PeerCPResponse.OK_KEEP_OPEN : PeerCPResponse.OK,
					"seen " + _seen, PeerCPMessage.bytesFor(body));
			// Echoes the Private header read as a boolean, so the client can check that a boolean
			// header survives the round trip.
			resp.setHeader("Echo-Private", msg.getHeaderAsBoolean("Private"));
			return resp;
		}
		public void takeOverStreams(InputStream in, OutputStream out) { }
	}

	/** Switches to raw streams: greets at once, then echoes one line upper-cased. */
	public static class SwitchingHandler implements PeerCPHandler {
		public boolean wantsMessage(PeerCPRequest msg) { return true; }
		public PeerCPResponse handleRequest(PeerCPRequest msg) {
			// XITION_PROTO arrives as 101, and the server then passes the connection's streams to
			// takeOverStreams.
			return new PeerCPResponse(PeerCPResponse.XITION_PROTO, "Switching");
		}
		public void takeOverStreams(InputStream in, OutputStream out) {
			try {
				// The greeting goes out before anything is read, so the client sees it only if its
				// response reader did not buffer past the 101.
				out.write("hello\n".getBytes("ISO-8859-1"));
				out.flush();
				String line = new BufferedReader(new InputStreamReader(in, "ISO-8859-1")).readLine();
				out.write((line.toUpperCase() + "\n").getBytes("ISO-8859-1"));
				out.flush();
			} catch (IOException e) {
				// takeOverStreams declares no checked exceptions, so the IOException is wrapped.
				throw new RuntimeException(e);
			}
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		ServerSocket probe = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		port = probe.getLocalPort();
		probe.close();
		// Both are registered before startup, so the first request already finds them. A null
		// program is enough for these handlers.
		PeerCPRegistry.setHandler("COUNT", CountingHandler.class);
		PeerCPRegistry.setReceivingHandler("SWITCH", SwitchingHandler.class);
		new PeerCPServer(port, null, false, null).startup();
	}

	@Test(timeout = 20000)
	public void requestsReachTheRegisteredHandlerAndKeepOpenUntil200() throws Exception {
		PeerCPClientConnection conn = new PeerCPClientConnection("127.0.0.1", port);
		PeerCPRequest req = new PeerCPRequest("START", "/jdoe/COUNT", "hello there");
		req.setHeader("X-Note", "note");
		req.setHeader("Private", true);
		// The first response is 201, which leaves the socket open for the next makeRequest on
		// conn.
		PeerCPResponse first = conn.makeRequest(req);
		assertEquals(201, first.getCode());
		assertEquals("seen 1", first.getMessage());
		assertEquals("START /jdoe/COUNT note hello there", first.getDataAsString());
		assertTrue(first.getHeaderAsBoolean("Echo-Private"));

		// the same handler instance takes the next request on the kept-open connection
		PeerCPResponse second = conn.makeRequest(new PeerCPRequest("START", "/jdoe/COUNT"));
		// The second request carries no header and no body.
		assertEquals(200, second.getCode());
		assertEquals("seen 2", second.getMessage());
		assertEquals("START /jdoe/COUNT null null", second.getDataAsString());

		// 200 closes the connection
		try {
			// The 200 closed the connection, so the client reports a further request as
			// PeerCPProtocolException.
			conn.makeRequest(new PeerCPRequest("START", "/jdoe/COUNT"));
			fail("request after 200");
		} catch (PeerCPProtocolException expected) { }
	}

	@Test(timeout = 20000)
	public void after101TheRawStreamsCarryBytesBothWays() throws Exception {
		PeerCPClientConnection conn = new PeerCPClientConnection("127.0.0.1", port);
		PeerCPResponse resp = conn.makeRequest(new PeerCPRequest("START", "/jdoe/SWITCH", "go"));
		assertEquals(101, resp.getCode());
		// Raw streams are given out only after a 101; unknownAspectIsForbidden shows the exception
		// otherwise.
		InputStream in = conn.getInputStream();
		OutputStream out = conn.getOutputStream();
		// the greeting follows the 101 at once; the response stream must not have eaten it
		assertEquals("hello", readLine(in));
		out.write("ping\n".getBytes("ISO-8859-1"));
		out.flush();
		assertEquals("PING", readLine(in));
		conn.shutdown();
	}

	@Test(timeout = 20000)
	public void unknownAspectIsForbidden() throws Exception {
		PeerCPClientConnection conn = new PeerCPClientConnection("127.0.0.1", port);
		PeerCPResponse resp = conn.makeRequest(new PeerCPRequest("START", "/jdoe/NOSUCHASPECT", "x"));
		assertEquals(403, resp.getCode());
		assertTrue(resp.getMessage(), resp.getMessage().startsWith("No dinglet to handle /jdoe/NOSUCHASPECT"));
		try {
			conn.getInputStream();
			fail("raw streams without a 101");
		} catch (PeerCPProtocolException expected) { }
	}

	@Test(timeout = 20000)
	public void malformedFirstLinesAreRefused() throws Exception {
		// the server drops a connection whose request line does not parse
		Socket s = new Socket("127.0.0.1", port);
		// A raw socket sends a line no request parser accepts. The server closes the connection,
		// seen either as -1 or as a reset that the catch allows.
		s.setSoTimeout(10000);
		s.getOutputStream().write("NONSENSE\n\n".getBytes("ISO-8859-1"));
		s.getOutputStream().flush();
		try {
			assertEquals(-1, s.getInputStream().read());
		} catch (IOException reset) { }
		s.close();

		assertMalformed("NONSENSE\n\n", PeerCPMessageInputStream.SERVER);
		// Refused on the server side: a four-token request line, a header without a colon and a
		// Content-Length that is not a number. On the client side, a status line whose first token
		// is not a code is refused.
		assertMalformed("START /a/b c d\n\n", PeerCPMessageInputStream.SERVER);
		assertMalformed("START /a/IM\nno colon here\n\n", PeerCPMessageInputStream.SERVER);
		assertMalformed("START /a/IM\nContent-Length: lots\n\n", PeerCPMessageInputStream.SERVER);
		assertMalformed("OK fine\n\n", PeerCPMessageInputStream.CLIENT);
	}

	@Test
	public void messagesEndExactlyAtTheirLength() throws Exception {
		// the scope probe's two-token line, with no body, then bytes that are not ours to read
		byte[] wire = "911 /bogus\n\nRAW".getBytes("ISO-8859-1");
		// With no Content-Length the body is empty, and the reader must stop at the blank line,
		// leaving RAW unread in the stream.
		ByteArrayInputStream bytes = new ByteArrayInputStream(wire);
		PeerCPRequest req = (PeerCPRequest)new PeerCPMessageInputStream(bytes, PeerCPMessageInputStream.SERVER).readMessage();
		assertEquals("911", req.getMethod());
		assertEquals("/bogus", req.getURL());
		assertEquals(0, req.getData().length);
		assertEquals("RAW", new String(new DataInputStream(bytes).readAllBytes(), "ISO-8859-1"));

		// Lines may end in CRLF. Content-Length 3 takes abc and leaves def, which is the 3 bytes
		// still available.
		bytes = new ByteArrayInputStream("200 Fine and dandy\r\nContent-Length: 3\r\n\r\nabcdef".getBytes("ISO-8859-1"));
		PeerCPResponse resp = (PeerCPResponse)new PeerCPMessageInputStream(bytes, PeerCPMessageInputStream.CLIENT).readMessage();
		assertEquals(200, resp.getCode());
		assertEquals("Fine and dandy", resp.getMessage());
		assertEquals("abc", resp.getDataAsString());
		assertEquals(3, bytes.available());
	}

	/**
	 * Passes only when readMessage throws MalformedPCPMsgException; any other IOException
	 * propagates and fails the test.
	 */
	private static void assertMalformed(String wire, int mode) throws IOException {
		try {
			new PeerCPMessageInputStream(new ByteArrayInputStream(wire.getBytes("ISO-8859-1")), mode).readMessage();
			fail("accepted: " + wire);
		} catch (MalformedPCPMsgException expected) { }
	}

	/**
	 * Reads one byte at a time rather than through a BufferedReader, so nothing past the newline
	 * is taken from the raw stream. At end of stream it returns whatever was read.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != '\n' && c >= 0) sb.append((char)c);
		return sb.toString();
	}
}
