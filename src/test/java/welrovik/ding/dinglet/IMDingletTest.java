package welrovik.ding.dinglet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.PendingHarness;
import welrovik.ding.peercp.PeerCPServer;

/**
 * J26/J27: alice's IMDinglet goes through PeerCPClientConnection to bob's PeerCPServer on
 * 127.0.0.1, which hands it to bob's harness as a pending event, kept in bob's history of alice
 * (inbox.keepIMs is on by default).
 */
public class IMDingletTest {

	@Test(timeout = 30000)
	public void aSentMessageIsPendingAtThePeerAndKept() throws Exception {
		ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		HistoryStore.init(Files.createTempDirectory("his").toString());

		PendingHarness bob = new PendingHarness("whodp://127.0.0.1:2400/bob");
		IMDinglet.install();
		new PeerCPServer(port, bob, false, null).startup();
		PendingHarness alice = new PendingHarness("whodp://127.0.0.1:2400/alice");

		PeerVizCard bobCard = PeerVizCard.cardFor("whodp://127.0.0.1:2400/bob");
		bobCard.setBoolFor("on", true);
		bobCard.setStringFor("pcp", "peercp://127.0.0.1:" + port);
		IMDinglet im = new IMDinglet();
		im.setParent(alice);
		im.setPrimaryPeer(bobCard);
		im.setMessageText("Lunch at noon?");
		im.setProperty("message.display.width", "318");
		im.run();

		Dinglet got = bob.nextPending(10000);
		assertNotNull("pending at bob", got);
		assertTrue(got instanceof IMDinglet);
		assertEquals("Lunch at noon?", got.messageText());
		assertEquals("318", got.getProperty("message.display.width"));
		assertTrue(got.isIncoming());
		PeerVizCard from = got.primaryPeerCard();
		assertEquals("whodp://127.0.0.1:2400/alice", from.whodpURL().toString());
		assertTrue(from.hasPendingEvents());
		assertTrue(HistoryStore.getHistoryFile(from).contains(got));

		// Reopened from history where the clock's zone is written as an offset ("GMT+05:30"),
		// which Date(String) refuses: the time read back is the time written.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		try {
			Dinglet reopened = Dinglet.newDingletFromPhrame(got.toPhrame());
			assertEquals(got.getTimeStamp().getTime() / 1000, reopened.getTimeStamp().getTime() / 1000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
