package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.InvalidTreeNodeException;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;

import java.util.Enumeration;

import jgl.Array;

import netscape.application.DragSession;

/**
 * Tree group node holding the denied watchers.
 */
public class DeniedGroupNode extends WatcherGroupNode {
    public static final Object NODE_TYPE = "DENIED_GROUP_NODE";
    public static final String DENIED_GROUP_TITLE = "Denied Watchers";

    /**
     * Construct a group node to contain denied visiting peer nodes.
     *
     * @param aGroup an existing {@link Accessodex} grouping
     */
    public DeniedGroupNode(TreeView view, Accessodex aGroup) {
        this(view);
        this.setDeniedGroup(aGroup);
    }

    /**
     * Construct an empty group node for holding the denied group of
     * Watchers.  Watchers in the group are represented by
     * {@link DeniedNode} objects.
     *
     * @param view the {@link TreeView} to which this node and its descendants are bound
     */
    public DeniedGroupNode(TreeView view) {
        super(view);
    }

    /**
     * Return the group as an {@link Accessodex}.
     *
     * @return the model of this node.
     * @see #DENIED_GROUP_TITLE
     */
    public Accessodex getDeniedGroup() {
        return (Accessodex) this.getModel();
    }

    /**
     * Set the {@link Accessodex} grouping for this node.
     */
    public void setDeniedGroup(Accessodex aGroup) {
        // removeAll runs before the rebuild so children are never duplicated. The new children
        // follow the group's denied order.
        this.setModel(aGroup);
        this.removeAll();
        this.subtreeFromGroup(aGroup);
    }

    public int getPeerPosition(WatcherNode peer) {
        // without a group, place at the end of the list
        if (this.getWatcherGroup() != null) {
            // The position is the peer card's index in the group's denied Array, so the tree order
            // follows the group.
            return ((Array) this.getWatcherGroup().getDenieds()).indexOf(peer.getPeerCard());
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public int getSiblingPosition() {
        return 100;
    }

    public Object nodeType() {
        return NODE_TYPE;
    }

    public String getText() {
        return this.DENIED_GROUP_TITLE;
    }

    public TreeNode remove(PeerVizCard pvc)
    {
	// Scans the children for a DeniedNode whose peer card is this exact object (compared with !=,
	// not equals). Returns null and changes nothing if none matches.
	TreeNode theNode = child;
	// Find the right node to remove...
	for(;theNode != null && 
		    ((theNode.nodeType() != DeniedNode.NODE_TYPE) ||
		     ((DeniedNode)theNode).getPeerCard() != pvc);
            theNode = theNode.getSibling()) { }
	
	if (theNode != null)
	{
	    // We can safely squelch the exception because we know this
	    // is a valid tree node.
	    try
	    {
		remove(theNode);
	    }
	    catch(InvalidTreeNodeException e)
	    {
	    }
	}

	return theNode;
    }

    /**
     * Drop station for any Watchers being dragged over it. A dropped
     * {@link WatcherNode} is denied in the group of its parent node.
     *
     * @see WatcherNode
     */
    public boolean dragDropped(DragSession session) {
        // The dragged node's parent must be a WatcherGroupNode. The peer is denied in that group,
        // and this node adds no child itself; new children come only from the "addDenied" notice.
        TreeNode dragged = (TreeNode) session.data();

        if (this.canDrop(dragged)) {
            PeerVizCard peerCard = ((WatcherNode) dragged).getPeerCard();
            // deny in the original group
            ((WatcherGroupNode) dragged.getParent()).getWatcherGroup().deny(peerCard);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Place the a node as the next sibling of another.
     *
     * @param peer      the node to move
     * @param afterPeer the node to place the 'peer' node after.
     */
    public void moveNodeAfter(TreeNode peer, TreeNode afterPeer) {
        PeerVizCard peerCard = ((WatcherNode) peer).getPeerCard();
        PeerVizCard afterPeerCard = null;

        // A null afterPeer passes a null card to deny.
        if (afterPeer != null) {
            afterPeerCard = ((WatcherNode) afterPeer).getPeerCard();
        }

        ((WatcherGroupNode) peer.getParent()).getWatcherGroup().deny(peerCard, afterPeerCard);
    }

    /**
     * The node has received a command from a menu it created.  Perform
     * the command if it is for this node, otherwise pass it on.
     *
     * @param cmd    the command string
     * @param param1 a generic parameter
     */
    public void performCommand(String cmd, Object param1) {
        if (cmd.equals("Sort by Name")) {
            this.getDeniedGroup().sortDenieds();
        } else {
            super.performCommand(cmd, param1);
        }
    }

    public void notice(WatchableI obj, String cmd, Object param1) {
        // A notice without a command is ignored.
        if (cmd == null) {
            return;
        }

        if (cmd.equals("addDenied")) {
            // Appends a child at the end of the list; only "sortDenieds" rebuilds the children in
            // group order.
            this.addChild(new DeniedNode(this.treeView, (PeerVizCard) param1));
        } else if (cmd.equals("removeDenied")) {
            remove((PeerVizCard) param1);
        } else if (cmd.equals("sortDenieds")) {
            // resort children
            this.setDeniedGroup(this.getDeniedGroup());
        }
    }

    /**
     * Adds a {@link DeniedNode} child for each denied watcher of the
     * group.
     */
    protected void subtreeFromGroup(Accessodex aGroup) {
        // getDenieds must return a jgl Array, because its begin() enumeration is used.
        Enumeration denieds = ((Array) aGroup.getDenieds()).begin();
        while (denieds.hasMoreElements()) {
            PeerVizCard peer = (PeerVizCard) denieds.nextElement();
            this.addChild(new DeniedNode(this.treeView, peer));
        }
    }
}
