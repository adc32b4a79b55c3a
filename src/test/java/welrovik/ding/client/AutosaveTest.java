package welrovik.ding.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import welrovik.ding.whodp.Handler;

/**
 * Autosave of the peer and access lists (J47): once a list is changed, its timer writes it to its
 * file without a quit (the client sets 120 s; here a short interval).
 */
public class AutosaveTest {
	@Test
	public void changedListsAreWrittenByTheirTimers() throws Exception {
		Handler.install();
		File dir = Files.createTempDirectory("autosave").toFile();
		File viz = new File(dir, "user.viz");
		File acc = new File(dir, "user.acc");
		Vizodex peers = new Vizodex(viz.toURI().toURL());
		Accessodex watchers = new Accessodex(acc.toURI().toURL());
		peers.setAutoSaveInterval(200);
		watchers.setAutoSaveInterval(200);

		peers.setRealName("Friends");
		peers.setLocalName("Pals");
		watchers.addPeer(PeerVizCard.cardFor("whodp://127.0.0.1:2400/erin"));
		for (int i = 0; i < 50 && !(contains(viz, "Friends") && contains(acc, "erin")); i++)
			Thread.sleep(100);
		assertTrue(contains(viz, "name:\"Friends\""));
		assertTrue(contains(acc, "whodpUrl:\"whodp://127.0.0.1:2400/erin\""));
	}

	private static boolean contains(File f, String s) throws Exception {
		return f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(s);
	}
}
