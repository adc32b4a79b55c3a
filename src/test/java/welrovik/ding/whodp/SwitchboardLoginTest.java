/*
 * Starts one in-process Switchboard on a free local port, with three accounts read from a
 * temporary file, and drives it through the client's WhoDP classes. Each test makes its own
 * WhoDPService instances on further free ports and logs cards in with digested passwords. Presence
 * and login results arrive asynchronously, so the tests poll with waitFor. The password test
 * speaks PeerCP directly instead. All tests share one switchboard, so a changed password lasts for
 * later tests; only carol's changes, and no other test logs in as carol.
 */
package welrovik.ding.whodp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import switchboard.Switchboard;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.sessions.AssumptionSession;
import welrovik.security.Cipher;

/**
 * Log in (J2), watch a peer (J13), change a password (J10) and presence upkeep (J49), as the
 * client's own WhoDP classes do them, against the switchboard stand-in on 127.0.0.1.
 */
public class SwitchboardLoginTest {
	private static int sbPort;

	@BeforeClass
	public static void startSwitchboard() throws Exception {
		File accounts = File.createTempFile("accounts", ".txt");
		FileWriter w = new FileWriter(accounts);
		// One account per line, a name then its password; the tests log in with these same pairs.
		w.write("alice apple\nbob banana\ncarol cherry\n");
		w.close();
		sbPort = freePort();
		// The instance is not kept; tests reach it only through sbPort.
		new Switchboard(sbPort, accounts.getPath());
	}

	@Test
	public void loginIsAcceptedOrRefusedWithTheReasonTheClientShows() throws Exception {
		HostedVizCard alice = login("alice", "apple");
		assertTrue(alice.isConnected());
		assertTrue("on", alice.boolFor("on"));
		// login() still returns a refused card, because its check fails only on a refusal that
		// carries no error code; here 401 is a wrong password and 404 an unknown account.
		assertEquals(401, login("bob", "wrong").errorCode());
		assertEquals(404, login("nobody", "x").errorCode());
	}

	@Test
	public void aWatcherSeesPresenceChanges() throws Exception {
		WhoDPService bobService = service();
		HostedVizCard bob = login(bobService, "bob", "banana");
		WhoDPService watcherService = service();
		PeerVizCard seen = PeerVizCard.cardFor(new URL("whodp://127.0.0.1:" + sbPort + "/bob"));
		// The watcher uses a service separate from bob's, so presence changes reach it only by way
		// of the switchboard.
		seen.beginSubscriptionThrough(watcherService);
		waitFor(() -> seen.boolFor("on"));
		bob.prezInfo().put("doing", "at lunch");
		waitFor(() -> "at lunch".equals(seen.prezInfo().get("doing")));
		bob.stopAssumingThrough(bobService);
		waitFor(() -> !seen.boolFor("on"));
	}

	@Test
	public void aChangedPasswordReplacesTheOldOne() throws Exception {
		// Both passwords travel as digests, and the new digest is encrypted with the old digest as
		// the key.
		String oldPass = Cipher.digest("cherry"), newPass = Cipher.digest("plum");
		PeerCPClientConnection client = new PeerCPClientConnection("127.0.0.1", sbPort);
		PeerCPRequest request = new PeerCPRequest("START", "/carol/passwd",
			"cipher=" + Cipher.schemeName() + "&old=" + oldPass + "&new=" + Cipher.encrypt(newPass, oldPass));
		PeerCPResponse response = client.makeRequest(request);
		client.shutdown();
		assertEquals(200, response.getCode());
		// After the change the old password is refused with 401, as in a wrong-password login.
		assertEquals(401, login("carol", "cherry").errorCode());
		assertTrue(login("carol", "plum").isConnected());
	}

	@Test
	public void aSessionThatStopsPingingExpires() throws Exception {
		WhoDPService aliceService = service();
		login(aliceService, "alice", "apple");
		WhoDPService watcherService = service();
		PeerVizCard seen = PeerVizCard.cardFor(new URL("whodp://127.0.0.1:" + sbPort + "/alice"));
		seen.beginSubscriptionThrough(watcherService);
		waitFor(() -> seen.boolFor("on"));
		// Shutting the service down stops its upkeep without logging out. Presence must then go
		// off while the watched card stays connected, and more than 10000 ms must pass first.
		aliceService.shutdown();
		long stopped = System.currentTimeMillis();
		waitFor(() -> !seen.boolFor("on") && seen.isConnected());
		assertTrue(System.currentTimeMillis() - stopped > 10000);
	}

	/** A card that logs in as the client does (Main.tryAssumption), once it is settled. */
	private static HostedVizCard login(String name, String password) throws Exception {
		return login(service(), name, password);
	}

	private static HostedVizCard login(WhoDPService service, String name, String password) throws Exception {
		HostedVizCard card = new HostedVizCard();
		// Lets anyone see this card's data.
		card.accessPolicy = (who, data) -> true;
		card.setWhodpURL(new URL("whodp://127.0.0.1:" + sbPort + "/" + name));
		card.assumeHostingThrough(service, Cipher.digest(password), true);
		// Waits until the login attempt is no longer in progress, whether it ended in success or
		// refusal.
		waitFor(() -> card.status() != AssumptionSession.ASSUMING);
		assertFalse(card.status() == AssumptionSession.NOT_ASSUMED && card.errorCode() == 0);
		return card;
	}

	private static WhoDPService service() throws Exception {
		WhoDPService service = new WhoDPService(freePort(), InetAddress.getByName("127.0.0.1"), null);
		// The entity collection and expiration policy are set before startup().
		service.entityManager.entities = new HashMapEntityCollection();
		service.expirationPolicy = new ConfigurableExpPolicy(service);
		service.startup();
		return service;
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port, which is read and then released for
		// the caller to use.
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 1200 times at 100 ms, about 120 s, then asserts once more, so a timeout
		// fails the test.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
