/*
 * Shows one peer card as a leaf under a WatcherGroupNode and turns user actions on it into calls
 * on that parent's group. Most behaviour depends on the parent. Sibling position comes from the
 * group's peer order, and the icon and menu state come from whether the group subscribes to the
 * card's owner. Add, Deny, Forget and drops all reach the group through the parent cast to
 * WatcherGroupNode. The popup menu is one static instance shared by all WatcherNodes, so each
 * request resets its enabled states for the current node.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;

import netscape.application.Bitmap;
import netscape.application.DragSession;
import netscape.application.Image;

/**
 * A TreeNode that displays a Watcher
 */
public class WatcherNode extends VizCardNode {

    /** 
     * Identifies the type of Node
     */
    public static final Object NODE_TYPE = "WATCHER_NODE";

    /**
     * Constructs a WatcherNode for the specified card
     */
    public WatcherNode(TreeView tree, PeerVizCard card) {
        this(tree);
        setPeerCard(card);
    }

    /**
     * Constructs an empty WatcherNode
     */
    public WatcherNode(TreeView tree) {
        super(tree);
    }

    public PeerVizCard getPeerCard() {
        return (PeerVizCard)getCard();
    }

    public void setPeerCard(PeerVizCard card) {
        this.setModel(card);
    }
    /**
     * Return the WatcherNode's phsyical sibling position in relation to its treegroup
     */
    public int getSiblingPosition() {
        // Reports the card's index in the group's peer list rather than the node's place among the
        // tree children. A detached node falls back to the inherited position.
        WatcherGroupNode myGroup = (WatcherGroupNode)parent;

        return (myGroup != null) ?
            myGroup.getPeerPosition(this) :
            super.getSiblingPosition();
    }

    public Image getImage() {
        // The icon follows isWatching, so the off image shows whenever the node is detached or its
        // parent has no group.
        return isWatching() ?
            Bitmap.bitmapNamed(DingPrefs.watcherImage()) :
            Bitmap.bitmapNamed(DingPrefs.watcherOffImage());
    }

    protected boolean nodeNeedsAttention() {
        return getPeerCard().hasPendingEvents();
    }

    protected PopupMenu getNodeMenu() {
        if (Menu == null) {
            Menu = new PopupMenu();
            new PopupMenuItem(Menu,
                              DynamicBitmap.bitmapNamed(DingPrefs.groupImage()),
                              "Add to Peers", ADD_COMMAND);
            new PopupMenuItem(Menu,
                              DynamicBitmap.bitmapNamed(DingPrefs.watcherDeniedImage()),
                              "Deny", DENY_COMMAND);
            new PopupMenuSeparator(Menu);
            new PopupMenuItem(Menu,
                              DynamicBitmap.bitmapNamed("user-delete.gif"),
                              "Delete", FORGET_COMMAND);
            new PopupMenuItem(Menu,
                              DynamicBitmap.bitmapNamed(DingPrefs.watcherImage()),
                              "Info...", INFO_COMMAND);
        }
        // Because the menu is shared, both enabled states are recomputed for this node on every
        // call. Add is enabled only while the card is absent from the group's matched Vizodex, and
        // Delete only while the peer is not watching. This needs an attached parent that has a
        // group.
        PopupMenuItem item = Menu.itemNamed(ADD_COMMAND);
        if (item != null) {
            boolean isEnabled = 
                !((WatcherGroupNode)parent).getWatcherGroup().
                getMatchedVizodex().
                containsPeer(this.getPeerCard());
            item.setEnabled(isEnabled);
        }
        item = Menu.itemNamed(FORGET_COMMAND);
        if (item != null)
            item.setEnabled(!isWatching());
        
        return Menu;
    }

    /** 
     * Identifies the type of Node
     */
    public Object nodeType() {
        return NODE_TYPE;
    }

    /**
     * Shows the info dialog for the watcher's card
     */
    public void open(int clicks, int modifiers) {
        doInfo();
    }

    public boolean canDrag() {
        return true;
    }


    // Accepts other attached watcher and denied nodes while this node
    // is itself attached
    public boolean canDrop(TreeNode node) {
        // A node cannot be dropped on itself. Both the target and the dropped node must be
        // attached so that their parent groups can be reached.
        return (node != this && parent != null) &&
            (node.getParent() != null) &&
            ((node.nodeType() == WatcherNode.NODE_TYPE) ||
             (node.nodeType() == "DENIED_NODE"));
    }

    public boolean dragDropped(DragSession drag) {
        // A dropped node is placed directly after this one through the parent's moveNodeAfter.
        // That call in turn calls allow on the dropped node's own group.
        TreeNode node = (TreeNode)drag.data();
        if (canDrop(node)) {
            ((WatcherGroupNode)parent).moveNodeAfter(node, this);
            return true;
        }
        else {
            return false;
        }
    }

    //======= PRIVATE AND PROTECTED =======//

    public static PopupMenu Menu;
    /**
     * These are the command strings the menu items send, and they differ from the visible labels.
     * For example, FORGET_COMMAND backs the item labelled Delete.
     */
    public static final String ADD_COMMAND = "Add";
    public static final String DENY_COMMAND = "Deny";
    public static final String FORGET_COMMAND = "Forget";
    public static final String INFO_COMMAND = "Info";

    public void performCommand(String command, Object arg) {
        getCenterPoint();
        // Add and Deny are tested in separate if statements. After running, they still reach the
        // final else and pass to super.performCommand; only Forget and Info stop in this method.
        if (command.equals(ADD_COMMAND))
            ((WatcherGroupNode)parent).getWatcherGroup().
                getMatchedVizodex().addPeer(getPeerCard());

        if (command.equals(DENY_COMMAND)) 
            ((WatcherGroupNode)parent).getWatcherGroup().
                deny(getPeerCard());

        if (command.equals(FORGET_COMMAND))
            doForget();
        else if (command.equals(INFO_COMMAND))
            doInfo();

        else super.performCommand(command, arg);
    }

    public boolean isWatching() {
        // Detached nodes, and nodes whose parent has no group, count as not watching.
        if (parent == null) return false;
        Accessodex group = ((WatcherGroupNode)parent).getWatcherGroup();
        if (group == null) return false;
        return group.subscribesToOwner(getPeerCard());
    }

    private void doForget() {
        // The check runs before asking and again after confirmation, since the peer may start
        // watching while the confirm dialog is open. Only if both checks pass is forget called on
        // the group.
        if (isWatching()) {
            Alert.notify("Cannot erase access prefs for currently watching peer.");
            return;
        }
        StringBuffer msg = new StringBuffer();
        msg.append("Erase access prefs for ");
        msg.append(getText());
        msg.append("?");
        boolean confirmed = Alert.confirm(msg.toString());
        if (confirmed) {
            if (isWatching()) {
                Alert.notify("Cannot erase access prefs for currently watching peer.");
                return;
            }
        
            ((WatcherGroupNode)parent).getWatcherGroup().forget(this.getPeerCard());
        }
    }
}
