package welrovik.ding.dinglet;

import static welrovik.ding.client.Screen.*;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.PendingHarness;
import welrovik.ding.peercp.PeerCPServer;

/**
 * J31/J32: alice's FileXferDinglet offers a file to bob's PeerCPServer on 127.0.0.1; it waits as
 * a pending event at bob until he accepts it into a file he names in the save dialog (driven with
 * xdotool on the display), then the data connection copies the bytes there.
 */
public class FileXferTest {
	private Process sender;

	@After
	public void stopSender() {
		if (sender != null)
			sender.destroyForcibly();
	}

	/** alice: offers the file named by args[1] to bob, whose PeerCP port is args[0]. */
	public static class Sender {
		public static void main(String[] args) throws Exception {
			PendingHarness alice = new PendingHarness("whodp://127.0.0.1:2400/alice");
			PeerVizCard bobCard = PeerVizCard.cardFor("whodp://127.0.0.1:2400/bob");
			bobCard.setStringFor("pcp", "peercp://127.0.0.1:" + args[0]);
			FileXferDinglet offer = new FileXferDinglet();
			offer.setParent(alice);
			offer.setPrimaryPeer(bobCard);
			offer.setMessageText("the numbers");
			offer.setFilename(args[1]);
			offer.send();
		}
	}

	@Test(timeout = 60000)
	public void anAcceptedFileIsCopiedIntoTheChosenFile() throws Exception {
		ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		File dir = Files.createTempDirectory("xfer").toFile();
		HistoryStore.init(dir.getPath());
		byte[] content = new byte[150000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte)(i * 7);
		File sent = new File(dir, "report.bin");
		Files.write(sent.toPath(), content);

		FileXferDinglet.install();
		PendingHarness bob = new PendingHarness("whodp://127.0.0.1:2400/bob");
		new PeerCPServer(port, bob, false, null).startup();
		// alice is a program of her own: a session id is looked up in a table of the process
		sender = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), Sender.class.getName(), String.valueOf(port), sent.getPath())
			.redirectErrorStream(true).redirectOutput(new File(dir, "sender.log")).start();

		// J31: the request names the file and its size and carries the note
		final Dinglet got = bob.nextPending(10000);
		assertNotNull("pending at bob", got);
		assertEquals("report.bin", ((FileXferDinglet)got).getFilename());
		assertEquals("150000", ((FileXferDinglet)got)._myFileSize);
		assertEquals("the numbers", got.messageText());
		assertEquals("whodp://127.0.0.1:2400/alice", got.primaryPeerCard().whodpURL().toString());

		// J32: accept into a file named in the save dialog
		Thread accept = new Thread() {
			public void run() {
				((FileXferDinglet)got).accept();
			}
		};
		accept.start();
		String chooser = waitForWindow("Save file...", 20);
		assertNotNull("save dialog", chooser);
		File saved = new File(dir, "saved.bin");
		xdotool("windowfocus", chooser);
		Thread.sleep(300);
		xdotool("key", "ctrl+a");
		xdotool("type", "--delay", "10", saved.getPath());
		Thread.sleep(300);
		xdotool("key", "Return");

		for (int i = 0; i < 100 && saved.length() < content.length; i++)
			Thread.sleep(100);
		Thread.sleep(300);
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
	}
}
