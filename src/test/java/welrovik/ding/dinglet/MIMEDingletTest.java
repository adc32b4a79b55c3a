package welrovik.ding.dinglet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import netscape.application.Event;

import welrovik.ding.client.PendingHarness;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.util.ActionEvent;

/**
 * J33: a PeerCP START .../MIME request from a local helper, with no WhoDP headers, is answered 200
 * and queues on the program's event loop the AddPeerAction that opens AddPeerDialog with the URL
 * it names.
 */
public class MIMEDingletTest {

	@Test(timeout = 30000)
	public void aMimeRequestQueuesAddPeerForItsUrl() throws Exception {
		ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		PendingHarness me = new PendingHarness("whodp://127.0.0.1:2400/alice");
		MIMEDinglet.install();
		new PeerCPServer(port, me, false, null).startup();

		PeerCPClientConnection conn = new PeerCPClientConnection("127.0.0.1", port);
		PeerCPRequest req = new PeerCPRequest("START", "/alice/MIME",
			"x-ding WHODP=whodp://127.0.0.1:2400/carol ALIAS=carol VCARDURL=http://127.0.0.1/c.vcf");
		assertEquals(200, conn.makeRequest(req).getCode());

		Event e = me.eventLoop().peekNextEvent();
		assertTrue(String.valueOf(e), e instanceof ActionEvent);
		Field action = ActionEvent.class.getDeclaredField("action");
		action.setAccessible(true);
		AddPeerAction add = (AddPeerAction)action.get(e);
		assertEquals("whodp://127.0.0.1:2400/carol", add._whodp);
		assertEquals(me, add._mainInstance);
	}
}
