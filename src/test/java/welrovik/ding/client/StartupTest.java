package welrovik.ding.client;

import static welrovik.ding.client.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The start-up job (J1) as a user meets it: Main started in a working directory of its own on a
 * display (Xvfb in CI), driven with xdotool. The welcome window, then the login window; Cancel
 * with a known WhoDP URL stays offline in the main window, whose Ding menu quits; Cancel with an
 * unknown one says so and ends the program.
 */
public class StartupTest {
	private static final String URL = "127.0.0.1:2400/alice";
	private Process client;

	@After
	public void stopClient() {
		if (client != null)
			client.destroyForcibly();
	}

	@Test
	public void knownUrlCancelStaysOfflineAndQuitSavesTheLists() throws Exception {
		File dir = startClient(true);
		String main = toLoginAndCancel("127.0.0.1:2400/alice");
		assertNotNull("main window", main = waitForWindow("Ding!", 20));

		// The logo button opens the Ding menu; Quit is its last item.
		xdotool("mousemove", "--window", main, "128", "10", "click", "1");
		Thread.sleep(1500);
		xdotool("mousemove", "--window", main, "95", "178");
		Thread.sleep(300);
		xdotool("mousemove", "--window", main, "100", "183", "click", "1");

		assertTrue("client ends", client.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, client.exitValue());
		File profile = new File(dir, "profiles/127.0.0.1:2400_alice");
		String viz = new String(Files.readAllBytes(new File(profile, "user.viz").toPath()), "UTF-8");
		assertTrue(viz, viz.contains("name:\"Peer List\"") && viz.contains("peers:{}"));
		String acc = new String(Files.readAllBytes(new File(profile, "user.acc").toPath()), "UTF-8");
		assertTrue(acc, acc.contains("whodpUrl:\"*\""));
	}

	@Test
	public void unknownUrlCancelEndsTheProgram() throws Exception {
		startClient(false);
		toLoginAndCancel("127.0.0.1:2400/bob");
		String alert = waitForWindow("Ding! Alert", 20);
		assertNotNull("alert", alert);
		assertEquals(null, windowId("Ding!"));
		// Return presses the alert's default button, OK.
		xdotool("mousemove", "--window", alert, "5", "5", "click", "1");
		Thread.sleep(300);
		xdotool("key", "Return");
		assertTrue("client ends", client.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, client.exitValue());
	}

	/** Starts Main in a new directory whose site.cfg lists URL among its logins when asked. */
	private File startClient(boolean knownUrl) throws Exception {
		File dir = Files.createTempDirectory("ding").toFile();
		if (knownUrl) {
			FileWriter w = new FileWriter(new File(dir, "site.cfg"));
			w.write("{ allLogins: { \"whodp://" + URL + "\" } }\n");
			w.close();
		}
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		client = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			"welrovik.ding.client.Main", "-p", String.valueOf(port), "-u", "tester")
			.directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start();
		return dir;
	}

	/** Welcome window: "I already have a personal WhoDP URL", Continue; then the URL and Cancel. */
	private String toLoginAndCancel(String url) throws Exception {
		String welcome = waitForWindow("Welcome to Ding!", 30);
		assertNotNull("welcome window", welcome);
		xdotool("mousemove", "--window", welcome, "40", "139", "click", "1");
		Thread.sleep(500);
		xdotool("mousemove", "--window", welcome, "122", "200", "click", "1");
		String login = waitForWindow("Ding! Login", 20);
		assertNotNull("login window", login);
		Thread.sleep(500);
		xdotool("mousemove", "--window", login, "250", "17", "click", "1");
		Thread.sleep(300);
		xdotool("type", "--delay", "20", url);
		Thread.sleep(300);
		xdotool("mousemove", "--window", login, "215", "110", "click", "1");
		return login;
	}
}
