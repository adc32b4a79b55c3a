/*
 * Tests the history grid end to end. Three instant messages for one peer are stored out of date
 * order, and a HistoryGridView is built from that peer's stored history. Sort, remove and clear
 * commands then go through performCommand, and the grid's rows are read back as message texts. The
 * store's base is a new temporary directory, so each run starts with no saved history.
 */
package welrovik.ding.ui2;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Date;

import mlsoft.mvt.MlGridCommand;

import org.junit.Test;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.IMDinglet;
import welrovik.ding.whodp.Handler;
import welrovik.util.Phrame;

/**
 * The history window's grid (J39), filled from a peer's store as HistoryWindow fills it: a click
 * on a heading sorts the rows; Remove takes the selected record out of the grid and the store,
 * and neither a removed nor a cleared record comes back with a later sort.
 */
public class HistoryGridViewTest {
	@Test
	public void headingSortsAndRemovedOrClearedRecordsStayOut() throws Exception {
		Handler.install();
		HistoryStore.setBaseForFullPath(Files.createTempDirectory("grid").toString());
		PeerVizCard dave = PeerVizCard.cardFor("whodp://127.0.0.1:2400/dave");
		HistoryStore store = HistoryStore.getHistoryFile(dave);
		// Stored in the order b, c, a with days 11, 12, 10, so store order and date order differ
		// and the Date/Time sort visibly reorders them.
		im(dave, "b", 11).storeOn(store);
		im(dave, "c", 12).storeOn(store);
		im(dave, "a", 10).storeOn(store);

		HistoryGridView view = new HistoryGridView(store.peerHistory(dave), 0, 0, 568, 206);
		HistoryGrid grid = null;
		// Keeps the last HistoryGrid among the subviews; if none is found, grid stays null and
		// rows() fails.
		for (int i = 0; i < view.subviews().size(); i++)
			if (view.subviews().elementAt(i) instanceof HistoryGrid)
				grid = (HistoryGrid) view.subviews().elementAt(i);
		assertEquals("b c a ", rows(grid));

		view.performCommand(HistoryGridView.SORT_BY_COLUMN, heading(3));	// Date/Time
		assertEquals("a b c ", rows(grid));

		// After the date sort, row 1 holds "b", so Remove takes out the middle record.
		grid.selectRow(1, true);
		view.performCommand(HistoryGridView.REMOVE_COMMAND, null);
		view.performCommand(HistoryGridView.SORT_BY_COLUMN, heading(4));	// Message
		assertEquals("a c ", rows(grid));
		// The store is walked afresh here, so this checks that the removal reached the store, not
		// just the grid.
		assertEquals(2, count(store, dave));

		view.clearHistoryGrid();
		view.performCommand(HistoryGridView.SORT_BY_COLUMN, heading(3));
		assertEquals("", rows(grid));

		// A record added after the clear still shows, so the clear empties the grid without
		// blocking later additions.
		Phrame out = im(dave, "d", 13).toPhrame();
		out.remove(Dinglet.INCOMING_KEY);	// no marker: outgoing
		grid.addHistory(out, 0, "out");
		view.performCommand(HistoryGridView.SORT_BY_COLUMN, heading(3));
		assertEquals("d ", rows(grid));
	}

	private static Dinglet im(PeerVizCard peer, String text, int day) {
		Dinglet d = new IMDinglet();
		d.setPrimaryPeer(peer);
		d.setMessageText(text);
		// Only the day differs between messages, so the day alone fixes Date/Time order: 10 < 11 <
		// 12 < 13.
		d.setTimeStamp(new Date(97, 10, day));
		return d;
	}

	private static MlGridCommand heading(int column) {
		return new MlGridCommand("selectCell", 0, 0, 0, column);
	}

	private static String rows(HistoryGrid grid) {
		StringBuffer b = new StringBuffer();
		// Stops at the first row for which getHistory returns null; each text gets a trailing
		// space, so an empty grid gives "".
		for (int r = 0; grid.getHistory(r) != null; r++)
			b.append(grid.getHistory(r).get(Dinglet.MESSAGETEXT_KEY)).append(' ');
		return b.toString();
	}

	private static int count(HistoryStore store, PeerVizCard peer) {
		int n = 0;
		for (java.util.Enumeration e = store.peerHistory(peer); e.hasMoreElements(); e.nextElement())
			n++;
		return n;
	}
}
