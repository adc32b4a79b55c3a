/*
 * Runs the user's session window, which has two modes: a regular layout and a compact "squished"
 * layout. The regular layout shows a row of toggle buttons, a spinning logo menu button and a tree
 * view that switches between peers and watchers. The squished layout shows only the pending events
 * list, or the editable doing field when no events are pending. The constructor builds the
 * widgets, measures the frame margins and calls _layout, which sizes and places the window for
 * maximized, regular or squished mode. Button, menu, layout and user-monitor commands all pass
 * through the string dispatch in performCommand. Watch notices from the user's own card drive
 * connect and busy state, sounds and login error dialogs, and willSizeBy tracks maximizing and the
 * remembered regular bounds.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ldap.DirectorySearchDialog;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.Divider;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.util.ClippedImageSequence;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import java.awt.Dimension;
import java.awt.Toolkit;

import jgl.Pair;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.View;

/**
 * Session Window. Contains the user's session data, eg. the local visualization of the Vizodex
 * and the various non-modal commands the user can perform.
 */
public class MainWindow extends DingWindow
    implements PopupMenuManagerI, Target, TextFieldOwner, DrawingSequenceOwner, WatcherI
{
  /**
   * Cached preferences dialog. performUserMenuAction reuses it until it is null or marked stale,
   * and fetches a fresh one in either of those cases.
   */
  protected PrefsDialog prefsDialog;

    /**
     * Bit flags returned by _canFitOnscreen. The width bit and the height bit are set
     * independently, so CAN_FIT_BOTH (3) means both checks passed and CAN_NOT_FIT (0) means
     * neither did.
     */
    private static final long
      CAN_NOT_FIT = 0,
      CAN_FIT_WIDTH = 1,
      CAN_FIT_HEIGHT = 2,
      CAN_FIT_BOTH = CAN_FIT_WIDTH | CAN_FIT_HEIGHT;

  /**
   * Base window title. _updateTitle appends a space and the card's local name when one is set.
   */
  public static final String WINDOW_TITLE = "Ding!";
  /**
   * Frame file name and frame count passed to Spinner.addImagesFromName; SPINNER_RATE is passed to
   * setFrameRate.
   */
  public static final String SPINNER_FILE = "logoframes/frame1.gif";
  public static final int SPINNER_FRAMES = 12;
  public static final int SPINNER_RATE = 122;

  /**
   * Command strings given to buttons through setCommand and matched with equals in performCommand.
   * Menu commands are matched by prefix instead.
   */
  protected static final String CONNECT_CMD = "connectPressed";
  protected static final String BUSY_CMD = "busyPressed";
  protected static final String VIEW_CMD = "viewPressed";
  protected static final String SQUISH_CMD = "squish";
  protected static final String UNSQUISH_CMD = "unsquish";
  protected static final String LOGO_CMD = "logo";
  protected static final String HIDE_CMD = "hide";
  protected static final String USER_MONITOR_CMD = "noticeFromUserMonitor";
  protected static final String LAYOUT_CMD = "layout";

  /**
   * The first constant is the connect button's normal image and the second is its alternate image;
   * the failed-login path in noticeFromMyCard resets the button to CONNECT_IMAGE.
   */
  private static final String CONNECT_IMAGE = "disconnect.gif";
  private static final String DISCONNECT_IMAGE = "connect.gif";

  /**
   * Pixel offsets of the toolbar from the content edge in the regular layout; HORIZ_MARGIN also
   * trims the width of the doing field and the pending scroll group.
   */
  protected static final int HORIZ_MARGIN = 2;
  protected static final int VERT_MARGIN = 3;

  /**
   * Content size used once to measure the frame margins and to create the tree view.
   */
  protected static final int VIEW_WIDTH = 150;
  protected static final int VIEW_HEIGHT = 450;

  /**
   * Size of the window in regular mode. squish saves it and willSizeBy updates it; _layout reads
   * only its width and height, never its position.
   */
  private Rect _regularBounds;

  /**
   * Size which the window must never be smaller than when it is in
   * regular (non-maximized and non-squished) mode.
   */
  protected Size minRegularSize;

  /**
   * Window size minus content size, computed once in the constructor. _layout subtracts these to
   * get the usable right and bottom edges.
   */
  protected int yMargin;
  protected int xMargin;

  /**
   * Squished state captured when the window becomes maximized; _normalize compares it with the
   * current state to decide whether a fresh layout is needed.
   */
  private boolean _maximizedWhenSquished = false;
  protected boolean squished = false;
  protected static final int SQUISHED_HEIGHT = 60;
  /**
   * Gap used in squished mode around the pending scroll group and inside it around the doing
   * field.
   */
  protected static final int SQUISHED_MARGIN = 1;
  protected static final int SQUISHED_WIDTH = 150;

  /**
   * Both the squish and unsquish buttons use this same image pair, so for a given state they show
   * the same glyph.
   */
  private static final String SQUISH_IMAGE = "style/unsquish.gif";
  private static final String UNSQUISH_IMAGE = "style/squish.gif";

  /**
   * Regular-mode widgets. Each is created once in _createWidgets; squish removes them from the
   * window, and _layout adds them back in regular mode.
   */
  protected DingButton squishButton;
  protected DingButton viewButton;
  protected DingButton busyButton;
  protected DingButton connectButton;
  /**
   * Editable status text. Squished mode shows it in pendingScroll when nothing is pending. squish
   * and unsquish copy its text to and from treeView, and a successful edit writes it to the card's
   * "doing" value.
   */
  protected DingTextField doingField;
  protected Divider listDivider;

  protected TreeView treeView;
  protected PendingEventsListView pendingView;
  protected DingScrollGroup pendingScroll;

  /**
   * Popup menus created on first use by _createMenus. The MayPopdown flags are set by
   * teardownCheck and returned by mayPopdown.
   */
  protected PopupMenu viewMenu, dingMenu;
  protected boolean viewMenuMayPopdown =false;
  protected boolean dingMenuMayPopdown =false;

  protected PopupMenu userMenu;

  protected DingButton logoView;
  protected DingButton unsquishButton;

  /**
   * Application controller that carries out connect, busy, login and quit requests.
   */
  protected Main mainApp;
  /**
   * User's own card, watched so that its events reach noticeFromMyCard. The squished _layout,
   * textEditingDidEnd and noticeFromUserMonitor dereference it without a check, so setMyCard must
   * supply a non-null card before they run.
   */
  protected HostedVizCard myCard;

  /**
   * Two separate nodes that show the same switchboard card: the first goes into the peer tree and
   * the second into the watcher tree. setSwitchboard swaps the card of both together.
   */
  SwitchboardNode switchboardNode;
  SwitchboardNode switchboardNode2;
  /**
   * Root user nodes of the two trees; groups are attached to them as siblings. VIEW_CMD and the
   * view menu switch treeView's root between them.
   */
  protected TreeNode peerTree;
  protected TreeNode watcherTree;
  /**
   * Created by the first setMainVizodex or setOtherVizodex call; later calls point the same node
   * at the new Vizodex with setGroup.
   */
  protected PeerGroupNode mainPeerGroup;
  protected PeerGroupNode otherPeerGroup;

  /**
   * Internal module which detects user activity and sensitizes on that
   * basis.
   */
  UserActivityMonitor _userMonitor;

  private boolean _isIconified;
  /**
   * Read and written only through the synchronized _isMaximized, _maximize and _normalize.
   */
  private boolean _maximized;

  /**
   * Flag which is set while the window is handling a resize.
   */
  private boolean _handlingResize;
  /**
   * True for the whole of _layout, so a willSizeBy call caused by _layout's own sizeTo does not
   * overwrite _regularBounds.
   */
  private boolean _isLayoutOut = false;

  //
  // Resource-like statics
  //

  // Sound effects player singleton.
  public static DingSoundSet SoundSet = null;

  // Menu resources singleton.
  public static DingMenuSet MenuSet = null;

  // Logo spinner frames. Used on the logo button and on the Win32 tray icon.
  public static ClippedImageSequence Spinner;
  /**
   * Dimensions of the current spinner frame after loading; the pixel buffer holds width times
   * height ints, so for example a 36 by 20 frame gives 720 entries.
   */
  private int _spinnerImageWidth;
  private int _spinnerImageHeight;
  private int[] _spinnerImagePixels;

  protected static String TELL_PEER_URL = "http://www.company.example/ding/tellafriendform.cfm";

  /**
   * The construction order matters: resources first, then watchers, then margins, widgets, the
   * minimum size and finally the initial layout.
   */
  public MainWindow(Main mainApp)
  {
    super();
    // Loads the shared sound and menu sets; _createMenus later reads MenuSet.
    initResources();

    this.mainApp = mainApp;

	// Set up the user activity monitor.
	_userMonitor = new UserActivityMonitor(this);
    // Registers this window with the monitor; its events arrive at notice(watchable, event,
    // value).
    watch(_userMonitor);

	// Watch Ding preferences.
    watch(DingPrefs.getDingPrefs());

    // Convert the content size into a window size to learn the frame margins.
    Size size = windowSizeForContentSize(VIEW_WIDTH, VIEW_HEIGHT);

    // Store window margins. Note that VIEW_WIDTH and VIEW_HEIGHT are constants!
    yMargin = size.height - VIEW_HEIGHT;
    xMargin = size.width - VIEW_WIDTH;

    // Note the initial regular window bounds.
	_regularBounds = new Rect(0, 0, size.width, size.height);

    // Create the regular size widgets.
    _createWidgets();

    treeView.setFocusedView();

    // Now that the widgets exist, this size will be correct.
    _setMinRegularSize();

    // Initial layout, placing the window at the upper-right of the screen.
    _layout(true);
  }

  /**
   * Each widget is built inside a null check, so a repeated call only creates the widgets that are
   * still missing. The squish button is built first because its size is the reference for the
   * other buttons.
   */
  private void _createWidgets()
  {
    if (squishButton == null)
    {
	  // To ensure square buttons, use a constant size here.
      squishButton = (DingButton)DingButton.createCheckButton(0, 0, 19, 19);
      squishButton.setImage(Bitmap.bitmapNamed(SQUISH_IMAGE));
      squishButton.setAltImage(Bitmap.bitmapNamed(UNSQUISH_IMAGE));
      squishButton.setState(false);
      squishButton.setBordered(true);
      squishButton.setTarget(this);
      squishButton.setCommand(SQUISH_CMD);
      squishButton.setTip("Squish/Unsquish");
    }

	// Every later button is resized to these bounds with sizeTo, so all toolbar buttons match the
	// 19 by 19 squish button.
	Rect squishBounds = squishButton.bounds();

    if (busyButton == null)
    {
      busyButton = (DingButton)DingButton.createCheckButton(0, 0, 18, 18);
      // The image names come from DingPrefs, so the busy and view glyphs follow the preference
      // settings.
      busyButton.setImage(Bitmap.bitmapNamed(DingPrefs.availableImage()));
      busyButton.setAltImage(Bitmap.bitmapNamed(DingPrefs.busyImage()));
      busyButton.setBordered(true);
      busyButton.setTarget(this);
      busyButton.setCommand(BUSY_CMD);
      busyButton.setTip("Busy/Available");
      busyButton.sizeTo(squishBounds.width, squishBounds.height);
    }

    if (connectButton == null)
    {
      connectButton = (DingButton)DingButton.createCheckButton(0, 0, 18, 18);
      connectButton.setImage(Bitmap.bitmapNamed(CONNECT_IMAGE));
      connectButton.setAltImage(Bitmap.bitmapNamed(DISCONNECT_IMAGE));
      connectButton.setBordered(true);
      connectButton.setTarget(this);
      connectButton.setCommand(CONNECT_CMD);
      connectButton.setTip("Connect/Disconnect");
      connectButton.sizeTo(squishBounds.width, squishBounds.height);
    }

    if (viewButton == null)
    {
      viewButton = (DingButton)DingButton.createCheckButton(0, 0, 18, 18);
      viewButton.setImage(Bitmap.bitmapNamed(DingPrefs.groupImage()));
      viewButton.setAltImage(Bitmap.bitmapNamed(DingPrefs.watcherGroupImage()));
      viewButton.setTarget(this);
      viewButton.setCommand(VIEW_CMD);
      viewButton.setBordered(true);
      viewButton.setTip("Peers/Watchers");
      viewButton.sizeTo(squishBounds.width, squishBounds.height);
    }

    if (logoView == null)
    {
      // Spinner is a static field shared by every window; it is replaced whenever a window builds
      // its logo button.
      Spinner = new ClippedImageSequence();
      Spinner.setClipRect(new Rect(2, 2, 35, 16));
      Spinner.setPlaybackMode(1);
      Spinner.setResetOnStop(true);

      // Create the spinner.
      Spinner.addImagesFromName(SPINNER_FILE, SPINNER_FRAMES);
      Spinner.setFrameRate(SPINNER_RATE);

      // Reads the frame size only after addImagesFromName has loaded the frames.
      _spinnerImageWidth = Spinner.currentImage().width();
      _spinnerImageHeight = Spinner.currentImage().height();
      _spinnerImagePixels = new int[_spinnerImageWidth * _spinnerImageHeight];

      // Create the logo button with the spinner.
      logoView = (DingButton)DingButton.createPushButton(0, 0, 18, 18);
	  	logoView.setImage(Spinner);
	  	logoView.sizeTo(36, 20);

      // Making this window the sequence owner routes each frame change to
      // drawingSequenceFrameChanged, which redraws the logo and the tray icon.
      Spinner.setOwner(this);

      logoView.setBordered(true);
      logoView.setTarget(this);
      logoView.setCommand(LOGO_CMD);
      // The menu command fires on mouse down, so doDingMenu runs as soon as the logo button is
      // pressed.
      logoView.setSendCommandOnMouseDown(true);
      logoView.setTip("Main Menu");
      logoView.setHorizResizeInstruction(1);
    }

    if (treeView == null)
    {
      treeView = new TreeView(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

      // top fixed = 2,
      // bottom fixed = 1
      treeView.setTopFixedCount(2);
      treeView.setBottomFixedCount(1);
    }

    if (unsquishButton == null)
    {
	  // To ensure square buttons, use a constant size here.
      unsquishButton = (DingButton)DingButton.createCheckButton(HORIZ_MARGIN,
                                                         VERT_MARGIN,
                                                         19,
                                                         19);
      unsquishButton.setImage(Bitmap.bitmapNamed(SQUISH_IMAGE));
      unsquishButton.setAltImage(Bitmap.bitmapNamed(UNSQUISH_IMAGE));
      unsquishButton.setState(true);
      unsquishButton.setBordered(true);
      unsquishButton.setTarget(this);
      unsquishButton.setCommand(UNSQUISH_CMD);
      unsquishButton.setTip("Squish/Unsquish");
      unsquishButton.sizeTo(squishBounds.width, squishBounds.height);
    }

      // Construct the editable Doing field.
      if (doingField == null)
      {
        // Width is VIEW_WIDTH minus the unsquish button's right edge minus the margin: 150 - (2 +
        // 19) - 2 = 127 pixels.
        doingField = new DingTextField(0,
                                0,
                                VIEW_WIDTH - (unsquishButton.x() + 
                                              unsquishButton.width() )
                                    - HORIZ_MARGIN,
                                20);

        doingField.setJustification(0);
        doingField.setBackgroundColor(Color.lightGray);
        doingField.setSelectionColor(Color.lightGray);
        doingField.setBorder(null);
        doingField.setSingleClickSelectionPolicy(1);
        // The minimum width is 20 pixels less than the initial width, which is 107 with the same
        // numbers.
        int myminwidth=VIEW_WIDTH - (20 + unsquishButton.x() + unsquishButton.width())
                                    - HORIZ_MARGIN;
        int myminheight=20;
        doingField.setMinSize(myminwidth,myminheight);
        doingField.setHorizResizeInstruction(2);
        doingField.setOwner(this);
      }

      // Construct the pending view and the scroll group to hold the pending view.
      if (pendingView == null)
      {
        pendingView = new PendingEventsListView(null, this);
        pendingView.sizeToMinSize();
      }
      if (pendingScroll == null)
      {
        // Uses the same 127 pixel width as the doing field and a fixed 58 pixel height;
        // _sizePendingScroll changes the height later.
        pendingScroll = new DingScrollGroup(0, 0,
                                    VIEW_WIDTH - (unsquishButton.x() + unsquishButton.width())
                                    - HORIZ_MARGIN, 58);
        pendingScroll.setHorizScrollBarDisplay(0);
	pendingScroll.setVertScrollBarDisplay(2);
        pendingScroll.scrollView().setBuffered(true);

        // Show the pending events if there are any, otherwise the doing field.
        if (pendingView.hasPendingItems())
        {
          pendingScroll.scrollView().setContentView(pendingView);
          return;
        }

        pendingScroll.scrollView().setContentView(doingField);
      }
    }

  /**
   * Menus are fetched by name from the shared MenuSet. Setting the target to this sends picked
   * items to performCommand, where they are matched by the "VIEW_MENU" or "DING_MENU" prefix.
   */
  private void _createMenus()
  {
         // Construct the popup menus.
      if (viewMenu == null)
      {
        viewMenu=MenuSet.getMenu("VIEW_MENU");
        viewMenu.setTarget(this);
        viewMenu.setManager(this);
      }
      if (dingMenu == null)
      {
        dingMenu=MenuSet.getMenu("DING_MENU");
        dingMenu.setTarget(this);
        dingMenu.setManager(this);
      }
    }

    /**
     * @return A bitwise-OR'd value with any of the following:
     * CAN_FIT_WIDTH, CAN_FIT_HEIGHT, CAN_FIT_BOTH, CAN_NOT_FIT.
     */
    private long _canFitOnscreen(Size size)
    {
        // The position is taken from the current bounds but the size comes from the argument, so a
        // size the window has not yet taken can be tested.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // For example, x = 900 with a width of 160 on a screen 1024 pixels wide gives 1060 > 1024,
        // so the width bit stays clear.
        return ((bounds().x + size.width <= screenSize.width) ? CAN_FIT_WIDTH : CAN_NOT_FIT) |
             ((bounds().y + size.height <= screenSize.height) ? CAN_FIT_HEIGHT : CAN_NOT_FIT);
    }

    /**
     * Assumes that the specified size is identical to the size of this
     * main window.
     */
    private void _adjustOnscreen(Size size)
    {
        // Only moves the window; the caller sets the size afterwards.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rect rect = new Rect(bounds());

        // If it runs off the right or bottom edge of the screen, pull it
        // back so that it ends at that edge.
        if (rect.x >= 1
                && rect.x + size.width >= screenSize.width)
        {
			rect.moveTo(screenSize.width - size.width, rect.y);
		}
		if (rect.y >= 1
                && rect.y + size.height >= screenSize.height)
        {
			rect.moveTo(rect.x, screenSize.height - size.height);
		}

        moveTo(rect.x, rect.y);

    }

    /**
     * Chooses a window size for the current mode, positions the window, resizes it and then places
     * that mode's widgets. The initial argument puts the window in the top-right corner; otherwise
     * the current position is kept when the window fits.
     */
    private void _layout(boolean initial)
    {
      _isLayoutOut = true;

      // Figure out the actual size we will set.
      Size size;
	  // Maximized takes priority over squished, so a maximized squished window fills the screen.
	  if (_isMaximized())
      {
		size = new Size(ScreenUtils.getScreenSize());
      }
      else if (!squished)
      {
		  // Each dimension is taken separately: remembered bounds of 140 by 500 with a minimum of
		  // 160 by 60 give 160 by 500.
		  size = new Size(Math.max(minRegularSize.width,
								   _regularBounds.width),
						  Math.max(minRegularSize.height,
                                   _regularBounds.height));

      }
      else
      {
        // Compute the size based on the current contents'
        // display.
        _sizePendingScroll();

		  // The content width reaches the right edge of the scroll group plus 1 pixel, and the
		  // content height is the group's height plus 2.
		  size =
            windowSizeForContentSize(pendingScroll.x() +
                                               pendingScroll.width() + 1,
                                                pendingScroll.height() + 2);
      }

      // If this is our first time being laid-out, put the window at
      // the upper-right of the primary screen. Otherwise, at least
      // ensure that the window is nicely on-screen.
      if (initial)
      {
        // Puts the right edge of the window on the right edge of the screen at the top, then pulls
        // it back if it still overflows.
        moveTo(Toolkit.getDefaultToolkit().getScreenSize().width -
             size.width,
             0);
        _adjustOnscreen(size);
      }
      else
      {
        if (_canFitOnscreen(size) == CAN_FIT_BOTH)
        {
          // The window fits in both directions, so it stays at its current position.
          moveTo(bounds().x, bounds().y);
        }
        else
        {
          _adjustOnscreen(size);
        }
      }

      // Set the new window size.
      sizeTo(size.width, size.height);

      // Lay out either the regular widgets or the squished widgets.
      if (!squished)
      {
      	// Places the buttons left to right with a 2 pixel gap: with 19 pixel buttons they start at
      	// x = 2, 23, 44 and 65.
      	int top = VERT_MARGIN;
      	int left = HORIZ_MARGIN;

        // Right and bottom edges of the usable content area, taken from the new window size.
        int right = size.width - xMargin;
        int bottom = size.height - yMargin;
        
        // Out-lay the squish button.
        squishButton.moveTo(left, top);
        addSubview(squishButton);
        left += 2 + squishButton.width();

        // Out-lay the view button.
        viewButton.moveTo(left, top);
        addSubview(viewButton);
        left += 2 + viewButton.width();

        // Out-lay the busy button.
        busyButton.moveTo(left, top);
        addSubview(busyButton);
        left += 2 + busyButton.width();

        // Out-lay the connect button.
        connectButton.moveTo(left, top);
        addSubview(connectButton);

        // Out-lay the logo.
        logoView.moveTo(right - (logoView.width() + HORIZ_MARGIN) - 1 /* stroke incl.*/,
                        top - 1 /* stroke inc.*/);
        addSubview(logoView);

        // Out-lay the tree view below the buttons.
        int newTop = top + (busyButton.height() + VERT_MARGIN);
        treeView.moveTo(HORIZ_MARGIN, newTop);
        treeView.sizeTo(right - 4, bottom - newTop - 3);
        addSubview(treeView);

      }
      else
      {
        // Use the pending scroll group and the unsquish button.
        addSubview(unsquishButton);

        // Puts the scroll group 1 pixel to the right of the unsquish button: 2 + 19 + 1 = 22, at y
        // = 1.
        pendingScroll.moveTo(unsquishButton.x() + unsquishButton.width() + SQUISHED_MARGIN,
                             SQUISHED_MARGIN);
        addSubview(pendingScroll);

        // Reloads the doing field from the card, so text typed into the tree view is only kept if
        // the card already holds it.
        doingField.setStringValue(myCard.stringFor("doing"));
        rootView().draw();
      }

      // Set the draw color.
      rootView().setColor(Color.lightGray);

      // Set the new window title.
      _updateTitle();
      rootView().setBuffered(true);
      
	  _isLayoutOut = false;
    }

  /**
   * Static; assigns the shared SoundSet and MenuSet again on every call, including each time a
   * MainWindow is constructed.
   */
  public static void initResources()
  {
    SoundSet = DingSoundSet.getDingSoundSet();
    SoundSet.init();
    MenuSet = DingMenuSet.defaultDingMenuSet();

  }

  /**
   * Sets the title and the Win32 tray tip only when the text differs from the current title, so
   * repeated calls do not repaint.
   */
  private void _updateTitle()
  {
	  String title = WINDOW_TITLE;
      if (myCard != null && myCard.getLocalName() != null)
      {
		  title += " " + myCard.getLocalName();
      }

      if (!title.equals(title())) 
      {
        setTitle(title);
        // Update the Win32 tray icon tip message.
        PlatformUtils.win32SetTrayIconTip(title);
      }
    }

       // Subviews need to convert points to screen coordinates to place their menus,
       // but View.convertPointToScreen() doesn't "see" the Window's titlebar coordinates...
    public Point convertPointToScreen(View v, Point p)
    {
      Rect bounds = this.bounds();
      Point pt = v.convertPointToView((View) null, p);
      pt.x += bounds.x;
      pt.y += bounds.y;

      return pt;
    }

    public HostedVizCard getMyCard()
    {
      return myCard;
    }

    /**
     * Stops watching the previous card before watching the new one, so notices from only one card
     * reach noticeFromMyCard. Each tree root is created on the first non-null card and re-pointed
     * with setUserCard after that.
     */
    public void setMyCard(HostedVizCard myCard)
    {
      if (this.myCard != null)
        ignore(this.myCard);

      this.myCard = myCard;

      if (myCard != null)
      {
        watch(myCard);

  // Peer tree
        UserNode peerTreeUserNode = new UserNode(treeView, myCard);
        if (peerTree == null)
          peerTree = peerTreeUserNode;
        else
          ((UserNode)peerTree).setUserCard(myCard);
          
        // Shows the peer tree whenever a card is set, even if the watcher tree was being shown.
        treeView.setRootNode(peerTree);

  // Watcher Tree
        UserNode watcherTreeUserNode = new UserNode(treeView, myCard);
        if (watcherTree == null)
          watcherTree = watcherTreeUserNode;
        else
          ((UserNode)watcherTree).setUserCard(myCard);
      }

        // The main window title may have changed.
        _updateTitle();

        // A null card, or one that is not connected, leaves the connect button off.
        connectButton.setState(myCard != null && myCard.isConnected());
	}

    /**
     * Needs watcherTree to exist, which requires an earlier setMyCard call with a non-null card.
     * The removal call runs before the new watcher and denied groups are added.
     */
    public void setAccessodex(Accessodex accessodex)
    {
      watcherTree.removeWatcherFromAll(this);
      watcherTree.addSibling(new WatcherGroupNode(treeView, accessodex));
      watcherTree.addSibling(new DeniedGroupNode(treeView, accessodex));
    }

    /**
     * Creates the main peer group on the first call and reuses it afterwards; the pending list is
     * told about each Vizodex passed in.
     */
    public void setMainVizodex(Vizodex vizodex)
    {
      if (mainPeerGroup == null)
      {
        mainPeerGroup=new PeerGroupNode(treeView, vizodex);
        addToPeerTree(mainPeerGroup);
      }
      else
      {
        mainPeerGroup.setGroup(vizodex);
      }

        pendingView.addVizodex(vizodex);
    }

    public void setOtherVizodex(Vizodex vizodex)
    {
      if (otherPeerGroup == null)
      {
        otherPeerGroup=new PeerGroupNode(treeView, vizodex);
        addToPeerTree(otherPeerGroup);
      }
      else
      {
        otherPeerGroup.setGroup(vizodex);
      }

        pendingView.addVizodex(vizodex);
    }

    /**
     * The first call builds both switchboard nodes, makes the pending list watch the card and
     * shows the peer tree. Later calls compare cards by reference and change nothing when the same
     * card is passed again.
     */
    public void setSwitchboard(PeerVizCard switchboard)
    {
      if (switchboardNode == null)
      {
        switchboardNode = new SwitchboardNode(treeView, switchboard);
        switchboardNode2 = new SwitchboardNode(treeView, switchboard);
        addToPeerTree(switchboardNode);
        addToWatcherTree(switchboardNode2);
        if (pendingView != null)
          pendingView.watch(((PeerNode) switchboardNode).getPeerCard());

        treeView.setRootNode(peerTree);
      }
      else
      {
        PeerVizCard priorCard = ((PeerNode) switchboardNode).getPeerCard();

        // only swap cards if the switchboard changed.
        if (priorCard != switchboard)
        {
          // The old card is unsubscribed before both nodes are moved to the new card.
          priorCard.unsubscribe();
          ((VizCardNode) switchboardNode).setCard(switchboard);
          ((VizCardNode) switchboardNode2).setCard(switchboard);
        }
      }
    }

    public void addToPeerTree(TreeNode node)
    {
      peerTree.addSibling(node);
    }

    public void addToWatcherTree(TreeNode node)
    {
      watcherTree.addSibling(node);
    }

    /**
     * Leading and trailing spaces are removed, so a field holding only spaces gives an empty
     * string.
     */
    public String getDoing()
    {
      return doingField.stringValue().trim();
    }

    public void setDoing(String x)
    {
      doingField.setStringValue(x);
    }

    public boolean getBusyButtonState()
    {
        return busyButton.state();
    }

    //
    // Commands
    //

    public void performCommand(String command, Object arg)
    {

      if (command.equals(BUSY_CMD))
      {
        // An unchecked busy button means available. A saved "offline" revert state is kept so that
        // the user monitor does not reconnect on its own.
        if (!busyButton.state())
        {
          mainApp.userBeAvailable();

          // Leave an offline revert state alone.
          if (!_userMonitor.getRevertState().equals("offline"))
            _userMonitor.setRevertState("available");
        }
        else
        {
          mainApp.userBeBusy();

          // Leave an offline revert state alone.
          if (_userMonitor.getRevertState().equals("offline"))
			return;

          _userMonitor.setRevertState("busy");
        }
      }
      else if (command.equals(CONNECT_CMD))
      {
        // The button state is re-read from mainApp after the request, so it shows the real online
        // state even if the call did not change it.
        if (mainApp.isOnline())
        {
          mainApp.userDisconnect();
          connectButton.setState(mainApp.isOnline());
          _userMonitor.setRevertState("offline");
        }
        else
        {
          mainApp.userConnect();
          connectButton.setState(mainApp.isOnline());

          // After connecting, the revert state follows the busy button.
          if (!busyButton.state())
            _userMonitor.setRevertState("available");
          else
            _userMonitor.setRevertState("busy");
        }
      }
      else if (command.equals(VIEW_CMD))
      {
        if (!viewButton.state())
            treeView.setRootNode(peerTree);
        else
            treeView.setRootNode(watcherTree);
      }
      else if (command.equals(HIDE_CMD))
      {
        Debug.debugln("MainWindow`performCommand`HIDE_CMD");

        mainApp.userQuit();
      }
      else if (command.startsWith("VIEW_MENU"))
      {
        // Strips the prefix and one separator character: a command of "VIEW_MENU" plus one
        // character plus "Peers" yields "Peers".
        performViewMenuAction(command.substring("VIEW_MENU".length()+1, command.length()));
      }
      else if (command.equals(SQUISH_CMD))
      {
        squish();
      }
      else if (command.equals(UNSQUISH_CMD))
      {
        unsquish();
      }
      else if (squished && (command.equals("eventPending")
                            || command.equals("eventHandled")))
      {
        _relayoutSquished();
      }
      else if (command.startsWith("USER_MENU"))
      {
        performUserMenuAction(command.substring("USER_MENU".length()+1, command.length()));
      }
      else if (command.equals(LOGO_CMD))
      {
        doDingMenu();
      }
      else if (command.startsWith("DING_MENU"))
      {
        performDingMenuAction(command.substring("DING_MENU".length()+1, command.length()));
      }
      else if (command.equals(USER_MONITOR_CMD))
      {
        // The argument is the Pair built in notice, holding the event name first and the monitor's
        // state second.
        Pair pair = (Pair)arg;
        noticeFromUserMonitor((String)pair.first, pair.second);
      }
      else if (command.equals(LAYOUT_CMD))
      {
        // A null argument counts as false; _normalize sends Boolean.FALSE, giving a non-initial
        // layout.
        _layout(arg != null && ((Boolean)arg).booleanValue());
      }
      else
      {
        super.performCommand(command, arg);
      }
    }

    /**
     * Toggles the main menu. An x offset of -(menuWidth - logoWidth) lines up the menu's right
     * edge with the logo's right edge, for example -(120 - 36) = -84, and the y offset puts it
     * just below the logo.
     */
    public void doDingMenu()
    {
        if (dingMenu == null)
            _createMenus();

        if (!dingMenu.isUp()) 
        {
            int menuWidth = dingMenu.getBounds().width;
            popup(dingMenu, -(menuWidth - logoView.width()),
                  logoView.height(),
                  logoView);
        }
        else 
            dingMenu.popdown();

        // Only stop the main logo Spinner visual hint if necessary.
        if (!treeView.isBlinking()) 
            Spinner.stop();
    }

    /**
     * Toggles the view menu, shown directly below the view button with their left edges aligned.
     */
    public void doViewMenu()
    {
        if (viewMenu == null)
            _createMenus();

        if (!viewMenu.isUp()) 
        {
            popup(viewMenu, 0, viewButton.height(), viewButton);
        }
        else 
            viewMenu.popdown();
    }

    /**
     * Records, for each menu, whether the event lies inside that menu's button. A click inside the
     * button makes mayPopdown return false for that menu, and any other position makes it return
     * true.
     */
    public void teardownCheck(MouseEvent event)
    {
      if (viewButton.bounds().contains(event.x, event.y))
        viewMenuMayPopdown=false;
      else
        viewMenuMayPopdown=true;

      if (logoView.bounds().contains(event.x, event.y))
        dingMenuMayPopdown=false;
      else
        dingMenuMayPopdown=true;
    }

    /**
     * Menus other than the view and main menus may always pop down.
     */
    public boolean mayPopdown(PopupMenu menu)
    {
      if (menu == viewMenu)
        return viewMenuMayPopdown;
      if (menu == dingMenu)
        return dingMenuMayPopdown;
      return true;
    }

    /**
     * Changes the view button's image and the tree root, but not the button's state.
     */
    public void performViewMenuAction(String action)
    {
      if (action.equals("Peers"))
      {
        viewButton.setImage(Bitmap.bitmapNamed(DingPrefs.groupImage()));
        treeView.setRootNode(peerTree);
      }
      else if (action.equals("Watchers"))
      {
        viewButton.setImage(Bitmap.bitmapNamed(DingPrefs.watcherGroupImage()));
        treeView.setRootNode(watcherTree);
      }
    }

    /**
     * Each recognized label opens its dialog or runs its action; unknown labels are ignored.
     */
    public void performDingMenuAction(String action)
    {
      if (action.equals("Add Peer..."))
      {
        AddPeerDialog apd = new AddPeerDialog(mainApp.getMainVizodex(),
                                              "whodp://",
                                              mainApp.getMainAccessodex(),
                                              true);

        apd.show();
      }
      else if (action.equals("Search..."))
      {
        DirectorySearchDialog dsd =
          new DirectorySearchDialog(mainApp.getMainVizodex(),
                                    getMyCard());
        dsd.show();
      }
      else if (action.equals("Tell a Friend..."))
      {
        TellPeerDialog tpd = new TellPeerDialog(myCard);
        tpd.show();
      }
      else if (action.equals("Preferences..."))
      {
        PrefsDialog.getPrefsDialog().show();
      }
      else if (action.equals("About Ding!"))
      {
        showAboutDialog();
      }
    else if (action.equals("User's Guide"))
    {
      PlatformUtils.displayURL(mainApp.getSiteUserInfo().getUserGuideURL());
    }
      else if (action.equals("Change User"))
      {
        mainApp.changeUser();
      }
      else if (action.equals("Quit"))
      {
        mainApp.userQuit();
      }
    }

    /**
     * A cached, non-stale preferences dialog is shown where it is. A new or stale one is fetched,
     * the view menu is closed and the dialog is centered on this window.
     */
    public void performUserMenuAction(String action)
    {
      if (action.equals("Preferences..."))
      {
        Rect bounds;

        // Show preferences dialog, centered over the main window.
        if (prefsDialog == null || prefsDialog.stale)
          prefsDialog = PrefsDialog.getPrefsDialog();
        else
        {
          prefsDialog.show();
          return;
        }

       bounds = bounds();

       // Make sure our view menu is down
       if (viewMenu.isUp())
         viewMenu.popdown();

       // For bounds (100, 50, 160, 500) the dialog is centered at (180, 300).
       prefsDialog.showCenteredAt(bounds.x + bounds.width / 2,
                                  bounds.y + bounds.height / 2, false);
      }
      else if (action.equals("User Properties"))
      {
        VizCardPropertiesDialog userProps =
          new VizCardPropertiesDialog(myCard);
        userProps.show();
      }
    }

    public void showAboutDialog()
    {
      StringBuffer buf = new StringBuffer();

      buf.append("Examplesoft Ding!");
      buf.append("\n");
      buf.append(Main.releaseName());
      buf.append("\n");
	  buf.append("Copyright \u00A9 ");
	  buf.append("1997");
      buf.append("\n");
      buf.append("Examplesoft, Inc.");

      AboutAlert alert = new AboutAlert(2, buf.toString());
      alert.setTitle("About Ding!");
      alert.show();
    }

    /**
     * The x and y offsets are relative to the owner view and are converted to absolute screen
     * coordinates before the popup is shown.
     */
    public void popup(PopupMenu popup, int x, int y, View owner)
    {
        Point pt = ScreenUtils.convertToAbsolute(x, y, owner);
        popup.popupAbsolute(pt.x, pt.y);
    }

    /**
     * Set the size which the window must never be smaller than when it is in regular (non-maximized
     * and non-squished) mode.
     */
    private void _setMinRegularSize()
    {
    
      // Four 19-pixel buttons plus a 36-pixel logo plus 12 give a content width of 124; the height
      // is 6 + max(19, 20) = 26. Both are converted to a window size.
      minRegularSize =
        windowSizeForContentSize(squishButton.width() +
                                  viewButton.width() +
                                  busyButton.width() +
                                  connectButton.width() + logoView.width() + 12,
                                  6 + Math.max(squishButton.height(), logoView.height()));
        // In squished mode the minimum size is left to _relayoutSquished; unsquish calls this
        // method again after clearing the flag so that the regular minimum is restored.
        if (!squished)
            setMinSize(minRegularSize.width, minRegularSize.height);
    }

  /**
   * Saves the regular bounds unless maximized, so the full-screen size is never stored as the
   * regular size. It then removes the regular widgets and lays out squished mode.
   */
  public void squish()
  {
      // Remember previous bounds if not coming out of maximized mode.
    if (!_isMaximized())
		_regularBounds = new Rect(bounds());

    squished = true;

    // Both buttons are set to true, matching the squished state.
    squishButton.setState(squished);
    unsquishButton.setState(squished);

    // Remove the regular widgets.
    squishButton.removeFromSuperview();
    viewButton.removeFromSuperview();
    busyButton.removeFromSuperview();
    connectButton.removeFromSuperview();
    logoView.removeFromSuperview();
    treeView.removeFromSuperview();

    // Preserve "doing" field string value
    doingField.setStringValue(treeView.getDoing());

    _layout(false);
    // Suggests a garbage collection after the large tree view has been detached.
    System.gc();
  }

    /**
     * Reverses squish. The doing text goes back to treeView before the mode flag flips, and the
     * minimum size is restored before the regular layout runs.
     */
    public void unsquish()
    {
        unsquishButton.removeFromSuperview();
        pendingScroll.removeFromSuperview();

        // Preserve "doing" field string value.
        treeView.setDoing(doingField.stringValue());

      squished = false;

    // update minimum regular size
    _setMinRegularSize();

    squishButton.setState(squished);
    unsquishButton.setState(squished);

    _layout(false);
  }

  /**
   * Fits the squished window to the scroll group after a pending event arrives or is handled. The
   * minimum size is pinned to the exact size, so the user cannot make the squished window smaller.
   */
  private void _relayoutSquished()
  {
		// Re-size the squished main window to fit the current scroller
		// state.
        _sizePendingScroll();

    Size size;
	  size = windowSizeForContentSize(pendingScroll.x() +
                                               pendingScroll.width() + 1,
                                               pendingScroll.height() + 2);

    if (_canFitOnscreen(size) == CAN_FIT_BOTH)
    {
      moveTo(bounds().x, bounds().y);
    }
    else
    {
      _adjustOnscreen(size);
    }

        sizeTo(size.width, size.height);
    setMinSize(size.width, size.height);

		rootView().drawDirtyViews();
  }

  /**
   * Sets the scroll group's height for its contents. With 16-pixel rows, 2 items give 8 + 32 = 40
   * pixels and 5 items give 8 + 48 = 56 pixels with a vertical scroll bar. With no items it shows
   * the doing field, 2 pixels taller than the field.
   */
  private void _sizePendingScroll()
  {
	Rect rect = pendingScroll.bounds();

    if (pendingView.hasPendingItems())
    {
      pendingScroll.setVertScrollBarDisplay(2);
      pendingScroll.scrollView().setContentView(pendingView);

      // Fit the displayed rows, showing at most three.
      if (pendingView.count() <= 3)
        rect.height = 8 + (pendingView.count() *
                                          pendingView.rowHeight());
      else
        rect.height = 8 + (3 * pendingView.rowHeight());
    }
    else
    {
      rect.height = doingField.height() + 2;
      pendingScroll.setVertScrollBarDisplay(0);

      // Fits the doing field inside the group with a 1-pixel margin on each side, so its width is
      // the group width minus 2.
      doingField.moveTo(SQUISHED_MARGIN, SQUISHED_MARGIN);
      doingField.sizeTo(rect.width - 2,
                        rect.height - 2);

      pendingScroll.scrollView().setContentView(doingField);
    }

	pendingScroll.setBounds(rect);
  }

    public void textEditingDidBegin(TextField tf)
    {
        // A white background marks the field as being edited; textEditingDidEnd sets it back to
        // light gray.
        doingField.setBackgroundColor(Color.white);
    }

    public void textWasModified(TextField tf)
    {
    }

    /**
     * Never vetoes the end of an edit.
     */
    public boolean textEditingWillEnd(TextField tf, int reason, boolean succeed)
    {
      return true;
    }

    public void textEditingDidEnd(TextField tf,
                                  int reason,
			          boolean succeed)
    {
      // Set the background color back to normal
        doingField.setBackgroundColor(Color.lightGray);

      // A failed edit leaves the card's doing value unchanged.
      if (!succeed)
        return;

      // Reason codes 3 and 4 call completeEditing on the field before the text is stored; every
      // successful edit stores the trimmed text on the card.
      if (reason == 3 || reason == 4)
      {
        doingField.completeEditing();

        // Set the new string in the card.
        myCard.setStringFor("doing",
                            getDoing());
      }
      else
      {
        // Set the new string in the card.
        myCard.setStringFor("doing", getDoing());
      }
    }

    public void notice(WatchableI watchable)
    {
    // Do nothing.
    }

    /**
     * Routes to the one-argument notice, which does nothing.
     */
    public void notice(WatchableI watchable, String value)
    {
    notice(watchable);
    }

    /**
     * Handles events from three sources: the user's card, the user monitor and the preferences.
     * Monitor "state" events are used only when idle sensing is on, and are passed to the main
     * thread as a USER_MONITOR_CMD command. The return keeps monitor events from reaching the
     * preferences check.
     */
    public void notice(WatchableI watchable, String event, Object value)
    {
        if (watchable == myCard)
            noticeFromMyCard(event, value);
        else if (watchable == _userMonitor)
        {
          if (event.equals("state") && DingPrefs.idleSensing())
          {
            mainApp.performCommandInMainThread(this, USER_MONITOR_CMD, new Pair(event, value), true);
          }
          return;
        }
        if (watchable == DingPrefs.getDingPrefs())
        {
          noticeFromDingPrefs();
        }
    }

    public void noticeFromDingPrefs()
    {
      // Do nothing, for now.
    }

    /**
     * Turns status events into the connect, disconnect or error flow, and "prezInfoChange" with
     * "asince" into a busy button update. The title is refreshed after every event.
     */
    public void noticeFromMyCard(String what, Object value)
    {
  // If our connection state changes.
        if (what.equals("status"))
        {
      // ASSUMED means the login succeeded. The user's own URL is removed from the main Vizodex
      // while its modified flag is saved and restored, so that removal alone never marks it
      // modified.
      if (value == HostedVizCard.ASSUMED)
      {
        // Removing our own URL must not change the Vizodex's modified flag.
        boolean modified = mainApp.getMainVizodex().isModified();
        mainApp.getMainVizodex().removeURL(myCard.whodpURL());
        mainApp.getMainVizodex().setModified(modified);

        // The priority note and the connect sound are skipped while the automatic retry period is
        // running.
        if (!mainApp.insideAutoRetryPeriod())
        {
            if (myCard.getPriorityNote() != null)
            {
              SwitchboardPriorityNote pd = new SwitchboardPriorityNote(myCard.getPriorityNote());
              pd.showModally();
            }

          DingSoundSet.play("sounds.connect");
        }

        // Starts the user monitor on the first successful login only; later logins find it already
        // running.
        if (!_userMonitor.isRunning())
          _userMonitor.start();

              // Assert our online identity before subscribing our Vizodex.
              mainApp.assertMyOnlineIdentity();

              // Subscribe our Vizodex.
              mainApp.subscribeMainVizodex();

              // Store our login preferences.
              mainApp.saveLoginFile();
            }

            // Disconnected.
            else if (value == HostedVizCard.NOT_ASSUMED)
            {
              // On disconnect, the main and other Vizodexes are unsubscribed before the online
              // identity is cleared.
              connectButton.setState(false);
              DingSoundSet.play("sounds.disconnect");

              if (mainApp.getMainVizodex() != null)
                mainApp.unsubscribeMainVizodex();

              Vizodex others = mainApp.getOthersVizodex();
              if (others != null)
                others.unsubscribe();

              // Our Vizodex has unsubscribed, so the online identity
              // can be cleared now.
              mainApp.clearMyOnlineIdentity();

        // Stops publishing the card through the WhoDP service.
        myCard.removeFromPublishingThrough(mainApp.getWhoDPService());

        Debug.debugln("became NOT_ASSUMED; errCode==" +
                          myCard.errorCode());

        // A disconnect cancelled by the server also shows the repossession notice.
        if (myCard.errorCode() == ReplyMessage.SERVER_CANCELLED)
          _repossessionDisconnect();
      }
            // Assuming.
      else if (value == HostedVizCard.ASSUMING)
      {
        // While a login is in progress the connect button is shown as on.
        connectButton.setState(true);
      }

            // Tried to assume but an error occurred
            else
            {
          // Forcibly swap back to disconnect glyph
	  connectButton.setImage(Bitmap.bitmapNamed(CONNECT_IMAGE));
	  connectButton.draw();

          errorInAssumption();
	  connectButton.setState(mainApp.isOnline());
	}

	  }
	  else if (what.equals("prezInfoChange"))
	  {
	    // Sets the busy button from the card's availability and plays the matching sound on each
	    // such change.
	    if (((String)value).equals("asince"))
	    {
	      // Update the busy status.
              if (!myCard.isAvailable())
              {
                busyButton.setState(true);
                DingSoundSet.play("sounds.busy");
              }
              else
              {
                busyButton.setState(false);
                DingSoundSet.play("sounds.available");
              }
	    }
	  }

	_updateTitle();
    }

  /**
   * mainApp may take over the retry, in which case nothing is shown. When retrying cannot help, or
   * the card has never logged in, the user gets a relocation notice, a no-response window or a
   * retry prompt. Otherwise the user is asked whether to keep trying.
   */
  private void errorInAssumption()
  {
    if (mainApp.considerRetryAssumption())
            return;

    if (myCard.getPriorityNote() != null)
            {
              SwitchboardPriorityNote pd = new SwitchboardPriorityNote(myCard.getPriorityNote());
              pd.showModally();
            }

    if (!myCard.retryMightHelp() || !myCard.hasEverAssumed()) {
      if (myCard.relocationUrlString != null) {
        relocationAssumptionError();
      } 
      
      else if (myCard.errorCode() == ReplyMessage.COMMUNICATIONS_FAILED) {

        // No response from the switchboard: let the user retry or test the network.
        NoResponseWindow win = new NoResponseWindow(); 
        // Modal, so the retry and test choices can be read as soon as the window closes.
        win.showModally();

        if (win.retryPressed()) {
          mainApp.doLoginForcePrompt();
        } else if (win.testNetworkPressed()) {
          // Shut off the peer server and the WhoDP service while testing.
          mainApp.getPeerServer().shutdown();
          mainApp.getWhoDPService().shutdown();

          // The services are shut down before the test. SCOPE_QUIT returns without restarting
          // them; any other result restarts them and prompts for login again, with a notice added
          // when the test passed.
          int result = mainApp.runScope();

          if (result == Main.SCOPE_QUIT) {
            return;
          } else {

            if (result == Main.SCOPE_PASSED) {
              Alert.notify("Communication with\n"
                         + mainApp.getScopeHost() + ":"
                         + mainApp.getScopePort() + "\npassed all tests.",
                           null);
            }

            mainApp.startServices();
            mainApp.doLoginForcePrompt();
          }
        }

      } else {
        if (Alert.confirm(_messageForAssumptionError(), true))
          mainApp.doLoginForcePrompt();
      }

      return;
    }

                // Ask the user if he/she wants to keep trying.

                if (Alert.confirm("Contact with Switchboard lost.\nContact must be " +
                                                          "reestablished for new peers to find you.\n\n" +
                                                          "Keep trying?",
                                                          true))
                {
      mainApp.keepRetryingAssumption();
                }
            }

  /**
   * Reads the error message before clearing the card's errors, so the notice still includes it.
   */
  private void _repossessionDisconnect()
  {
    String moreInfo;
    if (myCard.errorMessage() != null)
      moreInfo = " (" + myCard.errorMessage() + ")";
    else
      moreInfo = "";

    myCard.clearErrors();

    Alert.notify("Your switchboard disconnected you" + moreInfo);
  }

  /**
   * Stores the relocation address as the current WhoDP address before the forced login prompt, so
   * the prompt uses the new address.
   */
  private void relocationAssumptionError()
  {
    String moreInfo;
    if (myCard.errorMessage() != null) 
      moreInfo = " (" + myCard.errorMessage() + ")";
    else 
      moreInfo = "";

    Alert.notify("Login failed: this WhoDP address has changed" 
               + moreInfo + ".\n\n Please try the new address:\n       "  
                + myCard.relocationUrlString);

    mainApp.setCurrentWhoDP(myCard.relocationUrlString);
    mainApp.doLoginForcePrompt();
  }

  /**
   * Picks the message by error code first and falls back to the card's error message. For example,
   * NOT_FOUND with message "m" gives "...no such account at Switchboard. (m)" followed by a line
   * asking to try again.
   */
  private String _messageForAssumptionError() {
    Debug.println("MainWindow _messageForAssmErr errorCode: " + myCard.errorCode());

    if (myCard.errorCode() == ReplyMessage.COMMUNICATIONS_FAILED) {
      return "Login failed: no response from Switchboard. \nTry again?";
    } else if (myCard.errorCode() == ReplyMessage.NOT_FOUND) {

      String moreInfo;

      if (myCard.errorMessage() != null)
        moreInfo = " (" + myCard.errorMessage() + ")";
      else
        moreInfo = "";

      return "Login failed: no such account at Switchboard." + moreInfo
        + "\nTry again?";

    } else if (myCard.errorCode() == ReplyMessage.UNAUTHORIZED) {
      return "Login failed: password rejected. \nTry again?";
    } else if (myCard.errorMessage() != null) {

      return "Login failed: " + myCard.errorMessage() + ". \nTry again?";

    } else {
      return "Login failed. Try again?";
    }
  }

  /**
   * Acts only when the card's state differs from the requested one: "available" and "busy" are
   * compared with isAvailable, and "offline" disconnects only when the card's "on" flag is true.
   * Any other value is ignored.
   */
  private void noticeFromUserMonitor(String what,
                                     Object value)
  {
    if (value.equals("available"))
    {
      if (!myCard.isAvailable())
            {
        mainApp.userBeAvailable();
            }
    }
    else if (value.equals("busy"))
    {
      if (myCard.isAvailable())
            {
        mainApp.userBeBusy();
            }
    }
    else if (value.equals("offline"))
    {
      if (myCard.boolFor("on"))
            {
        mainApp.userDisconnect();
            }
    }
    }

    /**
     * Drops the value and goes through the two-argument notice, so these notices have no effect.
     */
    public void wiseNotice(WatchableI watchable, String what, Object value) {
      notice(watchable, what);
    }

  /**
   * Start watching the given watchable.
   */
  public void watch(WatchableI watchable)
  {
    // Registers this window so that the watchable's notices reach the notice methods.
    watchable.addWatcher(this);
  }

  /**
   * Stop watching the given watchable.
   */
    public void ignore(WatchableI watchable)
    {
        watchable.removeWatcher(this);
    }

    //
    // DrawingSequenceOwner
    //

    public synchronized void drawingSequenceFrameChanged(DrawingSequence seq)
    {
      // Stop unless the tree view is blinking.
        if (!treeView.isBlinking())
            seq.stop();

      logoView.draw();

      // On Win32, update the tray icon as well.
      if (PlatformUtils.isWin32())
      {
        PlatformUtils.win32SetTrayIconFrame(seq.currentFrameNumber());
      }
    }

    public void drawingSequenceCompleted(DrawingSequence dsCompleted)
    {
    }

    //
    //  Resize policy.
    //

    public void willSizeBy(Size delta)
    {
      // Bail if we are already handling a resize.
      if (_isHandlingResize())
		  return;

      _setHandlingResize(true);

        Size screenSize = ScreenUtils.getScreenSize();
        Size windowSize = new Size(bounds().width + delta.width,
                                 bounds().height + delta.height);
        boolean maxed = windowSize.width >= screenSize.width &&
		windowSize.height >= screenSize.height;

	// Only a change between maximized and not maximized switches mode; otherwise a normal resize
	// of the regular window is remembered.
	if (_isMaximized() && !maxed)
	{
	  _normalize();
	}
	else if (!_isMaximized() && maxed)
	{
	  _maximize();
	}
	else if (!_isMaximized() && !maxed && !_isLayoutOut && !squished)
	{
	  // Remember this new size.
	  _regularBounds = new Rect(bounds().x, bounds().y, windowSize.width, windowSize.height);
	}

      // Release re-entry lock.
        _setHandlingResize(false);
    }

    /**
     * The resize flag is read and written under the window's lock, together with the maximize
     * state.
     */
    private synchronized boolean _isHandlingResize()
    {
      return _handlingResize;
    }

    private synchronized void _setHandlingResize(boolean resizing)
    {
      _handlingResize = resizing;
    }

  private synchronized boolean _isMaximized()
  {
    return _maximized;
  }

  /**
   * Records the squished state at the moment of maximizing, for _normalize to compare against.
   */
  private synchronized void _maximize()
  {
    _maximizedWhenSquished = squished;
    _maximized = true;
  }

  /**
   * If the window was squished or unsquished while maximized, a non-initial layout is queued with
   * performCommandLater, which reaches _layout through LAYOUT_CMD.
   */
  private synchronized void _normalize()
  {
    _maximized = false;

    // If the squished state changed while maximized, lay out again later.
    if (_maximizedWhenSquished != squished)
	{
            mainApp.performCommandLater(this, LAYOUT_CMD,   Boolean.FALSE);
	}
    
    System.gc();
    
  }
}
