package welrovik.ding.ui2;

import welrovik.util.ScreenUtils;

import java.awt.Component;

import jgl.Array;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Event;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.FoundationPanel;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;

/**  

PopupMenu:

A popup menu living in its own frameless window.  Each Popup has both a
parent pointer and a target pointer.  The target receives the commands
of the items in this menu.

All of the action target functionality is in a single method:

public void performCommand(String command, Object data)

When a command comes in, the menu pops down and forwards the command to
its target.  If the menu has a name, the command is prefixed with that name
and a SEPARATOR, e.g. "Hours" becomes "Restaurants;Hours".

*/


public class PopupMenu extends RootView implements Target {

  private int _minWidth;  // for the popup
  
  public static final int INSET = 1;
  
  public static final char SEPARATOR = ';';
  
  private static int _verticalCorrection;
  private static int _horizontalCorrection;
  private static PopupMenu _currentMenu;

  private int _topFudge;
  private int _rightFudge;
  private int _xOffset;
  private int _yOffset;
  
  // Background flood color
  private Color _background = Color.lightGray;  
  private Color _foreground = Color.black;
  private Color _disabledForeground = Color.white;
  
  // Border of the popup
  private Border _border = BezelBorder.raisedBezel();
  
  // The font for all of the PopupItems
  private Font _font = Font.fontNamed("Default", 0, 11);

  // should we draw ala wformsman style (etched)
  private boolean _etched = false;
  
  // Full dimensions of the Popup
  private Rect _bounds = new Rect(0, 0, _minWidth, 0);
  
  // The regular size of an item
  private Size _regularItemSize; 

  // How offset labels should be to fit in with icons.
  private int _labelOffset;
  
  // The window this PopupMenu will inhabit
  private FramelessExternalWindow _window;
  
  // Whether the popup is currently showing
  private boolean _up = false;
  
  // Pointer to the parent PopupMenu (if any)
  private PopupMenu _parent;
  
  // Position of the popup on the screen
  private Point _absolutePosition = new Point();
  
  // Whether the background needs to be filled on the next draw
  private boolean _damaged = true;
  
  // A bitmap to draw for submenu items
  private DynamicBitmap _pullRight;
  
  // The currently open submenu
  private PopupMenu _activeSubmenu;
  
  // The list of popup items in this window
  private Array _items = new Array();
  
  // The currently highlighted item
  private PopupMenuItem _highlightedItem;
  
  public static final int NO_HIGHLIGHTED_ITEM = -1;
  
  // The currently highlighted item's index
  //
  // Important Note: this will be NO_HIGHLIGHTED_ITEM (-1) if no item is highlighted
  //
  private int _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
  
  private Target _target;

  // Used to determine whether or not this menu can be dismissed on
  // an operation such as popdown
  private PopupMenuManagerI _manager;

  /** Used for passing up events in the action protocol */
  private String _name;
  
  // Whether the user is dragging through the menu
  private static boolean _userDragging;
  private MouseEvent _initialEvent;
  private boolean _mouseDefinitelyMoved = false;

  static {
    PopupMenuSubmenuItem.include(); // ensure this class gets linked in
    // -1 marks the corrections as not yet measured; the first constructor call computes them once
    // for all menus.
    _verticalCorrection = -1;
    _horizontalCorrection = -1;
  }

  /**  Creates a menu with the given name and parent menu */
  public PopupMenu(String name, PopupMenu parent) {
    super();
    if (_verticalCorrection < 0) {
      _setCorrection();
    }
    _name = name;
    _parent = parent;
    if (_parent != null) {
      _window = new FramelessExternalWindow(_parent.getWindow());
    }
    else {
      _window = new FramelessExternalWindow();
    }

    // Measuring an empty content area makes the window size equal to the frame decoration alone,
    // which becomes _topFudge and _rightFudge.
    _bounds = new Rect(0, 0, 0, 0);
    Size temp = _window.windowSizeForContentSize(_bounds.width, _bounds.height);
    _topFudge = (temp.height - _bounds.height);
    _rightFudge = (temp.width - _bounds.width);
    _xOffset = 0;
    _yOffset = 0;
    _window.setMinSize(_bounds.width, _bounds.height);
    ((View)_window.rootView()).sizeTo(_bounds.width, _bounds.height);
    _pullRight = DynamicBitmap.bitmapNamed("style/rightarrow.gif");
  }

  public PopupMenu(String name) {
    this(name, null);
  }

  public PopupMenu(PopupMenu parent) {
    this("", parent);
  }

  public PopupMenu() {
    this("", null);
  }

  /**
   * Set the manager for the popup menu
   */
  public void setManager(PopupMenuManagerI manager) {
    _manager = manager;
  }
  
  /**
   * Is this menu ready to be dismissed?
   */
  public boolean mayPopdown() {
    // Without a manager, a menu may always be dismissed.
    if (_manager != null && ! _manager.mayPopdown(this)) {
      return false;
    }
    else {
      return true;
    }
  }
  
  /**
   * Keeps track of what the current active menu is: a given application
   */
  private synchronized static void _becomeCurrentMenu(PopupMenu m) {
    // Only one top-level menu is current at a time. If the manager vetoes dismissing the old one,
    // m is not registered and the old menu stays current.
    if (_currentMenu != null) {
      System.out.println("_becomeCurrentMenu() questionable branch");
      if (! _currentMenu.mayPopdown()) {
        return;
      }
      // The old menu's popdown clears _currentMenu through _emptyCurrentMenu before m is stored.
      _currentMenu.popdown();
    }
    _currentMenu = m;
  }
  
  /**
   * Remove current menu: there should not be one active for this app any more
   */
  private synchronized static void _emptyCurrentMenu(PopupMenu m) {
    // If another menu is current, m is not cleared; instead the current menu is popped down if
    // allowed, and its own popdown clears the slot.
    if (_currentMenu != m) {
      System.out.println("_emptyCurrentMenu() questionable branch");
      if (_currentMenu != null && _currentMenu.mayPopdown()) {
        _currentMenu.popdown();
      }
      return;
    }
    _currentMenu = null;
  }

  /**
   * If the current menu is up, look at the current event.  If the event is
   * not something that deals with this menu at all, then it gets torn down.
   */
  public static void teardownCheck(Event e) {
    if (_currentMenu == null) {
      return;
    }
    // Events aimed at this menu or at any open submenu below it never tear it down.
    if (_currentMenu.isSomehowTargettedBy(e)) {
      return;
    }
    switch (e.type()) {
      // Only these event types dismiss the menu, and the manager can still veto it.
      case -28:
      case -27:
      case -26:
      case -25:
      case -24:
      case -21:
      case -3:
      case -1:
        if (_currentMenu.mayPopdown()) {
          _currentMenu.popdown();
        }
        
        break;
      default:
        break;
    }
  }
  
  /**
   * Walks down the active-submenu chain, so a click in a nested submenu counts as targeting every
   * menu above it.
   */
  private boolean isSomehowTargettedBy(Event e) {
    if (_activeSubmenu == null) {
      if (e.processor() != this) {
        return false;
      }
    }
    else {
      if (e.processor() != this && 
        ! (_activeSubmenu.isSomehowTargettedBy(e)) ) {
        return false;
      }
    }
    return true;
  }
  
  public void setMinWidth(int min) {
    _minWidth = min;
    _layout();
  }

  /**
   * The common item size only grows here; only _layout() resets it, so adding items never shrinks
   * the menu.
   */
  private void _layout(int startFrom) {
    // local process variables
    int i = startFrom;

    // Setup what defaults already weren't setup
    if (_regularItemSize == null) {
      _regularItemSize = new Size(_minWidth, 0);
    }

    DynamicBitmap bm = null;
    PopupMenuItem item;
    for (int count = 0; count < _items.size(); count++) {
      item = (PopupMenuItem) _items.at(count);
      Size size = item.minimumSize();

      // Leave room for an icon once an earlier item has one
      if (bm != null && item.getIcon() == null) {
        size.width += 5 + PopupMenuItem.ICON_SIZE.width;
      }

      if (size.width > _regularItemSize.width) {
        _regularItemSize.width = size.width;
      }
      if (size.height > _regularItemSize.height) {
        _regularItemSize.height = size.height;
      }
      if (item.getLabelOffset() > _labelOffset) {
        _labelOffset = item.getLabelOffset();
      }
      if (bm == null) {
        bm = item.getIcon();
      }
    }
    int currentX = _xOffset + INSET;
    // Items start below _topFudge so they clear the window decoration measured in the constructor.
    int currentY = _topFudge + _yOffset + INSET;
    for (int count = 0; count < _items.size(); count++) {
      item = (PopupMenuItem) _items.at(count);
      item.setBounds(currentX, currentY, _regularItemSize.width,
                     _regularItemSize.height);
      item.setLabelOffset(_labelOffset);
      currentY += item.getBounds().height;
    }
    // For three items 16 high with zero offsets and fudge, currentY ends at 1 + 48 = 49, so the
    // height is 50 and the width is the item width plus 2.
    _bounds = 
      new Rect(_xOffset, _yOffset, 
               2 * INSET + _regularItemSize.width, currentY + INSET);

    ((View)this).sizeTo(_bounds.width, _bounds.height);
  }
  
  /**
   * Sets up packing: recomputes the common item size and label offset and
   * stacks all of the PopupMenuItems vertically to form the size of the menu.
   */
  private void _layout() {
    _regularItemSize = null;
    // The size and label offset are cleared so a full layout can shrink as well as grow.
    _labelOffset = 0;
    _layout(0);  // start from the beginning
  }

  public void layout() {
    _layout();
  }
  
  /**
   * Add a PopupMenuItem at a certain index
   */
  public void add(PopupMenuItem item, int where) {
    // An index that is negative or not below the size appends, so add(item) always lands at the
    // end.
    if (where >= 0 && where < _items.size()) {
      _items.insert(where, item);
      _layout(where);
    }
    else {
      // Not inside the range, place at end of array.
      _items.add(item);
      _layout(_items.size() - 1);
    }
  }
  
  /**
   * Add a PopupMenuItem at the end of this menu
   */
  public void add(PopupMenuItem item) {
    add(item, _items.size());
  }
  
  /**
   * Removing does not lay the menu out again; sizes stay until layout() is called. An out-of-range
   * index returns null.
   */
  public PopupMenuItem remove(int index) {
    if (index >= 0 && index < _items.size()) {
      PopupMenuItem toRemove = (PopupMenuItem) _items.at(index);
      _items.remove(index);
      return toRemove;
    }
    else {
      return null;
    }
  }
  
  /**
   * Get a PopupMenuItem at a certain index
   */
   public PopupMenuItem get(int index) {
    return (PopupMenuItem) _items.at(index);
  }
  
  /**
   * Can the PopupMenu fit onscreen at the following coords?
   */
  public long canFitOnscreenAt(int left, int top) {
    return ScreenUtils.canFitOnscreen(
      new Rect(left, top, getBounds().width, getBounds().height));
  }
  
  /**
   * Moves the absolute position so that the popup lies onscreen
   */
  private void _adjustOnscreen() {
    Rect adjustedPos = 
      ScreenUtils.adjustOnscreen(
        new Rect(_absolutePosition.x, _absolutePosition.y,
                 getBounds().width, getBounds().height)
    );
    _absolutePosition.moveTo(adjustedPos.x, adjustedPos.y);
  }
  
  private void _setCorrection() {
    String vendor = System.getProperty("java.vendor");
    String ver = System.getProperty("java.version");
    if ((ver.startsWith("10") || ver.startsWith("1.0")) &&
        (! ver.startsWith("Microsoft")) ) {
      _horizontalCorrection = 0;
      _verticalCorrection = 0;
      
      return;
    }
  
    // The window size for a 100x100 content area gives the frame thickness; for example 108x130
    // yields a horizontal correction of 4 and a vertical one of 30 - 4 = 26.
    Size s = (new ExternalWindow()).windowSizeForContentSize(100, 100);
    int hCorrection = (s.width - 100) / 2;
    // The vertical correction is the total vertical frame minus one side's worth, so it covers the
    // title bar and top edge only.
    int vCorrection = (s.height - 100) - hCorrection;
    _horizontalCorrection = hCorrection;
    _verticalCorrection = vCorrection;
  }

  /**
   * Sets the absolute position of this Popup relative to the screen 
   * and any parents that might be above it.
   */
  protected void calculateAbsolutePosition(int x, int y) {
    _absolutePosition.moveTo(x, y);
    // Only a top-level menu gets the frame correction and the screen offsets of every enclosing
    // AWT component; a submenu is placed relative to its parent's absolute position.
    if (_parent == null) {
      _absolutePosition.moveBy(_horizontalCorrection, _verticalCorrection);
    }
    if (_parent == null) {
      Component comp;
      comp = _window.getParentComponent();
      while (comp != null) {
        java.awt.Point p = comp.location();
        _absolutePosition.moveBy(p.x, p.y);
        comp = comp.getParent();
      }
    }
    else {
      _absolutePosition.moveBy(_parent.getAbsoluteX(), _parent.getAbsoluteY());
    }
  }

  /**
   * Shows popup at the given coordinates
   */
  public synchronized void popup(int xx, int yy, boolean absolute) {
    // Calling popup on a menu that is already up does nothing, so its position is not recomputed.
    if (! _up) {
      if (_parent == null) {
        _becomeCurrentMenu(this);
      }
      _up = true;
      _damaged = true;
      ((View)_window.rootView()).sizeTo(_bounds.width, _bounds.height);
      _window.setMinSize(_bounds.width, _bounds.height);
      // The window height includes _yOffset because layout places items below that offset.
      _window.sizeTo(_bounds.width, _bounds.height + _yOffset);
      ((FoundationPanel)_window.panel()).setRootView(this);
      Rect oldLoc = new Rect(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
      ((View)_window.rootView()).setBounds(oldLoc);
      if (absolute) {
        _absolutePosition.moveTo(xx, yy);
      }
      else {
        calculateAbsolutePosition(xx, yy);
      }
      // A nonzero result means the menu does not fit at this spot, so it is moved to lie onscreen.
      if (canFitOnscreenAt(_absolutePosition.x, _absolutePosition.y) != 0) {
        _adjustOnscreen();
      }
      // Resetting motion tracking keeps an item that happens to lie under a still cursor from
      // being highlighted when the menu appears.
      _initialEvent = null;
      _mouseDefinitelyMoved = false;
      _window.moveTo(_absolutePosition.x, _absolutePosition.y);
      _window.show();
    }
  }
    
  public void popup(int xx, int yy) {
    popup(xx, yy, false);
  }
  
  public void popupAbsolute(int xx, int yy) {
    popup(xx, yy, true);
  }
  
  protected int getAbsoluteX() {
    return _absolutePosition.x;
  }
  
  protected int getAbsoluteY() {
    return _absolutePosition.y;
  }
  
  public synchronized void popdown() {
    if (_up) {
      // Only a top-level menu clears the current-menu slot; submenus are closed by their parent
      // below.
      if (_parent == null) {
        _emptyCurrentMenu(this);
      }
      _up = false;
      if (_highlightedItem != null) {
        _highlightedItem.setHighlighted(false);
        _highlightedItem = null;
        _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
      }
      // Closes any open submenu, which in turn closes its own, so a whole chain comes down
      // together.
      if (_activeSubmenu != null && _activeSubmenu.isUp()) {
        _activeSubmenu.popdown();
        _activeSubmenu = null;
      }
      _window.hide();
    }
  }

  public synchronized PopupMenu getActiveSubmenu() {
    return _activeSubmenu;
  }
  
  public synchronized void setActiveSubmenu(PopupMenu m) {
    _activeSubmenu = m;
  }
  /**
   * Returns the bounds of the popup window, which contains everything.
   */
  public Rect getBounds() {
    return _bounds;
  }
  
  /**
   * Returns the bounds of the popup window, which contains everything.
   */
  public Rect bounds() {
    return getBounds();
  }
  
  /**
   * Returns whether or not the window is being drawn onscreen
   */
  public synchronized boolean isUp() {
    return _up;
  }

  /**
   * Draws all of the PopupMenuItem children
   */
  public void draw(Graphics g, Rect update) {
    g.setClipRect(update, false);
    // The background is flooded only once after popup or setDamaged, not on every partial redraw.
    if (_damaged) {      
      g.setColor(_background);
      g.fillRect(update);
      _damaged = false;
    }
    for (int i = 0; i < _items.size(); i++) {
      PopupMenuItem item = (PopupMenuItem) _items.at(i);
      int updateWidth = update.width - 2 * INSET;
      // The first item is checked against a wider update area to take on the window's width;
      // setMinWidth lays the menu out again mid-draw.
      if ( i == 0 && updateWidth > item.getBounds().width &&
           updateWidth > _minWidth ) {

        // Intuit the width of the window
        setMinWidth(updateWidth);
      }
      ((PopupMenuItem) _items.at(i)).draw(g);
    }
    _border.drawInRect(g, getBounds());
    g.sync();
  }

  protected void setDamaged() {
    _damaged = true;
  }

  /**
   * Get the font for the PopupItems in use
   */
  public Font getFont() {
    return _font;
  }

  /**
   * Set the font for the PopupItems in use
   */
  public void setFont(Font f) {
    _font = f;
  }
  
  /** Set whether the components should be etched (wform style) */
  public void setEtched(boolean etched) {
    _etched = etched;
  }
  
  public boolean getEtched() {
    return _etched;
  }

  public static synchronized boolean isUserDragging() {
    return _userDragging;
  }
  
  public static synchronized void setUserDragging(boolean dragging) {
    _userDragging = dragging;
  }
  
  /**
   * Every move event is delivered separately so the highlight follows each cursor position.
   */
  public boolean wantsMouseEventCoalescing() {
    return false;
  }
  
  public synchronized void moveToFront() {
    ((RootView)this).setFocusedView(this);
    _window.toFront();
  }
  
  public boolean mouseDown(MouseEvent e) {
    // In click mode a press selects, while in drag mode selection waits for the release in
    // mouseUp.
    if (! isUserDragging()) {
      itemSelected(e);
    }
    if (_activeSubmenu != null && _activeSubmenu.isUp()) {
      _activeSubmenu.moveToFront();
    }
    return true;
  }
  
  public void mouseUp(MouseEvent e) {
    if (isUserDragging()) {
      // A release at -1,-1 selects nothing; any open submenu is raised instead.
      if (e.x != -1 && e.y != -1) {
        itemSelected(e);
      }
      else {
        if (_activeSubmenu != null && _activeSubmenu.isUp()) {
          _activeSubmenu.moveToFront();
        }
      }
    }
  }
  
  public void mouseDragged(MouseEvent e) {
  }
  
  /**
   * The first event after popup only records the cursor position. Highlighting starts once the
   * cursor has left that exact point, and then stays on until the next popup.
   */
  private boolean _definitiveMotion(MouseEvent e) {
    if (_mouseDefinitelyMoved) {
      return true;
    }
    if (_initialEvent == null) {
      _initialEvent = e;
      _mouseDefinitelyMoved = false;
      return false;
    }
    if (Math.abs(e.x - _initialEvent.x) > 0 ||
        Math.abs(e.y - _initialEvent.y) > 0) {
      _mouseDefinitelyMoved = true;
      return true;
    }
    return false;
  }
  
  /**
   * As the user moves the mouse, highlight the appropriate item.
   */
  public void mouseMoved(MouseEvent e) {
    // Any move or enter ends drag mode, so later selection happens on mouseDown.
    setUserDragging(false);
    if (_definitiveMotion(e)) {
      itemHighlighted(e);
    }
  }
  
  public void mouseEntered(MouseEvent e) {
    setUserDragging(false);
    if (_definitiveMotion(e)) {
      itemHighlighted(e);
    }
  }
  
  /**
   * As the user exits the menu, unhighlight the appropriate item.
   */
  public void mouseExited(MouseEvent e) {
    // An exit reported at -1,-1 while a submenu item is highlighted keeps tracking that item
    // instead of clearing the selection.
    if (_highlightedItem != null &&
        _highlightedItem instanceof PopupMenuSubmenuItem &&
        e.x == -1 && e.y == -1) {

      // Keep tracking, since it may unpopup itself
      _highlightedItem.mouseTrack(e);
      return;
    }
    noSelection(e);
  }
  
  
  protected synchronized void itemHighlighted(MouseEvent e) {
    if (_highlightedItem != null) {
      _highlightedItem.mouseTrack(e);
      // mouseTrack may clear the item's highlight, and for a submenu item it may pop down the
      // submenu; only then is the old item exited and a new one searched for.
      if (_highlightedItem.isEnabled() && // Note: might *pop down*
          ! _highlightedItem.isHighlighted()) {  // a submenu item
        _highlightedItem.mouseExited(e);
        Rect r = _highlightedItem.getBounds();
        _window.repaint(r.x, r.y, r.width, r.height);
        // still looking?
        _findHighlightedItem(e);
        if (_highlightedItem != null) {
          _highlightedItem.mouseTrack(e);
          r = _highlightedItem.getBounds();
          _window.repaint(r.x, r.y, r.width, r.height);
        }
        else {
          return;
        }
      }
      else {
        // If the highlightedItem is still highlighted, no need
        // to change anything.
        return;
      }
    }
    else {
      // close the stray submenu if it's open
      if (_activeSubmenu != null && _activeSubmenu.isUp()) {
        _activeSubmenu.popdown();
      }
      _findHighlightedItem(e);
      if (_highlightedItem != null) {
        _highlightedItem.mouseTrack(e);
        if (_highlightedItem.isHighlighted()) {
          Rect r = _highlightedItem.getBounds();
          _window.repaint(r.x, r.y, r.width, r.height);
        }
        return;
      }
    }
  }
  
  /**
   * Does a smart quasi-search that starts where the currently highlighted items
   * is (as an optimization).
   */
  private void _findHighlightedItem(MouseEvent e) {
    PopupMenuItem item;
    if (_highlightedItem == null) {
      // find from scratch
      for (int i = 0; i < _items.size(); i++) {
        item = (PopupMenuItem) _items.at(i);
        if (item.getBounds().contains(e.x, e.y)) {
          if (item.isEnabled()) {
            _highlightedItem = item;
            _highlightedItemIndex = i;
          }
          else {
            _highlightedItem = null;
            _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
          }
          return;
        }
      }
    }
    else if (_highlightedItem.getBounds().contains(e.x, e.y)) {
      // No need to update anything
      return;
    }
    else if (e.y < _highlightedItem.getBounds().y) {
      // look up
      for (int i = _highlightedItemIndex - 1; i >= 0; i--) {
        item = (PopupMenuItem) _items.at(i);
        if (item.getBounds().contains(e.x, e.y)) {
          if (item.isEnabled()) {
            _highlightedItem = item;
            _highlightedItemIndex = i;
          }
          else {
            _highlightedItem = null;
            _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
          }
          return;
        }
      }
    }
    else if (e.y > _highlightedItem.getBounds().y) {
      // look down
      for (int i = _highlightedItemIndex + 1; i < _items.size(); i++) {
        item = (PopupMenuItem) _items.at(i);
        if (item.getBounds().contains(e.x, e.y)) {
          if (item.isEnabled()) {
            _highlightedItem = item;
            _highlightedItemIndex = i;
          }
          else {
            _highlightedItem = null;
            _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
          }
          return;
        }
      }
    }
    // If no case has been met yet, we haven't found the item yet
    _highlightedItem = null;
    _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
  }
  
  /**
   * Marks an item as being selected.
   */
  protected synchronized void itemSelected(MouseEvent e) {
    if (_highlightedItem != null) {
      _highlightedItem.mouseClick(e);
    }
  }
  
  /** 
   * Target of the PopupMenu which receives performCommand() messages
   */
  public Target getTarget() {
    return _target;
  }
  
  public void setTarget(Target t) {
    _target = t;
  }
  
  public void performCommand(String command, Object data) {
    // validateSelectedView commands are swallowed. All others pop the menu down first, even when
    // there is no target.
    if (! command.equals("validateSelectedView")) {
      if (mayPopdown()) { // Just a sanity check
        popdown();
      }
      if (_target != null) {
        // A menu with an empty name forwards the command unchanged.
        if (_name.equals("")) {
          _target.performCommand(command, data);
        }
        else {
          String longName = _name + SEPARATOR + command;
          _target.performCommand(longName, data);
        }
      }
    }
  }

  /**
   * Unsets all selections.
   */
  protected synchronized void noSelection(MouseEvent e) {
    if (_highlightedItem != null) {
      _highlightedItem.mouseExited(e);
      if (_highlightedItem.isEnabled()) {
        Rect r = _highlightedItem.getBounds();
        _window.repaint(r.x, r.y, r.width, r.height);
      }
    }
    _highlightedItem = null;
    _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
  }

  public DynamicBitmap getPullRight() {
    return _pullRight;
  }

  public void setPullRight(DynamicBitmap pullRight) {
    _pullRight = pullRight;
  }
  
  public Graphics createGraphics() {
    return new Graphics (this);
  }
  
  public FramelessExternalWindow getWindow() {
    return _window;
  }
  
  public synchronized PopupMenuItem getHighlightedItem() {
    return _highlightedItem;
  }
  
  public synchronized int getHighlightedItemIndex() {
    return _highlightedItemIndex;
  }
  
  protected Array getItems() {
    return _items;
  }
  
  /**
   * Looks up an item by name.  The name is split at the first SEPARATOR;
   * the first part names an item of this menu, and the rest (if any) is
   * resolved by that item.
   */
  public PopupMenuItem itemNamed(String name) {
    PopupMenuItem item;
    String resolvableName = null;
    String parseName;
    
    // The name is split at the first separator only; for example "File;Open;Recent" looks up
    // "File" here and passes "Open;Recent" to that item.
    int separatorIndex = name.indexOf(SEPARATOR);
    
    if (separatorIndex == -1) {
      parseName = name;
    }
    else {
      parseName = name.substring(0, separatorIndex);
      resolvableName = name.substring(separatorIndex + 1);
    }
    
    for (int i = 0; i < _items.size(); i++) {
      item = (PopupMenuItem) _items.at(i);
      if (item.isNamed(parseName)) {
        if (resolvableName != null) {
          return item.itemNamed(resolvableName);
        }
        else {
          return item;
        }
      }
    }
    // Returns null when no item has the first part of the name.
    return null;
  }
}
