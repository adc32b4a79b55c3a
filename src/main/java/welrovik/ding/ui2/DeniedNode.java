package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.TreeView;

import netscape.application.Bitmap;
import netscape.application.Image;

/**
 * Tree node for a watcher who has been denied.
 */
public class DeniedNode extends WatcherNode
{
    public static final Object NODE_TYPE= "DENIED_NODE";
    /**
     * One menu is shared by every DeniedNode. It is built on first use and reused afterwards.
     */
    public static PopupMenu Menu = null;

    // Commands
    public static final String ALLOW_COMMAND= "Allow";

    /**
     * Construct a DeniedNode
     * @param peerCard the underlying PeerVizCard for this node
     */
    public DeniedNode(TreeView view, PeerVizCard peerCard) {
	this(view);
	this.setPeerCard(peerCard);
    }

    public DeniedNode(TreeView view) {
	super(view);
    }



    public Image getImage() {
	return Bitmap.bitmapNamed(DingPrefs.watcherDeniedImage());
    }

    protected PopupMenu getNodeMenu() {
        if (Menu != null) return Menu;

        Menu= new PopupMenu();

	new PopupMenuItem(Menu,
			      DynamicBitmap.bitmapNamed(DingPrefs.watcherImage()),
			      ALLOW_COMMAND,
			      ALLOW_COMMAND);

	new PopupMenuSeparator(Menu);

	new PopupMenuItem(Menu,
                              DynamicBitmap.bitmapNamed("user-delete.gif"),
			      "Delete",
			      "Forget");

        new PopupMenuItem(Menu,
                               DynamicBitmap.bitmapNamed(DingPrefs.watcherImage()),
                              "Info...",
                              "Info");

	return Menu;
    }

    public Object nodeType() { 
	return NODE_TYPE; 
    }

    /**
     * Default behavior is to toggle folder open/closed state. Overridden
     * to display information about object; like <code>info</code>().
     *
     * @param x the event x location
     * @param y the event y location
     * @see #doInfo
     */
    public void open(int x, int y) {
        // Double-clicking shows the watcher's info instead of opening or closing the node.
        doInfo();
    }

    public void performCommand(String cmd, Object param1) {
	this.getCenterPoint();
	if (cmd.equals(ALLOW_COMMAND)) 
        {
	    ((DeniedGroupNode)this.parent).getWatcherGroup().allow(this.getPeerCard());
	}
	else {
	    super.performCommand(cmd, param1);       
	}
    }
}
