/*
 * Shows one watcher group as a tree branch whose children are WatcherNodes, one per peer card in
 * the group's peer list. setWatcherGroup stores the group as the node's model and rebuilds the
 * children from it, and notice keeps the branch in step with later group changes. Drops and
 * reordering never edit the tree directly; they call allow on the group of the dragged node's
 * parent. The popup menu is a single static instance shared by every WatcherGroupNode.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ui2.widgets.InvalidTreeNodeException;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;

import java.util.Enumeration;

import jgl.Array;

import netscape.application.Bitmap;
import netscape.application.DragSession;
import netscape.application.Image;

/**
 * A TreeNode that displays a set of Watchers
 */
public class WatcherGroupNode extends PeerGroupNode {

    /** 
     * Identifies the type of Node
     */
    public static final Object NODE_TYPE = "WATCHER_GROUP_NODE";

    /**
     * Constructs a WatcherGroupNode for the specified watcher group
     */
    public WatcherGroupNode(TreeView tree, Accessodex peers) {
        this(tree);
        setWatcherGroup(peers);
    }

    /**
     * Constructs an empty WatcherGroupNode
     */
    public WatcherGroupNode(TreeView tree) {
        super(tree);
    }

    public Accessodex getWatcherGroup() {
        return (Accessodex)getModel();
    }

    public void setWatcherGroup(Accessodex group) {
        setModel(group);
        // Clearing the children before rebuilding keeps a repeat call with the same group, as the
        // sortPeers topic makes, from duplicating nodes. The group must not be null, since
        // subtreeFromGroup dereferences it.
        removeAll();
        subtreeFromGroup(group);
    }

    /**
     * WatcherNode uses this index in the group's peer list as its sibling position. With no group
     * set, the answer is Integer.MAX_VALUE.
     */
    public int getPeerPosition(WatcherNode watcher) {
        if (getWatcherGroup() != null)
            return getWatcherGroup().getPeers().indexOf(watcher.getPeerCard());
        else
            return Integer.MAX_VALUE;
    }

    /**
     * Peer Groups have no position in relation to their parent
     */
    public int getSiblingPosition() {
        return 0;
    }

    /**
     * Returns the static rootNodeMenu for PeerGroups
     */
    protected PopupMenu getNodeMenu() {
        // The menu is built on first use and then reused, so every group node shares it.
        if (Menu != null)
            return Menu;
        Menu = new PopupMenu();
        PopupMenuItem item = new PopupMenuItem(Menu, null, "Sort by Name", "Sort by Name");
        return Menu;
    }

    public Image getImage() {
        return Bitmap.bitmapNamed(DingPrefs.watcherGroupImage());
    }

    public Image getAltImage() {
        return getImage();
    }

    /** 
     * Identifies the type of Node
     */
    public Object nodeType() {
        return NODE_TYPE;
    }

    public TreeNode remove(PeerVizCard peer) {
        // Walks the direct children through sibling links. It skips non-watcher nodes and watchers
        // whose card is not this exact object, compared by reference.
        TreeNode watcher = child;
        while ((watcher != null) &&
               ((watcher.nodeType() != WatcherNode.NODE_TYPE) ||
                (((WatcherNode)watcher).getPeerCard() != peer)))
            watcher = watcher.getSibling();

        if (watcher != null) {
            // A failed removal is ignored, so the found node is returned whether or not it was
            // detached. Null means no child held the card.
            try { remove(watcher); }
            catch (InvalidTreeNodeException e) {}
        }
        return watcher;
    }

    public TreeNode remove(Accessodex group) {
        return null;
    }
        
    /**
     * Accepts attached watcher and denied nodes
     */
    public boolean canDrop(TreeNode node) {
        // Only attached nodes qualify, because dragDropped reads the group from the dragged node's
        // parent.
        return (node.getParent() != null) && 
            ((node.nodeType() == "DENIED_NODE") ||
             (node.nodeType() == WatcherNode.NODE_TYPE));
    }

    public boolean dragDropped(DragSession drag) {
        TreeNode node = (TreeNode)drag.data();
        if (canDrop(node)) {
            PeerVizCard peer = ((WatcherNode)node).getPeerCard();
            // The group comes from the dragged node's own parent, not from this node, and allow
            // gets no position.
            Accessodex accessodex = ((WatcherGroupNode)node.getParent()).getWatcherGroup();
            accessodex.allow(peer);
            return true;
        }
        return false;
    }

    /**
     * Alters the WatcherList by marking the peer as allowed
     */
    public void moveNodeAfter(TreeNode node, TreeNode sibling) {
        PeerVizCard peer = ((WatcherNode)node).getPeerCard();

        // Give null positional argument if it's moved to the end of the list
        PeerVizCard after = null;
        if (sibling != null)
            after = ((WatcherNode)sibling).getPeerCard();
        // Moving card B after card A calls allow(B, A) on the group of B's parent.
        Accessodex accessodex = ((WatcherGroupNode)node.getParent()).getWatcherGroup();

        accessodex.allow(peer, after);
    }

    public void notice(WatchableI subject, String topic, Object arg) {
        // Null and unrecognised topics are ignored. addPeer appends a node at the end, removePeer
        // drops the matching child, and sortPeers rebuilds every child in the group's current peer
        // order.
        if (topic == null)
            return;
        else if (topic.equals("addPeer")) {
            PeerVizCard peer = (PeerVizCard)arg;
            WatcherNode watcher = new WatcherNode(treeView, peer);
            addChild(watcher);
            return;
        }
        else if (topic.equals("removePeer")) {
            PeerVizCard peer = (PeerVizCard)arg;
            TreeNode node = remove(peer);
        }
        else if (topic.equals("sortPeers")) {
            setWatcherGroup(getWatcherGroup());
        }
    }

    /*************** PROTECTED ****************/

    public static PopupMenu Menu;

    // Add children to make up the Tree from the passed group
    protected void subtreeFromGroup(Accessodex group) {
        // The group must also be a Vizodex, because the peer Array is read through that type.
        // Nodes are appended in the order the Array enumerates them.
        Vizodex myVizodex = (Vizodex)group;
        Array peers = myVizodex.getPeers();
        Enumeration e = peers.begin();
        while (e.hasMoreElements()) {
            PeerVizCard watcher = (PeerVizCard)e.nextElement();
            WatcherNode node = new WatcherNode(treeView, watcher);
            addChild(node);
        }
    }
}
