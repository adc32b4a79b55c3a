package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ui2.widgets.InvalidTreeNodeException;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;

import java.util.Enumeration;

import jgl.Array;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.DragSession;
import netscape.application.Font;
import netscape.application.Image;
import netscape.util.Hashtable;

/** Vizodex nodes serve to present a view of the peer structure,
 *  under a particular <em>group</em>, where the group is defined as sort of
 *  a label for a collection of vizcards (or their vizodexes).
 */
public class PeerGroupNode extends TreeNode
{
    /** track which peers are in which nodes. */
    Hashtable nodeForCard = new Hashtable();


    /* * * * * *   Class vars   * * * * * * * * * * * */

    /** The NODE_TYPE of a PeerGroupNode is PEER_GROUP_NODE. */
    public final static Object NODE_TYPE = "PEER_GROUP_NODE";

    
    
    /** The menu associated with any PeerGroupNode. */
    public static PopupMenu Menu;

    /** Action variable for adding peers. */
    public static final String ADD_COMMAND = "Add Peer...";

    /** Action variable for showin offline peers. */
    public static final String SHOW_COMMAND = "Show Offline";

    /** Action variable for showin "doing" text. */
    public static final String DOING_COMMAND = "Show 'Doing'";

    /** Action variable for sorting peers. */
    public static final String SORT_COMMAND = "Sort by Name";



    /* * * *   Constructors   * * * */

    
    /** Constructor.
     * @param vx The Vizodex to be represented by the node.
     */
    public PeerGroupNode(TreeView treeView, Vizodex vx)
    {
	// setGroup builds the whole subtree, so it must follow the plain constructor.
	this(treeView);
	setGroup(vx);
    }

    /** Constructor for a node without a group. */
    public PeerGroupNode(TreeView treeView)
    {
	super(treeView);
    }

    /* * * *   Public methods   * * * */

    /** Gets the Vizodex corresponding to this node.
     *
     * @return The Vizodex associated with this node.
     */
    public Vizodex getGroup()
    {
	return (Vizodex)getModel();
    }

    /** Sets the Vizodex corresponding to this node.
     */
    public void setGroup(Vizodex g)
    {
	// The model is set before rebuilding, so getGroup returns the new group while children are
	// added.
	setModel(g);

	// This is inefficient, but simpler.
	removeAll();

	subtreeFromGroup(g);
    }

    /**
     * A node without a group gives Integer.MAX_VALUE, which lies past every real index.
     */
    public int getPeerPosition(PeerNode pn)
    {
	if(getGroup() != null)
	    return ((Array)getGroup().getPeers()).indexOf(pn.getPeerCard());
	else
	    return Integer.MAX_VALUE;
    }

    /** Return the child's position relative to its siblings.
     */
    public int getSiblingPosition()
    {
	return 0;
    }

    /** Returns the menu for a PeerGroupNode. */
    protected PopupMenu getNodeMenu()
    {
	// Menu is static and built once for all group nodes. Each call re-syncs item states and
	// enablement to this node's group.
	if(Menu != null) {
	    setMenuItems((OptionMenu)Menu);
	    return Menu;
	}

	// Menu must be an OptionMenu, because the reuse path above casts it.
	Menu = new OptionMenu();
	OptionMenu menu = (OptionMenu)Menu;

	// build the menu
	menu.add(SHOW_COMMAND);
	menu.add(DOING_COMMAND);

	new PopupMenuSeparator(menu);

	new PopupMenuItem(menu, null, ADD_COMMAND, ADD_COMMAND);
	new PopupMenuItem(menu, null, SORT_COMMAND, SORT_COMMAND);

	setMenuItems(menu);	
	return menu;
    }


    /** This makes sure to remove the PeerCard from the super group. */
    public synchronized void addChild(TreeNode child)
    {

	// Any existing node for the same card is removed first, so the card appears once. It is also
	// taken out of a sibling group node.
	if(child instanceof PeerNode) {
	    PeerNode singleton = (PeerNode)child;
	    // protect against dupes -- maybe remove a better way??
	    remove(singleton.getPeerCard()); 
	    // we want to remove peer cards from the ungrouped group.
	    if(getSibling() != null && getSibling() instanceof PeerGroupNode) {
		((PeerGroupNode)getSibling()).remove(singleton.getPeerCard());
	    }
	}

	super.addChild(child);
    }

    public synchronized void removeAll()
    {
	// The loop re-reads child each pass and relies on remove detaching the current first child.
	for(TreeNode n = child; n != null; n = child) {
	    try {
		remove(n);
	    } catch(InvalidTreeNodeException e) {}
	}
    }

    public synchronized TreeNode remove(TreeNode c) throws InvalidTreeNodeException
    {
	if(c instanceof PeerNode) {
	    PeerNode singleton = (PeerNode)c;
	    // remove and removeHidden both ignore the peer card before detaching, keeping the visible
	    // and hidden paths alike.
	    c.ignore(singleton.getPeerCard());
	}
	return super.remove(c);
    }

    public synchronized TreeNode removeHidden(TreeNode c) throws InvalidTreeNodeException
    {
	if(c instanceof PeerNode) {
	    PeerNode singleton = (PeerNode)c;
	    c.ignore(singleton.getPeerCard());
	}
	return deleteFromHidden(c);
    }

    /** Returns the image for a vizodex.
     */
    public Image getImage()
    {
	return Bitmap.bitmapNamed(DingPrefs.groupImage());
    }
	
    /** Returns the alt image for a vizodex.
     */
    public Image getAltImage()
    {
	// This needs a group. It uses the pending event's icon if there is one, and the group image
	// otherwise.
	Dinglet d = getGroup().peekPendingEvent();
	if(d == null) return getImage();
	return d.getIcon();
    }

    public String getText()
    {
	return getGroup().getName();
    }

    public Font getFont()
    {
	return Font.fontNamed(DingPrefs.groupFont());
    }

    public Color getColor()
    {
	return new Color(DingPrefs.groupColor());
    }

    public Object nodeType()
    {
	return NODE_TYPE;
    }


    /** Remove a PeerCard from this Vizodex group.
     *
     *  If it is a child, then remove it.  If it is hidden, deleteFromHidden.
     *
     *  @param vc The PeerCard.
     *  @return The removed TreeNode, or null if it was not found.
     */
    public TreeNode remove(PeerVizCard vc)
    {
	// find the child that refers to vc, if any
	TreeNode n;
	// Node types are compared by reference, which works because NODE_TYPE is one shared constant.
	// Cards are matched by identity.
	for(n = child;
	    n != null && !(n.nodeType() == PeerNode.NODE_TYPE
			   && ((PeerNode)n).getPeerCard() == vc);
	    n = n.getSibling());
	if(n != null) {
	    try {
		remove(n);
	    } catch(InvalidTreeNodeException e) {};
	    return n;
	}

	// if n == null then we have to remove appropriately from hidden
	for(n = hidden;
	    n != null && !(n.nodeType() == PeerNode.NODE_TYPE
			   && ((PeerNode)n).getPeerCard() == vc);
	    n = n.getSibling());
	if(n != null) {
	    try {
		removeHidden(n);
	    } catch(InvalidTreeNodeException e) {};
	    return n;
	}
	
	// null means the card was in neither list.
	return null;
    }

    /** Remove a Vizodex group.
     *
     *  If it is a child, then remove it.
     *
     *  @return The removed TreeNode, or null if it was not found.
     */
    public TreeNode remove(Vizodex vx)
    {
	// find the child that refers to vx, if any
	TreeNode n;
	// Only visible children are searched here, never the hidden list.
	for(n = child;
	    n != null && !(n.nodeType() == PeerGroupNode.NODE_TYPE
			   && ((PeerGroupNode)n).getGroup() == vx);
	    n = n.getSibling());
	if(n != null) {
	    try {
		remove(n);
	    } catch(InvalidTreeNodeException e) {};
	}

	return n;
    }

    /** Returns true if the TreeNode may be dropped on this node.
     */
    public boolean canDrop(TreeNode tn)
    {
	// Only peer nodes that have a parent are accepted, because moveNodeAfter casts that parent to
	// PeerGroupNode to find the old group.
	if(tn.getParent() != null
	   && tn.nodeType() == PeerNode.NODE_TYPE)
	    return true;

	    return false;
    }

    /** Called to indicate drag has been dropped.
     *
     * Gets the TreeNode dragged from the pasteboard, and tries to move
     * it to this node.
     *
     * @return false if it rejects the object.
     */
    public boolean dragDropped(DragSession ds)
    {
	TreeNode tn = (TreeNode)ds.data();
	
	if(canDrop(tn)) {
	    moveNodeAfter(tn, null);
	    return true;
	} else {
	    return false;
	}
    }
    
    /** Move the child to the group.
     */
    public void moveNodeAfter(TreeNode pn,
			      TreeNode position)
    {
	// No tree node is moved here. Only the two groups change, and notice handles the removePeer
	// and addPeer events for nodes.
	PeerVizCard before = null;
	PeerVizCard pvc = ((PeerNode)pn).getPeerCard();
	if(position != null)
	    before = ((PeerNode)position).getPeerCard();
	Vizodex oldg = ((PeerGroupNode)pn.getParent()).getGroup();
	Vizodex newg = getGroup();

	// Removing before inserting keeps a move within the same group from leaving two copies of the
	// card.
	oldg.removePeer(pvc);
	newg.insertPeer(pvc, before);
    }

    public void notice(WatchableI w, String event, Object arg)
    {
	if(event == null)
	    return;

	if(event.equals("addPeer")) {
	    addChild(new PeerNode(treeView, (PeerVizCard)arg));
	} if(event.equals("addGroup")) {
	    addChild(new PeerGroupNode(treeView, (Vizodex)arg));
	} else if(event.equals("removePeer")) {
	    TreeNode n = remove((PeerVizCard)arg);
	    if(n != null)
		n.release();
	} else if(event.equals("sortPeers")) {
	    // Rebuilds the whole subtree from the group, so the nodes follow its new order.
	    setGroup(getGroup());
	} else if(event.equals("removeGroup")) {
	    TreeNode n = remove((Vizodex)arg);
	    if(n != null)
		n.release();
	}
    }

    public void wiseNotice(WatchableI w, String event, Object arg)
    {
    }




    /* * * *   Menu item methods   * * * * * * * * * * */


    public void performCommand(String cmd, Object arg)
    {
	// These are the actions that we perform
	if(cmd.equals(SHOW_COMMAND)) {
	    // showOffline becomes true exactly when the item reads NOT_SELECTED. That is the inverse
	    // of the mapping in setMenuItems, so the command toggles the preference as shown.
	    DingPrefs.setShowOffline(((DynamicPopupMenuItem)Menu.itemNamed(SHOW_COMMAND)).getState() == OptionMenu.NOT_SELECTED);
	    DingPrefs.getDingPrefs().inform();
	} else if(cmd.equals(DOING_COMMAND)) {
	    // NOT_SELECTED gives "one" and anything else gives "vdhide". setMenuItems maps "vdhide"
	    // back to NOT_SELECTED, so this too flips the displayed state.
	    DingPrefs.setDoingStyle((((DynamicPopupMenuItem)Menu.itemNamed(DOING_COMMAND)).getState() == OptionMenu.NOT_SELECTED) ? "one" : "vdhide");
	    DingPrefs.getDingPrefs().inform();
	} else if(cmd.equals(ADD_COMMAND)) {
	    doAddPeer();
	} else if(cmd.equals(SORT_COMMAND)) {
	    Vizodex vx = (getGroup());
	    // The tree is not touched here. It is rebuilt when the sortPeers event reaches notice.
	    vx.sortPeers();
	} else {
	    // we don't understand the command, so pass it up the...
	    super.performCommand(cmd, arg);
	}
    }


    /** Add a peer and show the AddPeerDialog.
     */
    public void doAddPeer()
    {
	Main app = (Main)Application.application();
	Dialog d = new AddPeerDialog(getGroup(),
				     "whodp://",
				     app.getMainAccessodex(),
				     true);
	d.show();
    }


    /** Adds a node for each peer and each subgroup of the group. */
    protected void subtreeFromGroup(Vizodex vx)
    {
	// Each addChild here also runs the duplicate and sibling removal in addChild.
	for(Enumeration e = ((Array)vx.getPeers()).begin(); e.hasMoreElements();) {
	    PeerVizCard vc = (PeerVizCard)e.nextElement();
	    addChild(new PeerNode(treeView, vc));
	}
	for(Enumeration e = ((Array)vx.getGroups()).begin(); e.hasMoreElements();) {
	    Vizodex subvx = (Vizodex)e.nextElement();
	    addChild(new PeerGroupNode(treeView, subvx));
	}
    }

    /** Sets the 'state' information for the menu, on or off.
     */
    protected void setMenuItems(OptionMenu menu)
    {
	// you can only configure the main peer group
	DynamicPopupMenuItem item = (DynamicPopupMenuItem)
	    ((PopupMenu)menu).itemNamed(SHOW_COMMAND);
	// The state mirrors the current preference, and all three items are enabled only for the main
	// group. This needs getGroup to be non-null.
	item.setState(DingPrefs.showOffline() ? OptionMenu.SELECTED : OptionMenu.NOT_SELECTED);
	item.setEnabled(getGroup().isMain());
	item = (DynamicPopupMenuItem)
	    ((PopupMenu)menu).itemNamed(DOING_COMMAND);
	item.setState(DingPrefs.doingStyle().equals("vdhide") ? OptionMenu.NOT_SELECTED : OptionMenu.SELECTED);
	item.setEnabled(getGroup().isMain());
	((PopupMenu)menu).itemNamed(ADD_COMMAND).setEnabled(getGroup().isMain());
    }

}
