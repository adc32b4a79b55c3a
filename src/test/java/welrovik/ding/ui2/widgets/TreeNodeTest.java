package welrovik.ding.ui2.widgets;

import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ui2.PeerGroupNode;
import welrovik.ding.ui2.UserNode;
import welrovik.ding.whodp.entities.HostedVizCard;

/**
 * The main window's tree as it is built offline: the user's row is shown first, and the Peer List
 * group is added beside it afterwards (MainWindow.setMyCard, then addToPeerTree).
 */
public class TreeNodeTest {

	@Test
	public void groupAddedBesideShownRootGetsItsRows() throws Exception {
		File dir = Files.createTempDirectory("tree").toFile();
		DingPrefs.setDingPrefs(new File(dir, "user.config").getPath());
		new Main();
		TreeView tree = new TreeView(0, 0, 150, 450);
		UserNode root = new UserNode(tree, new HostedVizCard());
		tree.setRootNode(root);
		PeerGroupNode group = new PeerGroupNode(tree, new Vizodex());
		root.addSibling(group);
		assertSame(group, tree.getRowValue(root.countDecendents(), TreeView.USER_DATA));
	}
}
