package welrovik.ding.ui2;

import static welrovik.ding.client.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Adding a peer (J15) as a user does it in the client started offline, under a display driven with
 * xdotool: the Ding menu's "Add Peer..." refuses my own URL, a host that does not resolve and a peer
 * already watched, each with an alert; "Disallow" adds the peer denied, and both lists keep it
 * after Quit. Host names resolve only through a hosts file of this machine's names. Squishing the
 * main window (J24) is checked on the way.
 */
public class AddPeerDialogTest {
	private static final String ME = "127.0.0.1:2400/alice";
	private Process client;

	@After
	public void stopClient() {
		if (client != null)
			client.destroyForcibly();
	}

	@Test
	public void addPeerChecksThenDisallowedPeerIsSaved() throws Exception {
		File dir = Files.createTempDirectory("addpeer").toFile();
		FileWriter w = new FileWriter(new File(dir, "site.cfg"));
		w.write("{ allLogins: { \"whodp://" + ME + "\" } }\n");
		w.close();
		w = new FileWriter(new File(dir, "hosts"));
		w.write("127.0.0.1 localhost " + InetAddress.getLocalHost().getHostName() + "\n");
		w.close();
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		client = new ProcessBuilder(java, "-Djdk.net.hosts.file=" + new File(dir, "hosts"),
			"-cp", System.getProperty("java.class.path"),
			"welrovik.ding.client.Main", "-p", String.valueOf(port), "-u", "tester")
			.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "client.log")).start();

		String welcome = waitForWindow("Welcome to Ding!", 20);
		assertNotNull("welcome window", welcome);
		xdotool("mousemove", "--window", welcome, "40", "139", "click", "1");
		Thread.sleep(500);
		xdotool("mousemove", "--window", welcome, "122", "200", "click", "1");
		String login = waitForWindow("Ding! Login", 20);
		assertNotNull("login window", login);
		xdotool("mousemove", "--window", login, "250", "17", "click", "1");
		xdotool("type", "--delay", "20", ME);
		xdotool("mousemove", "--window", login, "215", "110", "click", "1");
		String main = waitForWindow("Ding!", 20);
		assertNotNull("main window", main);

		String dialog = addPeer(main, "whodp://" + ME, false);
		assertTrue("my own URL refused", alertShownAndClosed());
		addPeer(dialog, "whodp://nohost.invalid:2400/x", false);
		assertTrue("bad host refused", alertShownAndClosed());
		addPeer(dialog, "127.0.0.1:2400/bob", true);
		Thread.sleep(1000);
		assertEquals("dialog closed", null, windowId("Add Peer"));
		addPeer(main, "whodp://127.0.0.1:2400/bob", false);
		assertTrue("already watched", alertShownAndClosed());

		// J24: the squish button swaps the tree for the compact view and back.
		xdotool("mousemove", "--window", main, "11", "11", "click", "1");
		Thread.sleep(1000);
		assertTrue("squished", Integer.parseInt(xwininfo(main, "Height:")) < 50);
		xdotool("mousemove", "--window", main, "11", "11", "click", "1");
		Thread.sleep(1000);
		assertEquals(450, Integer.parseInt(xwininfo(main, "Height:")));

		dingMenu(main, 183);		// Quit
		assertTrue("client ends", client.waitFor(30, TimeUnit.SECONDS));
		File profile = new File(dir, "profiles/127.0.0.1:2400_alice");
		String viz = new String(Files.readAllBytes(new File(profile, "user.viz").toPath()), "UTF-8");
		assertEquals(viz, viz.indexOf("/bob\""), viz.lastIndexOf("/bob\""));
		assertTrue(viz, viz.contains("whodpUrl:\"whodp://127.0.0.1:2400/bob\""));
		String acc = new String(Files.readAllBytes(new File(profile, "user.acc").toPath()), "UTF-8");
		assertTrue(acc, acc.replaceAll("\\s", "").contains("{access:falsewhodpUrl:\"whodp://127.0.0.1:2400/bob\""));
	}

	/**
	 * Opens Add Peer from the main window's Ding menu (or reuses the open dialog), replaces the URL,
	 * picks Disallow if asked and presses OK. Returns the dialog.
	 */
	private String addPeer(String window, String url, boolean disallow) throws Exception {
		String dialog = windowId("Add Peer");
		if (dialog == null) {
			dingMenu(window, 32);
			dialog = waitForWindow("Add Peer", 20);
			assertNotNull("Add Peer dialog", dialog);
		}
		xdotool("mousemove", "--window", dialog, "300", "42", "click", "1");
		xdotool("key", "End");
		for (int i = 0; i < 45; i++)
			xdotool("key", "BackSpace");
		xdotool("type", "--delay", "20", url);
		if (disallow)
			xdotool("mousemove", "--window", dialog, "235", "70", "click", "1");
		xdotool("mousemove", "--window", dialog, "80", "95", "click", "1");
		return dialog;
	}

	/** The Ding menu from the logo button; the item at window height y. */
	private void dingMenu(String main, int y) throws Exception {
		xdotool("mousemove", "--window", main, "128", "10", "click", "1");
		Thread.sleep(1500);
		xdotool("mousemove", "--window", main, "95", String.valueOf(y - 4));
		Thread.sleep(300);
		xdotool("mousemove", "--window", main, "100", String.valueOf(y), "click", "1");
	}

	/** An alert is up: Return presses its OK. */
	private boolean alertShownAndClosed() throws Exception {
		String alert = waitForWindow("Ding! Alert", 20);
		if (alert == null)
			return false;
		xdotool("mousemove", "--window", alert, "5", "5", "click", "1");
		xdotool("key", "Return");
		for (int i = 0; i < 20 && windowId("Ding! Alert") != null; i++)
			Thread.sleep(250);
		return windowId("Ding! Alert") == null;
	}
}
