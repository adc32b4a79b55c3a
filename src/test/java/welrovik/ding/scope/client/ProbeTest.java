package welrovik.ding.scope.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import switchboard.Switchboard;

/** ProbeFirewall.runTest (the firewall probe in batch mode) against the switchboard stand-in on 127.0.0.1. */
public class ProbeTest {

	@Test(timeout = 60000)
	public void probeRunsItsTestsAgainstTheSwitchboardAndFailsAgainstADeadPort() throws Exception {
		File accounts = File.createTempFile("accounts", ".txt");
		accounts.deleteOnExit();
		FileWriter w = new FileWriter(accounts);
		w.write("alice apple\n");
		w.close();
		int port = freePort();
		new Switchboard(port, accounts.getPath());

		// Outbound TCP, UDP send/receive (10 "911 echo status" answered), the back-connect and the
		// unsolicited UDP pass. The two address-translation tests compare the address the server saw
		// (127.0.0.1 here) with the host's own, and the client counts a loopback own address as untestable.
		assertEquals("TFTTFTT", ProbeFirewall.runTest("127.0.0.1", port, freePort(), false));

		// Nothing listens on the port: every test fails. One gratis UDP pass instead of five keeps it short.
		int passes = ScopeClientMain.MAX_GRATIS_UDP_TEST_ITERATIONS;
		ScopeClientMain.MAX_GRATIS_UDP_TEST_ITERATIONS = 1;
		try {
			assertEquals("FFFFFFF", ProbeFirewall.runTest("127.0.0.1", freePort(), freePort(), false));
		} finally {
			ScopeClientMain.MAX_GRATIS_UDP_TEST_ITERATIONS = passes;
		}
	}

	/** A second back-connect arrives while the first is still read: ending the first leaves the second open. */
	@Test(timeout = 30000)
	public void theFirstReaderToEndClosesOnlyItsOwnSocket() throws Exception {
		ScopeClientMain main = new ScopeClientMain();
		int port = freePort();
		new TcpListener(port, main);
		Socket first = new Socket("127.0.0.1", port);
		while (main.tcpReader == null)
			Thread.sleep(50);
		TcpReader firstReader = main.tcpReader;
		Socket second = new Socket("127.0.0.1", port);
		while (main.tcpReader == firstReader)
			Thread.sleep(50);
		first.close();
		firstReader.join();
		second.getOutputStream().write("127.0.0.1@2222#10<\n".getBytes());
		for (int i = 0; i < 40 && !main.gotTcpLine; i++)
			Thread.sleep(50);
		assertTrue(main.gotTcpLine);
		second.close();
		main.earSocket.close();
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
