package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.util.Debug;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.Target;
import netscape.application.Timer;
import netscape.application.View;

/**
 *  PendingEventsListView displays an animated summary of
 *  associations between the pending events in the dinglet
 *  dock and the Peers who sent them.
 */

public class PendingEventsListView
 extends ListView
 implements Target, WatcherI
{

  public static final String BLINK = "blink";
  public static final String EVENT_PENDING = "eventPending";
  public static final String EVENT_HANDLED = "eventHandled";
  public static final String DOUBLE_CLICK = "doubleClick";
  public static final int NOT_FOUND = -1;
  
 /**
  * PendingEventsListView contructor
  * creates a new PendingEventsListView, with a reference to the Vizodex,
  * from which it'll receive notifications about new Dinglets to display.
  * target is used to forward command/events processed by this class.
  * it is distinct from the target this class applies to itself
  * in order to receive double click events.
  */
  public PendingEventsListView(Vizodex vizodex, Target target)
  {
    addVizodex(vizodex);
    _target = target;

    // The placeholder is static, created once and shared by every instance.
    if (_placeholder == null)
    {
      _placeholder = new ListItem();
      _placeholder.setSelectedColor(Color.lightGray);
    }
    super.addItem(_placeholder);	// initially, there are no events,
				// but we want the list to have items

    sizeToMinSize();

    if (_defaultImage == null)
      _defaultImage = Bitmap.bitmapNamed(DingPrefs.userImage());
    if (_defaultFlashImage == null)
      _defaultFlashImage = Bitmap.bitmapNamed(DingPrefs.userFlashImage());

    setDoubleCommand(DOUBLE_CLICK);

    // to handle double clicks
    super.setTarget(this);

  }

 /**
  * sets the size of the view to the width required by the list content.
  */
  public void sizeToMinSize() {
    // Height is (2 + minItemHeight()) * count(). With 3 items 16 pixels high that gives 54. An
    // empty list still counts its placeholder, so it stays one row high.
    sizeTo(minItemWidth(), (2 + minItemHeight()) * count());
  }

 /**
  * registers this view with a Vizodex Watchable.
  * @param vizodex may be null
  */
  public void addVizodex(Vizodex vizodex)
  {
    if (vizodex != null)
      watch(vizodex);
  }

 /**
  * unregisters this view with a Vizodex Watchable.
  * @param vizodex may be null
  */
  public void removeVizodex(Vizodex vizodex)
  {
    if (vizodex != null)
      ignore(vizodex);
  }

 /**
  * overrides the default ListView method
  * in order to handle list placeholder dynamics
  */
  public ListItem addItem(ListItem item)
  {
    // _numberOfItems counts real items only, never the placeholder. The first real item displaces
    // the placeholder at index 0.
    if (_numberOfItems == 0)
       if (count() > 0)
         super.removeItemAt(0);

    _numberOfItems++;

    item.setSelectedColor(Color.lightGray);
    item = super.addItem(item);
    sizeToMinSize();
    return item;
  }

 /**
  * convenience method for quickly adding a new empty item
  */
  public ListItem addItem()
  {
    return addItem(new ListItem());
  }

 /**
  * removes the item from the view.
  */
  public void removeItem(ListItem item)
  {
    super.removeItem(item);
    _numberOfItems--;

    // When the last real item goes, blinking stops and the placeholder returns, so the list is
    // never without rows.
    if (_numberOfItems == 0)
    {
      if (_blinker != null)
        if (_blinker.isRunning())
          _blinker.stop();
      super.addItem(_placeholder);	// empty list needs placeholder item
    }
    sizeToMinSize();
  }

 /**
  * removes the indexed item from the view.
  */
  public void removeItemAt(int index)
  {
    super.removeItemAt(index);
    _numberOfItems--;

    if (_numberOfItems == 0)
    {
      if (_blinker != null)
        if (_blinker.isRunning())
          _blinker.stop();
      super.addItem(_placeholder);	// empty list needs placeholder item
    }
    sizeToMinSize();
  }

 /**
  * removes all items from the view.
  */
  public void removeAllItems()
  {
    super.removeAllItems();
    _numberOfItems = 0;
    if (_blinker != null)
      if (_blinker.isRunning())
        _blinker.stop();
    super.addItem(_placeholder);	// empty list needs placeholder item
    sizeToMinSize();
  }

 /**
  * @return the index of the peer found in the list of items.
  *         if no item matches the peer, NOT_FOUND is returned.
  */
  public int findPeer(PeerVizCard peer)
  {
    // search the list to see if there's an item associated with the peer
    int cnt = count();
    for (int ii = 0; ii < cnt; ++ii)
    {
      // Items are matched by identity of their data against the card.
      if (itemAt(ii).data() == peer)
        return ii;
    }
    return NOT_FOUND;
  }


  private Bitmap _currentImage(PeerVizCard peer)
  {
    // Precedence: error, then on, then connected, then unknown.
    if (peer.isErroneous())
      return(Bitmap.bitmapNamed(DingPrefs.userErrorImage()));
    if (peer.boolFor("on"))
	return(Bitmap.bitmapNamed(DingPrefs.userImage()));
    if (peer.isConnected())
	return(Bitmap.bitmapNamed(DingPrefs.userOffImage()));

    // can only get here if you're offline and not resuming
    return(Bitmap.bitmapNamed(DingPrefs.userUnknownImage()));
  }

  private Font _currentFont(PeerVizCard pv)
  {
    if (pv.boolFor("on"))
    {
      if (pv.isAvailable())
	return(Font.fontNamed(DingPrefs.onlineFont()));
      else 
	return(Font.fontNamed(DingPrefs.busyFont()));
    }
    else
      return(Font.fontNamed(DingPrefs.offlineFont()));
  }

  private Color _currentColor(PeerVizCard pv)
  {
    if (pv.boolFor("on"))
    {
      if (pv.isAvailable())
	return(new Color(DingPrefs.onlineColor()));
      else 
	return(new Color(DingPrefs.busyColor()));
    }
    else
      return(new Color(DingPrefs.offlineColor()));
  }

  private void _setAppearanceFor(ListItem item)
  {
    // Skips all appearance updates once the application is gone.
    if (Application.application() == null)  return; // abnormal termination

    PeerVizCard peer = (PeerVizCard) item.data();
    item.setImage(_currentImage(peer));
    item.setSelectedImage(_currentImage(peer));
    item.setTitle(peer.getLocalName());
    item.setFont(_currentFont(peer));
    item.setTextColor(_currentColor(peer));

  }

 /**
  * treats notifications of EVENT_PENDING
  * @param pcp a peer card with one or more pending events
  */
  public void addPendingEvent(PeerVizCard pcp)
  {
    // The blinker starts when the first pending peer arrives. It toggles every 750 ms, so a full
    // on/off cycle takes 1.5 seconds.
    if (_numberOfItems == 0)
    {
      _blinker = new Timer(this, BLINK, 750);
      _blinker.start();
    }
    // Each peer gets at most one item. Later events from a listed peer only refresh its
    // appearance, and EVENT_PENDING is forwarded only when the item is first added.
    int index = findPeer(pcp);

    if (index == NOT_FOUND)
    {
      ListItem item = new ListItem();
      item.setData(pcp);
      _setAppearanceFor(item);
      addItem(item);

      scrollItemToVisible(item);

      if (_target != null)
        _target.performCommand(EVENT_PENDING, pcp);
    }
    else
    {
      _setAppearanceFor(itemAt(index));
    }
  }

 /**
  * called when a user double clicks on a PeerVizCard that's
  * currently on display in the list.
  */
  public void handlePendingEvent(PeerVizCard peer)
  {
    // Each handling opens one event. The item is removed only once the peer has no pending events
    // left, so a peer with several stays listed. EVENT_HANDLED is forwarded every time.
    if (peer == null) return;	// placeholder row carries no peer
    if (findPeer(peer) != NOT_FOUND)
    {
      Dinglet pending = peer.nextPendingEvent();
      pending.openFrom(pending);
    }
    removePendingEvent(peer);

    if (_target != null)
      _target.performCommand(EVENT_HANDLED, peer);
  }

 /**
  * removes the peer's item from the list once the peer
  * has no more pending events.
  */
  public void removePendingEvent(PeerVizCard peer)
  {
    if (Application.application() == null)  return; // abnormal termination

    int index = findPeer(peer);

    if (index != NOT_FOUND && !peer.hasPendingEvents())
      removeItemAt(index);
  }

 /**
  * @return true is the view is not empty
  */
  public boolean hasPendingItems()
  {
    if (_numberOfItems <= 0)
      return false;
    return true;
  }

  private void _activate()
  {
    // Needs a selected item, because empty selection is allowed.
    Debug.assert_(selectedItem() != null,
                "PendingEventsListView._activate: no selected item!");
    handlePendingEvent((PeerVizCard) selectedItem().data());
  }

  private synchronized void _blink() 
  {
    if (Application.application() == null)  return; // abnormal termination

    Debug.assert_(_numberOfItems != 0,
                "PendingEventsListView._blink: empty list!");
    // The on phase shows each peer's next pending event icon, or the default flash image when none
    // remains. The off phase restores the normal peer appearance.
    if (_blinkState)
    {
      int count = count();
      for (int ii = 0; ii < count; ++ii)
      {
        Dinglet pending = ((PeerVizCard) itemAt(ii).data()).peekPendingEvent();
        if (pending == null)
        {
          itemAt(ii).setImage(_defaultFlashImage);
          itemAt(ii).setSelectedImage(_defaultFlashImage);
        }
        else
        {
          itemAt(ii).setImage(pending.getIcon());
          itemAt(ii).setSelectedImage(pending.getIcon());
        }
      }
    }
    else
    {
      int cnt = count();
      for (int ii = 0; ii < cnt; ++ii)
        _setAppearanceFor(itemAt(ii));
    }
    _blinkState = !_blinkState;
    draw();
  }

 /**
  * forwards events
  */
  public void performCommand(String command, Object data) {

    // A null command is ignored rather than passed to the superclass.
    if (command == null) return;

    if (command.equals(BLINK)) 
    {
      _blink();
    }
    else if (command.equals(DOUBLE_CLICK))
    {
      _activate();
    }
    else 
    {
      super.performCommand(command, data);
    }
  }

  public boolean allowsEmptySelection()
  {
    return(true);
  }

  /**
   * Notices carrying no value are ignored. Unrecognized details end up here by way of
   * notice(watchable, detail).
   */
  public void notice(WatchableI watchable) { } // ignore these on general principle

  public void notice(WatchableI watchable, String detail) { notice(watchable); }

  public void notice(WatchableI watchable, String detail, Object value) {
    if (detail.equals("removePeer"))
    {
      int index = findPeer((PeerVizCard) value);
      if (index != NOT_FOUND)
        removeItemAt(index);
    }
    else if (detail.equals("addPeer"))
    {
      PeerVizCard peer = (PeerVizCard) value;
      if (peer.hasPendingEvents())
        addPendingEvent(peer);
    }
    else if (detail.equals("ding") &&
             watchable instanceof PeerVizCard)
    {
      // updated events in a peercard must also be viewed in listview
      if (((PeerVizCard) watchable).hasPendingEvents())
        addPendingEvent((PeerVizCard) watchable);
      else 
        removePendingEvent((PeerVizCard) watchable);
    }
    else
    {
      notice(watchable, detail);
    }
  }

  public void wiseNotice(WatchableI watchable, String detail, Object value) {
   // A "peer" notice adds or removes the item depending on whether the card still has pending
   // events.
   if (detail.equals("peer"))
   {
     PeerVizCard peer = (PeerVizCard) value;
     if (peer.hasPendingEvents()) addPendingEvent(peer);
     else removePendingEvent(peer);
   }
  }

  public void watch(WatchableI watchable) {
    watchable.addWatcher(this);
  }

  public void ignore(WatchableI watchable) {
    watchable.removeWatcher(this);
  }

  private Target _target;		// receives forwarded commands

  private Vizodex _vizodex;

  private static ListItem _placeholder = null;
  private int _numberOfItems;

  static private Bitmap _defaultImage = null;
  static private Bitmap _defaultFlashImage = null;

  private Timer _blinker;		// picture blinker
  private boolean _blinkState = false; // it blinks either on or off

}
