package welrovik.ding.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import org.junit.Test;

import welrovik.ding.dinglet.IMDinglet;
import welrovik.ding.whodp.Handler;
import welrovik.util.Phrame;

/**
 * History kept across restarts (J48): records a run left in the global History.tmp log are moved
 * into their peers' stores at the next start, and a record removed from a peer's history (J39)
 * stays removed once the stores are closed and read back from disk.
 */
public class HistoryStoreTest {
	@Test
	public void loggedRecordsMoveToTheirPeersAndRemovalsSurviveARestart() throws Exception {
		Handler.install();
		File base = Files.createTempDirectory("history").toFile();
		PeerVizCard bob = PeerVizCard.cardFor("whodp://127.0.0.1:2400/bob");
		PeerVizCard carol = PeerVizCard.cardFor("whodp://127.0.0.1:2400/carol");

		// A run that ended without a flush: its records are only in History.tmp.
		HistoryStore.setBaseForFullPath(base.getPath());
		HistoryStore last = new HistoryStore(HistoryStore.HISTORY_FILENAME);
		im(bob, "one").storeOn(last);
		im(bob, "two").storeOn(last);
		im(carol, "three").storeOn(last);

		HistoryStore.init(base.getPath());
		assertEquals("", texts(HistoryStore.getHistoryFile(), null));
		HistoryStore bobs = HistoryStore.getHistoryFile(bob);
		Phrame one = (Phrame) bobs.peerHistory(bob).nextElement();
		assertEquals("one", one.get(Dinglet.MESSAGETEXT_KEY));
		bobs.remove(one);

		// Quit closes the stores; their histories are then read back from the .his files.
		HistoryStore.shutdown();
		assertEquals("two ", texts(bobs, bob));
		assertEquals("three ", texts(HistoryStore.getHistoryFile(carol), carol));
		assertEquals(false, new File(base, "filerstore/History.tmp").exists());
	}

	/**
	 * Appends after flush(true) released the cache go to the .tmp log only: a flush between them,
	 * contains (which loads the cache again) and a later append all keep every record there.
	 */
	@Test
	public void appendsAfterTheCacheIsReleasedStayInTheLog() throws Exception {
		Handler.install();
		HistoryStore.setBaseForFullPath(Files.createTempDirectory("history").toFile().getPath());
		PeerVizCard bob = PeerVizCard.cardFor("whodp://127.0.0.1:2400/bob");
		HistoryStore store = new HistoryStore("bob");
		im(bob, "one").storeOn(store);
		store.flush(true);
		im(bob, "two").storeOn(store);
		store.flush(false);
		Dinglet three = im(bob, "three");
		three.storeOn(store);
		assertTrue(store.contains(three));
		assertTrue(store.append(im(bob, "four").toPhrame()));

		// Read back from disk as the next run would, after a crash.
		assertEquals("one two three four ", texts(new HistoryStore("bob"), bob));
	}

	private static Dinglet im(PeerVizCard peer, String text) {
		Dinglet d = new IMDinglet();
		d.setPrimaryPeer(peer);
		d.setIncoming(true);
		d.setMessageText(text);
		return d;
	}

	private static String texts(HistoryStore store, PeerVizCard peer) {
		StringBuffer b = new StringBuffer();
		for (Enumeration e = store.peerHistory(peer); e.hasMoreElements(); )
			b.append(((Phrame) e.nextElement()).get(Dinglet.MESSAGETEXT_KEY)).append(' ');
		return b.toString();
	}
}
