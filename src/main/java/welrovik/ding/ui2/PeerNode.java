/*
 * Shows one peer card as a leaf in a TreeView. The card is the node's model, and setPeerCard also
 * hangs a DoingNode child under it. The node reacts to "status" notices by queuing a notification
 * dinglet when a subscription has failed. User actions reach the node through open, performCommand
 * and drag-and-drop, which read and act on the card. Methods that read the card assume setPeerCard
 * has already run.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.RelocatedPeerDinglet;
import welrovik.ding.dinglet.UnavailablePeerDinglet;
import welrovik.ding.ui2.widgets.ForeBackImage;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;

import java.util.Vector;

import netscape.application.Application;
import netscape.application.DragSession;
import netscape.application.Image;
import netscape.application.Point;

public class PeerNode extends VizCardNode
{

  /**
   * Delegates to the one-argument constructor first, so the card and its DoingNode child are
   * attached only after the base node is built.
   */
  public PeerNode(TreeView treeView, PeerVizCard pv)
  {
    this(treeView);
    setPeerCard(pv);
  }

  public PeerNode(TreeView treeView)
  {
    super(treeView);
  }

  public PeerVizCard getPeerCard()
  {
    return (PeerVizCard) getModel();
  }

  /**
   * Each call adds another DoingNode child, so calling it twice on one node leaves two such
   * children.
   */
  public void setPeerCard(PeerVizCard pv)
  {
    setModel(pv);
    addChild(new DoingNode(treeView, pv));
  }

  public String getTip()
  {
    if (hasDoing()) return doing();
    return null;
  }

  public void notice(WatchableI watchable, String detail, Object value)
  {
    // The test compares references, not contents, so only a detail string identical to the
    // "status" literal triggers it. The synthesis runs before super.notice, so the dinglet is
    // already queued when the base class handles the notice.
    if (detail == "status")
    {
      _considerSynthesizingNotificationDinglet();
    }
    super.notice(watchable, detail, value);
  }

  public int getSiblingPosition()
  {
    // A peer's position comes from its parent group's own peer ordering, and the base class
    // answers only when the node is detached.
    PeerGroupNode parent = (PeerGroupNode) super.parent;
    if (parent != null)
    {
      return parent.getPeerPosition(this);
    }
    return super.getSiblingPosition();
  }

  public boolean isExpandable() { return false; }

  /**
   * pcp gates the four compose items and retry gates Retry alone, so Delete, Info and History keep
   * whatever state they already have.
   */
  private void _enableMenuItems(PopupMenu menu, boolean pcp, boolean retry)
  {
    menu.itemNamed(MESSAGE_COMMAND).setEnabled(pcp);
    menu.itemNamed(CHAT_COMMAND).   setEnabled(pcp);
    menu.itemNamed(FILE_COMMAND).   setEnabled(pcp);
    menu.itemNamed(APP_COMMAND).    setEnabled(pcp);
    menu.itemNamed(RETRY_COMMAND).  setEnabled(retry);
  }

  /**
   * Menu is static and shared by every peer node, so it is built once. Its enabled states are
   * recomputed from this node's card on every request. IM, Chat, File and App need a "pcp" string
   * on the card, and Retry needs the card to be erroneous.
   */
  protected PopupMenu getNodeMenu() {
    if (Menu != null)
    {
      _enableMenuItems(Menu,
                       getPeerCard().stringFor("pcp") != null,
                       getPeerCard().isErroneous());
      return(Menu);
    }

    Menu = new PopupMenu();
    new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(DingPrefs.imImage()),
		      MESSAGE_COMMAND, "IM");
    new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(DingPrefs.chatImage()),
		      CHAT_COMMAND, "CHAT");
    new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(DingPrefs.fileImage()),
		      FILE_COMMAND, "FILEXFER");
    new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(DingPrefs.appImage()),
		      APP_COMMAND, "APP");
    new PopupMenuSeparator(Menu);
    new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed("user-delete.gif"),
              DELETE_COMMAND, DELETE_COMMAND);
    new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(DingPrefs.userImage()),
		      INFO_COMMAND + "...", INFO_COMMAND);
    new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed("history.gif"),
              HISTORY_COMMAND, HISTORY_COMMAND);

    new PopupMenuSeparator(Menu);
    new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(DingPrefs.retryImage()),
      RETRY_COMMAND, RETRY_COMMAND);

    _enableMenuItems(Menu,
                     getPeerCard().stringFor("pcp") != null,
                     getPeerCard().isErroneous());
    return(Menu);
  }

  public Image getAltImage()
  {
    // Peeks at the next pending dinglet without taking it and draws its icon over the normal
    // image. With nothing pending, the plain image is returned.
    Dinglet pending = getPeerCard().peekPendingEvent();
    if (pending != null)
    {
      Image bg = getImage();
      Image fg = pending.getIcon();
      return(new ForeBackImage(fg, bg));
    }
    return(getImage());
  }

  public Object nodeType() { return NODE_TYPE; }

  protected boolean nodeNeedsAttention()
  {
    return getPeerCard().hasPendingEvents();
  }

  public boolean isVisible()
  {
    // A node is hidden only when all four tests fail. For example, an offline peer with a pending
    // ding stays visible even with offline peers hidden.
    if (!isOnline() &&
        !DingPrefs.showOffline() &&
        !needsAttention() &&
        !isUnstable()) return false;
    return true;
  }
    
  public void open(int x, int y)
  {
    Vector pcpVector;

    pcpVector = new Vector();

    // A pending event takes priority over composing, so opening a peer with a queued ding shows
    // that ding instead.
    if (needsAttention()) // a Ding is pending, so display it!
    {
      doDisplayDing();
      return;
    }

    if (isOnline())
    {
      // For a busy peer, cancelling the confirmation aborts the compose entirely.
      if (!isAvailable() &&
          !Alert.confirm("Selected peer is currently busy.\n" +
                         "Send the Ding! anyway?"))
      {
        return;
      }
      pcpVector.addElement(getPeerCard());
      ((Main) Application.application()).composeDing("IM", pcpVector, x, y);
    }
    else
    {
      // An offline peer that is unstable gets a fresh subscription attempt, and only a verifiably
      // offline one shows its info.
      if (isUnstable())
      {
	getPeerCard().beginSubscriptionThrough(((Main) Application.application()).
					       getWhoDPService());
      }
      else
      {
        if (isVerifiablyOffline())
          doInfo();
      }
    }
  }


  public boolean canDrag() { return true; }


  public boolean canDrop(TreeNode source)
  {
    // A drop is accepted only between two distinct PeerNodes that both have parents, because the
    // move is done by the parent group.
    if (source == this) return false;
    if (parent == null) return false;
    if (source.getParent() == null) return false;
    if (source.nodeType() != PeerNode.NODE_TYPE) return false;
    return true;
  }


  public boolean dragDropped(DragSession session)
  {
    // The session data is cast to PeerNode before canDrop runs. The dragged node is then placed
    // right after this one in this node's parent group.
    PeerNode source = (PeerNode) session.data();
    if (canDrop(source))
    {
      ((PeerGroupNode) parent).moveNodeAfter(source, this);
      return true;
    }
    return false;
  }


  public void performCommand(String cmd, Object data) {
    Vector pcpVector;
    Point location;
    String dingCommand;

    pcpVector = new Vector();
    dingCommand = null;
    // The center point is taken up front so that a compose command opens its window at the node.
    location = getCenterPoint();

    if (cmd.equals("IM") || cmd.equals("CHAT") ||
	cmd.equals("FILEXFER") || (cmd.equals("APP")))
    {
      dingCommand = cmd;
    }
    else if (cmd.equals(HISTORY_COMMAND))
    {
      Dialog history = (Dialog)(new HistoryWindow(getPeerCard()));

      history.show();
    }
    else if (cmd.equals(DELETE_COMMAND))
    {
      // The card is held in a local before the group drops it, so unsubscribe still reaches the
      // same card.
      PeerVizCard pv = getPeerCard();
      ((PeerGroupNode)this.parent).getGroup().removePeer(getPeerCard());

      pv.unsubscribe();
    }
    else if (cmd.equals(INFO_COMMAND))
    {
      doInfo();
    }
    else if (cmd.equals(RETRY_COMMAND))
    {
      getPeerCard().beginSubscriptionThrough(
	((Main)Application.application()).getWhoDPService());
    }
    else
    {
      super.performCommand(cmd, data);
    }

    // The four compose commands are deferred to this point so they share one busy check and one
    // composeDing call.
    if (dingCommand != null)
    {
      if (!isAvailable() &&
          !Alert.confirm("Selected peer is currently busy.\n" +
                         "Send the Ding! anyway?"))
      {
        return;
      }

      pcpVector.addElement(getPeerCard());
      ((Main) Application.application()).composeDing(dingCommand, pcpVector,
                                                     location.x,
                                                     location.y);
    }
  }


  protected void doDisplayDing()
  {
    // The guard ensures a pending event exists before nextPendingEvent is asked for one.
    if (!needsAttention()) return;

    Dinglet d = getPeerCard().nextPendingEvent();
    d.openFrom(d);
  }
  
 // queues a notification dinglet when subscribing to the peer failed
 private void _considerSynthesizingNotificationDinglet()
 {
    int errCode;

    // A dinglet is queued only when the card is erroneous and its status is UNABLE_TO_SUBSCRIBE.
    if (!getPeerCard().isErroneous())
	return;
    if (getPeerCard().status() != PeerVizCard.UNABLE_TO_SUBSCRIBE)
	return;

    errCode = getPeerCard().peerErrorCode();
    // Codes 404 and 410 give an unavailable-peer dinglet and 301 gives a relocated-peer dinglet.
    // Any other code queues nothing.
    if ((errCode == 404) || (errCode == 410))
    {
	synthesizeUnavailablePeerDinglet();
    }
    else if (errCode == 301)
    {
	synthesizeRelocatedPeerDinglet();
    }
 }

 private void synthesizeUnavailablePeerDinglet()
 {
    UnavailablePeerDinglet d;

    d = new UnavailablePeerDinglet(getPeerCard());
    ((Main) Application.application()).addPending(d, false);
 }

 private void synthesizeRelocatedPeerDinglet()
 {
    RelocatedPeerDinglet d;

    // The relocation target is read from the card's relocationUrlString field.
    d = new RelocatedPeerDinglet(getPeerCard(),
			       getPeerCard().relocationUrlString);
    ((Main) Application.application()).addPending(d, false);
 }

 /**
  * canDrop compares this value by reference, so only this exact object marks a peer node.
  */
 public static final Object NODE_TYPE = "PEER_NODE";

 public static final String MESSAGE_COMMAND = "Message";
 public static final String CHAT_COMMAND = "Chat";
 public static final String FILE_COMMAND = "File";
 public static final String APP_COMMAND = "External App";
 public static final String DELETE_COMMAND = "Delete";
 public static final String INFO_COMMAND = "Info";
 public static final String HISTORY_COMMAND = "History";
 public static final String VIEW_COMMAND = "View";
 public static final String CLEAR_COMMAND = "Clear";
 public static final String RETRY_COMMAND = "Retry";

 /**
  * Built lazily by the first getNodeMenu call and then shared by every PeerNode, which is why item
  * states are reset on each request.
  */
 public static PopupMenu Menu;
}
