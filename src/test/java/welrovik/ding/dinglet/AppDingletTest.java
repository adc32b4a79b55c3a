/*
 * Runs an external-app invitation from end to end inside one process. A Program subclass of Main
 * installs the dinglets and answers for a PeerCPServer on a free loopback port. A
 * PeerCPClientConnection then sends START to the APP aspect, and the resulting dinglet lands in
 * the program's pending queue. Accepting it sends ACCEPT_CMD over the switched connection, and the
 * test replies PROCEED_CMD. The shell script named in a temporary user.config then writes its
 * arguments to a file, which the test reads back.
 */
package welrovik.ding.dinglet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.util.Config;

/**
 * The external-app invitation (J34) from alice to bob's PeerCPServer on 127.0.0.1: the APP dinglet
 * that Main installs takes the request, and on bob's Accept the line handshake runs the app
 * configured under externalapps.
 */
public class AppDingletTest {

	/** Both programs: alice's while she connects, bob's while his server answers. */
	static class Program extends Main {
		/**
		 * Returned by hostedVizCard(). It is alice while the client connection is built and bob
		 * once the request is sent, so the one Program serves both ends.
		 */
		HostedVizCard me;
		/**
		 * Filled by addPending on the server side; a blocking queue lets the test thread wait for
		 * it with a timeout.
		 */
		final BlockingQueue<Dinglet> pending = new LinkedBlockingQueue<Dinglet>();
		public HostedVizCard hostedVizCard() { return me; }
		public void addPending(Dinglet d) { pending.add(d); }
		/**
		 * Package-visible access to installDinglets, so the APP dinglet is registered before the
		 * server starts taking requests.
		 */
		void install() { installDinglets(); }
	}

	private static HostedVizCard card(String name, int port) throws Exception {
		HostedVizCard c = new HostedVizCard();
		c.setWhodpURL(new URL("whodp://127.0.0.1:2400/" + name));
		c.prezInfo().put("alias", name);
		c.prezInfo().put("pcp", "peercp://127.0.0.1:" + port + "/");
		return c;
	}

	@Test(timeout = 30000)
	public void acceptedInvitationRunsTheConfiguredApp() throws Exception {
		File dir = Files.createTempDirectory("app").toFile();
		File ran = new File(dir, "ran");
		File app = new File(dir, "app.sh");
		FileWriter w = new FileWriter(app);
		// The script writes all its arguments, separated by spaces, into ran, so the file shows
		// exactly what the accept template expanded to.
		w.write("#!/bin/sh\necho \"$@\" > " + ran + "\n");
		w.close();
		app.setExecutable(true);
		File config = new File(dir, "user.config");
		w = new FileWriter(config);
		// The app id echo, sent as a request header below, maps to the name Echo, the script and
		// two argument templates. The final assertion shows that accept expands to alice, bob and
		// the two loopback addresses.
		w.write("{ externalapps:{ echo:{ logicalName:\"Echo\" exePath:\"" + app
			+ "\" init:\"init %sn %rn\" accept:\"accept %sn %rn %sip %rip\" } } }\n");
		w.close();
		Config.setConfig(config.getPath());

		// Binding port 0 and closing again yields a port that was free a moment ago.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		// Runs before card() builds whodp URLs, because java.net.URL rejects a protocol it has no
		// handler for.
		welrovik.ding.whodp.Handler.install();
		Program program = new Program();
		program.install();
		new PeerCPServer(port, program, false, null).startup();
		HostedVizCard alice = card("alice", port);
		// The peer card for alice gets the alias and pcp of her hosted card, so the receiving side
		// has her name to put into the accept arguments.
		PeerVizCard.cardFor(alice.getWhodpURL()).prezInfo().put("alias", "alice");
		PeerVizCard.cardFor(alice.getWhodpURL()).prezInfo().put("pcp", alice.stringFor("pcp"));
		PeerVizCard bobCard = PeerVizCard.cardFor("whodp://127.0.0.1:2400/bob");
		bobCard.prezInfo().put("pcp", "peercp://127.0.0.1:" + port + "/");

		program.me = alice;
		PeerCPClientConnection conn = new PeerCPClientConnection(bobCard);
		program.me = card("bob", port);
		PeerCPRequest req = new PeerCPRequest("START", "/bob/APP", "play echo");
		req.setHeader(AppDinglet.APP_ID_KEY, "echo");
		// 101 switches the connection to raw streams, which the handshake below then uses.
		assertEquals(101, conn.makeRequest(req).getCode());

		// poll gives null if nothing arrives within ten seconds, which the next assertion reports.
		final AppDinglet invitation = (AppDinglet) program.pending.poll(10, TimeUnit.SECONDS);
		assertNotNull("bob has the invitation pending", invitation);
		assertEquals("Echo", AppDinglet.nameForAppID(invitation.appID()));
		// Bob's Accept in the AppDisplayer; alice's side answers the handshake.
		new Thread() { public void run() { invitation.doAccept(); } }.start();
		// The accept runs on a thread of its own, so this thread can read ACCEPT_CMD and answer as
		// alice on the same connection. ISO-8859-1 maps each byte to one char.
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
		assertEquals(AppDinglet.ACCEPT_CMD, in.readLine());
		PrintStream out = new PrintStream(conn.getOutputStream());
		out.println(AppDinglet.PROCEED_CMD);
		out.flush();

		// The script runs as a separate process, so the test polls up to 100 times at 100 ms, at
		// most about 10 seconds, for ran to gain content.
		for (int i = 0; i < 100 && ran.length() == 0; i++)
			Thread.sleep(100);
		assertEquals("accept alice bob 127.0.0.1 127.0.0.1\n",
			new String(Files.readAllBytes(ran.toPath()), "UTF-8"));
	}
}
