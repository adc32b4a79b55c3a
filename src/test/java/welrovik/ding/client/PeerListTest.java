package welrovik.ding.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import netscape.application.EventLoop;
import netscape.application.ExternalWindow;

import welrovik.ding.dinglet.NewPeerDinglet;
import welrovik.ding.dinglet.RelocatedPeerDinglet;
import welrovik.ding.dinglet.UnavailablePeerDinglet;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.ui2.DeniedGroupNode;
import welrovik.ding.ui2.DeniedNode;
import welrovik.ding.ui2.PeerGroupNode;
import welrovik.ding.ui2.PeerNode;
import welrovik.ding.ui2.WatcherGroupNode;
import welrovik.ding.ui2.WatcherNode;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.whodp.entities.HostedVizCard;

/**
 * The peer-list and watcher jobs (J15-J23, J35-J38 and the saved lists) through the client's own
 * classes as Main joins them: a Main with its WhoDP service, its Vizodex, Accessodex and Temporary
 * group, and the tree nodes of both trees, against the switchboard stand-in in a process of its
 * own. The tree sits in an (unshown) window, as in the main window, so it needs a display.
 */
public class PeerListTest {
	private static File dir;
	private static int sbPort;
	private static Process switchboard;
	private static Main main;
	private static TreeView tree;
	private static PeerGroupNode peers, temporary;

	@BeforeClass
	public static void startClient() throws Exception {
		dir = Files.createTempDirectory("peerlist").toFile();
		DingPrefs.setDingPrefs(new File(dir, "user.config").getPath());
		sbPort = freePort();
		switchboard = startSwitchboard(sbPort, "alice apple\nbob banana\ndave date\n"
			+ "carol cherry whodp://127.0.0.1:" + sbPort + "/dave\n");

		main = new Main();
		main.installDinglets();
		main.servicePort = freePort();
		assertTrue(main.startServices());
		main.myCard = new HostedVizCard();
		main.vizodex = new Vizodex(new File(dir, "user.viz").toURI().toURL());
		main.vizodex.setRealName("Peer List");
		main.others = new Vizodex();
		main.others.setRealName(Main.UNKNOWN_GROUP_NAME);
		main.accessodex = new Accessodex(main);
		main.accessodex.setURL(new File(dir, "user.acc").toURI().toURL());
		main.accessodex.setOwner(main.myCard);
		main.accessodex.setMatchedVizodex(main.vizodex);
		HistoryStore.init(dir.getPath());
		main.vizodex.subscribeThrough(main.whodpService);

		tree = new TreeView(0, 0, 150, 450);
		ExternalWindow window = new ExternalWindow();
		window.addSubview(tree);
		main.setMainRootView(window.rootView());		// where the popup menus find their frame
		peers = new PeerGroupNode(tree, main.vizodex);
		temporary = new PeerGroupNode(tree, main.others);
	}

	@AfterClass
	public static void stop() {
		if (switchboard != null)
			switchboard.destroyForcibly();
		if (main != null && main.whodpService != null)
			main.whodpService.shutdown();
	}

	/** J15: an added peer is subscribed and shown; "Disallow" puts it on the denied list. */
	@Test
	public void addedPeerIsWatchedAndDisallowedOneDenied() throws Exception {
		PeerVizCard bob = card("bob");
		main.vizodex.addPeerTop(bob);
		main.accessodex.deny(bob);
		assertTrue("subscribed", pumpUntil(() -> bob.isSubscribed()));
		assertSame(bob, ((PeerNode)nodeFor(peers, bob)).getPeerCard());
		assertTrue(main.accessodex.getDenieds().contains(bob));
		assertFalse(main.accessodex.getAlloweds().contains(bob));
	}

	/** J16: the peer menu's Delete takes the peer out of the list and unsubscribes it. */
	@Test
	public void deleteRemovesAndUnsubscribes() throws Exception {
		PeerVizCard alice = card("alice");
		main.vizodex.addPeer(alice);
		assertTrue(pumpUntil(() -> alice.isSubscribed()));
		nodeFor(peers, alice).performCommand(PeerNode.DELETE_COMMAND, null);
		assertFalse(main.vizodex.containsPeer(alice));
		assertEquals(null, nodeFor(peers, alice));
		assertTrue(pumpUntil(() -> alice.status() == PeerVizCard.NOT_SUBSCRIBED));
	}

	/** J17 and the saved lists: a local name, the order and both access lists survive a restart. */
	@Test
	public void listsAndLocalNameSurviveRestart() throws Exception {
		Vizodex viz = new Vizodex(new File(dir, "saved.viz").toURI().toURL());
		viz.setRealName("Peer List");
		Accessodex acc = new Accessodex(main);
		acc.setURL(new File(dir, "saved.acc").toURI().toURL());
		acc.setOwner(main.myCard);
		PeerVizCard x = card("x1"), y = card("y1");
		viz.addPeer(x);
		viz.addPeer(y);
		acc.allow(x);
		acc.deny(y);
		viz.setModified(false);
		y.setStringFor("localalias", "Why");		// what the Info dialog's local name does
		assertTrue("rename marks the list for saving", viz.isModified());
		assertTrue(viz.write() && acc.write());

		Vizodex viz2 = Vizodex.readFrom(viz.getURL());
		Accessodex acc2 = new Accessodex(main);
		acc2.setURL(acc.getURL());
		assertTrue(acc2.read());
		assertEquals(1, viz2.getPeers().indexOf(y));
		assertTrue(acc2.getAlloweds().contains(x) && acc2.getDenieds().contains(y));
		String saved = new String(Files.readAllBytes(new File(dir, "saved.viz").toPath()), "UTF-8");
		assertTrue(saved, saved.contains("localalias:\"Why\""));
	}

	/** J18: a peer dragged onto another peer goes after it; onto a group, into that group. */
	@Test
	public void dragMovesWithinAndBetweenGroups() throws Exception {
		PeerVizCard a = card("m1"), b = card("m2");
		main.vizodex.addPeerTop(b);
		main.vizodex.addPeerTop(a);
		peers.moveNodeAfter(nodeFor(peers, a), nodeFor(peers, b));
		assertEquals(main.vizodex.getPeers().indexOf(b) + 1, main.vizodex.getPeers().indexOf(a));
		temporary.moveNodeAfter(nodeFor(peers, a), null);
		assertFalse(main.vizodex.containsPeer(a));
		assertTrue(main.others.containsPeer(a));
		assertNotNull(nodeFor(temporary, a));
	}

	/** J19: Sort by Name orders the group and its rows by local name, ignoring case. */
	@Test
	public void sortByName() throws Exception {
		PeerGroupNode group = new PeerGroupNode(tree, new Vizodex());
		PeerVizCard z = card("Zed"), a = card("amy");
		group.getGroup().addPeer(z);
		group.getGroup().addPeer(a);
		group.performCommand(PeerGroupNode.SORT_COMMAND, null);
		assertSame(a, ((PeerNode)group.getChild()).getPeerCard());
		assertSame(z, ((PeerNode)group.getChild().getSibling()).getPeerCard());
	}

	/** J20: Show Offline off hides an offline peer's row, on shows it again. */
	@Test
	public void showOfflineToggle() throws Exception {
		PeerVizCard off = card("off1");
		main.vizodex.addPeer(off);
		DingPrefs.setShowOffline(true);
		assertNotNull(peers.getMenu());		// the menu reads the current setting
		peers.performCommand(PeerGroupNode.SHOW_COMMAND, null);
		assertFalse(DingPrefs.showOffline());
		assertEquals(null, nodeFor(peers, off));
		peers.getMenu();
		peers.performCommand(PeerGroupNode.SHOW_COMMAND, null);
		assertTrue(DingPrefs.showOffline());
		assertNotNull(nodeFor(peers, off));
	}

	/** J21: the peer menu's Info... opens the peer's info window. */
	@Test
	public void infoOpensThePeersWindow() throws Exception {
		PeerVizCard peer = card("info1");
		main.vizodex.addPeer(peer);
		nodeFor(peers, peer).performCommand(PeerNode.INFO_COMMAND, null);
		boolean shown = false;
		for (int i = 0; i < main.externalWindows().count(); i++) {
			ExternalWindow w = (ExternalWindow)main.externalWindows().elementAt(i);
			shown |= ("Info - " + peer.getLocalName()).equals(w.title());
		}
		assertTrue(shown);
	}

	/** J22 and J37: a missing account gives a "Non-existent WhoDP" notice; Retry resubscribes. */
	@Test
	public void unavailablePeerNoticeAndRetry() throws Exception {
		int port = freePort();
		Process sb2 = startSwitchboard(port, "nobody none\n");
		try {
			PeerVizCard eve = PeerVizCard.cardFor("whodp://127.0.0.1:" + port + "/eve");
			main.vizodex.addPeer(eve);
			assertTrue(pumpUntil(() -> eve.peekPendingEvent() instanceof UnavailablePeerDinglet));
			assertTrue(eve.isErroneous());
			sb2.destroyForcibly().waitFor();
			sb2 = startSwitchboard(port, "eve evil\n");
			nodeFor(peers, eve).performCommand(PeerNode.RETRY_COMMAND, null);
			assertTrue("subscribed on retry", pumpUntil(() -> eve.isSubscribed()));
			((UnavailablePeerDinglet)eve.nextPendingEvent()).deleteAssociatedPeer();
			assertFalse(main.vizodex.containsPeer(eve));
		} finally {
			sb2.destroyForcibly();
		}
	}

	/** J36 and J38: a moved account gives a "Change-of-WhoDP" notice; Update swaps the card. */
	@Test
	public void relocatedPeerNoticeUpdatesTheList() throws Exception {
		PeerVizCard carol = card("carol");
		main.vizodex.addPeer(carol);
		assertTrue(pumpUntil(() -> carol.hasPendingEvents()));
		TreeNode node = nodeFor(peers, carol);
		assertTrue(node.needsAttention());
		Dinglet notice = carol.peekPendingEvent();
		assertTrue(notice instanceof RelocatedPeerDinglet);
		node.open(0, 0);		// a double-click opens the notice
		assertFalse(carol.hasPendingEvents());
		((RelocatedPeerDinglet)notice).updateAssociatedPeer();
		assertFalse(main.vizodex.containsPeer(carol));
		assertTrue(main.vizodex.containsPeer(card("dave")));
	}

	/** J35: someone new subscribing is let in by default and queued as a NewPeer notice. */
	@Test
	public void newWatcherNotice() throws Exception {
		DingPrefs.setNotifyOfNew(true);
		PeerVizCard newbie = card("newbie");
		main.others.addPeer(newbie);		// known to the Temporary group, so not subscribed back
		assertTrue(main.accessodex.allowsSubscriptionFor(newbie.getWhodpURL().toString(), null));
		NewPeerDinglet notice = (NewPeerDinglet)newbie.nextPendingEvent();
		assertTrue(notice.wasAllowed());
		assertTrue("registered, so history can bring it back",
			PeerCPRegistry.getReceivingHandler(notice.dingletType()) instanceof NewPeerDinglet);
		notice.allowAssociatedPeer(true);		// "Add to permanent peer list", then Allow
		assertTrue(main.vizodex.containsPeer(newbie));
		assertFalse(main.others.containsPeer(newbie));
		notice.denyAssociatedPeer();
		assertTrue(main.accessodex.getDenieds().contains(newbie));
	}

	/** J23: Deny, Allow, drags between the watcher lists, Sort by Name, forget. */
	@Test
	public void manageWatchers() throws Exception {
		Accessodex acc = new Accessodex(main);
		acc.setOwner(main.myCard);
		acc.setMatchedVizodex(new Vizodex());
		WatcherGroupNode watchers = new WatcherGroupNode(tree, acc);
		DeniedGroupNode denied = new DeniedGroupNode(tree, acc);
		PeerVizCard z = card("zw"), a = card("Aw");
		acc.allow(a);
		acc.allow(z);
		nodeFor(watchers, z).performCommand(WatcherNode.DENY_COMMAND, null);
		assertTrue(acc.getDenieds().contains(z));
		assertTrue(nodeFor(denied, z) instanceof DeniedNode);
		nodeFor(denied, z).performCommand(DeniedNode.ALLOW_COMMAND, null);
		assertTrue(acc.getAlloweds().contains(z));
		denied.moveNodeAfter(nodeFor(watchers, a), null);		// dragged onto Denied Watchers
		assertTrue(acc.getDenieds().contains(a));
		watchers.moveNodeAfter(nodeFor(denied, a), nodeFor(watchers, z));	// onto a watcher
		assertEquals(1, acc.getAlloweds().indexOf(a));
		watchers.performCommand(PeerGroupNode.SORT_COMMAND, null);
		assertEquals(0, acc.getAlloweds().indexOf(a));
		acc.forget(z);		// Delete, once confirmed
		assertFalse(acc.getAlloweds().contains(z));
		assertEquals(null, nodeFor(watchers, z));
	}

	private static PeerVizCard card(String name) throws Exception {
		return PeerVizCard.cardFor("whodp://127.0.0.1:" + sbPort + "/" + name);
	}

	/** The visible child node of the group for the card, or null. */
	private static TreeNode nodeFor(TreeNode group, PeerVizCard card) {
		for (TreeNode n = group.getChild(); n != null; n = n.getSibling())
			if (n.getModel() == card)
				return n;
		return null;
	}

	/** Runs the client's event loop (where WhoDP replies arrive) until the condition holds. */
	private static boolean pumpUntil(BooleanSupplier done) throws Exception {
		EventLoop loop = main.eventLoop();
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			if (done.getAsBoolean())
				return true;
			if (loop.peekNextEvent() != null)
				loop.processEvent(loop.getNextEvent());
			else
				Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	private static Process startSwitchboard(int port, String accounts) throws Exception {
		File file = new File(dir, "accounts" + port);
		FileWriter w = new FileWriter(file);
		w.write(accounts);
		w.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			"switchboard.Switchboard", String.valueOf(port), file.getPath())
			.redirectErrorStream(true).redirectOutput(new File(dir, "switchboard" + port + ".log")).start();
		File log = new File(dir, "switchboard" + port + ".log");
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("Switchboard stand-in on"); i++)
			Thread.sleep(100);
		return p;
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
