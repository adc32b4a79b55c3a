/*
 * Starts bob's PeerCPServer on a free local port and publishes bob's card with an alias and a pcp
 * address, so connections built from that card reach the server. Program stands in for both users:
 * its me field is read as the hosted card, and accepts decides how a pending ChatReceiver is
 * answered. Both tests share these static fields, so each sets them before connecting.
 */
package welrovik.ding.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.ChatReceiver;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.whodp.entities.HostedVizCard;

/**
 * Chat between alice (this side) and bob's PeerCPServer on 127.0.0.1: the requests ChatReceiver
 * answers (J29), then a session carried by ChatConnectionManager and ChatConnection (J30).
 */
public class ChatTest {
	private static final String BOB = "whodp://127.0.0.1:2400/bob";
	private static PeerVizCard bobCard;
	private static HostedVizCard alice, bob;
	private static Program program;

	/** Both programs: alice's while she connects, bob's while his server answers; bob's answer is set here. */
	static class Program extends Main {
		HostedVizCard me;
		volatile boolean accepts;
		public HostedVizCard hostedVizCard() { return me; }
		public void addPending(Dinglet d) {
			if (accepts) ((ChatReceiver) d).accept();
			else ((ChatReceiver) d).deny();
		}
	}

	/** A session without its window: the events it would show are collected. */
	static class Session extends ChatEngine {
		final BlockingQueue<ChatEvent> shown = new LinkedBlockingQueue<ChatEvent>();
		Session(HostedVizCard user) { super(user, new ChatConnectionManager(Main.getMain())); }
		protected void queueEvent(ChatEvent e) { shown.add(e); }
		/**
		 * Waits at most ten seconds and returns null on timeout, so a missing event fails an
		 * assertion instead of blocking.
		 */
		ChatEvent next() throws InterruptedException { return shown.poll(10, TimeUnit.SECONDS); }
	}

	@BeforeClass
	public static void startBobsServer() throws Exception {
		// Binding port 0 lets the system pick a free port; the probe is closed so the server can
		// bind that port.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		// Installs the welrovik.ding URL handler prefix, which lets the whodp and peercp URLs
		// below parse.
		welrovik.ding.whodp.Handler.install();
		program = new Program();
		alice = card("whodp://127.0.0.1:2400/alice");
		bob = card(BOB);
		ChatDinglet.install();
		new PeerCPServer(port, program, false, null).startup();
		bobCard = PeerVizCard.cardFor(BOB);
		bobCard.prezInfo().put("alias", "bob");
		// PeerCPClientConnection reads this "pcp" entry to find the host and port; without it the
		// card throws PeerOfflineException.
		bobCard.prezInfo().put("pcp", "peercp://127.0.0.1:" + port + "/");
		PeerVizCard.cardFor(alice.getWhodpURL()).prezInfo().put("alias", "alice");
	}

	private static HostedVizCard card(String url) throws Exception {
		HostedVizCard c = new HostedVizCard();
		c.setWhodpURL(new URL(url));
		return c;
	}

	/** A connection from alice to bob, whose server then answers as bob. */
	private static PeerCPClientConnection connect() throws Exception {
		// The connection constructor takes its From-WhoDP-URL from the hosted card, so alice must
		// be set while it runs.
		program.me = alice;
		PeerCPClientConnection conn = new PeerCPClientConnection(bobCard);
		// Switched to bob afterwards, so the server's handlers answer as bob.
		program.me = bob;
		return conn;
	}

	private static PeerCPResponse request(PeerCPClientConnection conn, String action, String session) throws Exception {
		// The registry keys on the last path segment, so "/bob/CHAT" finds the "CHAT" handler.
		PeerCPRequest req = new PeerCPRequest("START", "/bob/CHAT", "let's talk");
		req.setHeader("Chat-Session-ID", session);
		req.setHeader("Chat-Action", action);
		return conn.makeRequest(req);
	}

	@Test(timeout = 30000)
	public void requestsAreAnsweredByTheUserAndJoinsOnlyForAKnownSession() throws Exception {
		program.accepts = false;
		// With accepts false, addPending denies the receiver and the request is refused with 406.
		assertEquals(406, request(connect(), "RQST", "CS1C1").getCode());
		program.accepts = true;
		PeerCPResponse accepted = request(connect(), "RQST", "CS1C2");
		assertEquals(101, accepted.getCode());
		// An accepted request switches protocols (101) and echoes the session ID.
		assertEquals("CS1C2", accepted.getHeader("Chat-Session-ID"));
		// A JOIN naming no known session is refused with 406.
		assertEquals(406, request(connect(), "JOIN", "CS1C3").getCode());

		// Accepted but its link not yet taken over: a JOIN that the inviter's CONNECT sends at once
		ChatReceiver receiver = new ChatReceiver();
		receiver.setParent(program);
		PeerCPRequest invitation = new PeerCPRequest("START", "/bob/CHAT", "");
		invitation.setHeader("Chat-Session-ID", "CS1C4");
		invitation.setHeader("Chat-Action", "RQST");
		assertEquals(101, receiver.handleRequest(invitation).getCode());
		assertEquals(101, request(connect(), "JOIN", "CS1C4").getCode());
	}

	@Test(timeout = 30000)
	public void sessionCarriesTextEmotesTheBellAndLeaveAndSavesTheTranscript() throws Exception {
		Session bobs = new Session(bob);
		Session alices = new Session(alice);
		PeerCPClientConnection conn = connect();
		// After the 101 the raw socket streams belong to the caller and are handed to alice's
		// connection manager.
		assertEquals(101, request(conn, "JOIN", bobs.getSessionID()).getCode());
		((ChatConnectionManager) alices.getLinkManager()).addConnection(bobCard,
			conn.getInputStream(), conn.getOutputStream());

		assertEquals(ChatEvent.JOIN, bobs.next().getEventType());
		// Three lines in one event: plain text, a ":" emote and a ";" emote, which the transcript
		// below shows as "alice: hi <b>", "alice waves" (with a blank) and "alices coffee"
		// (without one).
		alices.handleUserEvent(new ChatEvent(alice, "hi <b>\n:waves\n;s coffee"));
		alices.handleUserEvent(new ChatEvent(alice, ChatEvent.ALERT));
		ChatHistory history = new ChatHistory();
		// Two events are expected: the three-line text and the bell.
		for (int i = 0; i < 2; i++)
			history.addEvent(bobs.next());
		alices.leave();
		ChatEvent left = bobs.next();
		// A null here means next() timed out before the LEAVE arrived.
		assertNotNull("bob sees alice leave", left);
		assertEquals(ChatEvent.LEAVE, left.getEventType());
		assertEquals("alice", left.getOrigin().getLocalName());
		history.addEvent(left);

		File transcript = File.createTempFile("chat", ".txt");
		history.writeTranscriptToFile(transcript);
		assertEquals("alice: hi <b>\nalice waves\nalices coffee\n[alice goes ding!]\n[alice has left.]\n",
			new String(Files.readAllBytes(transcript.toPath()), "UTF-8"));
		transcript.delete();
	}
}
