package welrovik.ding.ui2;

import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;

/**
 * An entry that opens a nested PopupMenu. It is the submenu's target, so commands chosen there
 * come back through performCommand here.
 */
public class PopupMenuSubmenuItem extends PopupMenuItem implements Target {

    // DATA --------------------------------------------------------------------
    private char _commandSeparator = ';';
   
    private PopupMenu             _submenu;

    private MouseEvent            _firstEvent;
    public static void include()
    {
    	System.currentTimeMillis();
    }
    // In pixels: the distance the cursor must move across the item's surface
    // before the submenu is posted.
    public static final int TRACK_OFFSET = 4;
   

    // METHODS -----------------------------------------------------------------

    public PopupMenuSubmenuItem (PopupMenu parent, DynamicBitmap icon,
                                 String title, String itemName,
                                 PopupMenu submenu)
    {
        // itemName becomes the command, which prefixes every command forwarded from the submenu.
        super (parent, icon, title, itemName);
        
        setSubmenu (submenu);
        if (_submenu != null) {
            _submenu.setTarget (this);
        }
    }

    public PopupMenuSubmenuItem (PopupMenu parent, DynamicBitmap icon,
                                 String title, PopupMenu submenu) {
        this (parent, icon, title, title, submenu);
    }


    // PUBLIC INSTANCE METHODS -------------------------------------------------

    // ACCESSORS AND MUTATORS --------------------------------------------------
    public char getCommandSeparator ()
    {
    	return _commandSeparator;
    }
    
    public void setCommandSeparator (char ch)
    {
    	_commandSeparator = ch;
    }
    
    public PopupMenu getSubmenu () { return _submenu; }

    public void setSubmenu (PopupMenu submenu) {
        _submenu = submenu;
        if (_submenu != null) {
            _submenu.setTarget (this);
        }

        // The enabled state is recomputed only here. It is true only when a submenu exists and has
        // at least one item.
        setEnabled (_submenu != null && _submenu.getItems().size() > 0);
    }

    public Size minimumSize () {
        Size cur = super.minimumSize();

        // To accomodate the little submenu arrow, we have to slightly adjust
        // the size.

        if (getParent().getPullRight() != null) {
            // Adds 16 + 5 = 21 pixels of width for the arrow and keeps the height at least 2 + 16
            // + 2 = 20.
            cur.width += ICON_SIZE.width + HORIZ_INSET;
            cur.height = Math.max(cur.height, VERT_INSET + ICON_SIZE.height + VERT_INSET);
        }

        return cur;
    }

    public void draw (Graphics g) {
        // Draw the item as ordinary.

        super.draw (g);

        // Draw the submenu navigation button.

        DynamicBitmap pullRight = getParent().getPullRight();
        Rect bounds = getBounds();

        if (pullRight != null) {
            // The arrow sits 5 + 16 = 21 pixels in from the item's right edge.
            pullRight.draw (g,
                            bounds.x + bounds.width -
                                (HORIZ_INSET + ICON_SIZE.width),
                            bounds.y + VERT_INSET,
                            isEnabled());
        }
    }

    // This menu item doesn't actually get the command. Instead, nothing
    // happens, and posting the submenu is its only effect. The submenu itself
    // gets and processes the command.

    protected void mouseClick (MouseEvent event) {
        // Highlight the entry if it isn't already.

        if (!isHighlighted()) {
            setHighlighted (true);
        }

        // If we have a submenu, repost it. Otherwise, the click has no special
        // effect, besides the visual highlighting.

        if (getSubmenu() != null) {
        	// An already-posted submenu is taken down first, because _popupSubmenu does nothing
        	// while it is up.
        	if(getSubmenu().isUp())
        	{
        		_popdownSubmenu();
        	}
            _popupSubmenu();
        }
    }

    protected void mouseTrack (MouseEvent event) {
        super.mouseTrack (event);

        // If we're enabled, post the submenu once the cursor has moved far
        // enough to the right or is over the submenu marker. This lets the
        // user move the cursor diagonally towards the submenu.

        if (isEnabled()) {
            // First time setup.

            if (_firstEvent == null) {
                // The first tracked event is only stored as the reference point; it never posts
                // the submenu.
                _firstEvent = event;
                return;
            }

            // Determine if this is a right or down exit.

            Rect bounds = new Rect (getBounds());
            // The marker zone starts at width minus 26. For example, a 120-pixel item gives a zone
            // starting at x = 94.
            bounds.x = bounds.width - (HORIZ_INSET + HORIZ_INSET + ICON_SIZE.width);

            // Moving TRACK_OFFSET (4) or more pixels right of the reference point posts the
            // submenu.
            if ((event.x - _firstEvent.x) >= TRACK_OFFSET
                || bounds.contains (event.x, event.y)) {
                // The first check is for a left-to-right diagonal tracking
                // across the menu item. The second is for vertical tracking
                // through the submenu marker.

                _popupSubmenu ();
            }
        }

        // If disabled, pop down the submenu unless highlighted:
        else {
            if (!isHighlighted()) {
                _popdownSubmenu();
            }
        }
    }

    protected void mouseExited (MouseEvent evt) {
        super.mouseExited (evt);

        if (getSubmenu() != null && evt.type() != -6) {
            _popdownSubmenu();
            // Resetting the reference point makes the next entry into the item start tracking
            // afresh.
            _firstEvent = null;
        }
    }

    // PRIVATE INSTANCE METHODS ------------------------------------------------

    private synchronized void _popupSubmenu () {
        // Places the submenu at this item's width and top. It flips left or upward when
        // canFitOnscreenAt reports that an edge is overflowed.
        Rect bounds = getBounds();
        PopupMenu submenu = getSubmenu();

        // Check to see if the submenu is already posted.

        if (submenu != null && !submenu.isUp()) {
            // Start by computing the submenu's absolute position.

            submenu.calculateAbsolutePosition (bounds.width, bounds.y);

            // Now, we'll adjust the position if necessary to make sure that the
            // submenu is onscreen.

            int x = bounds.width;
            int y = bounds.y;

            long offscreen =
                submenu.canFitOnscreenAt (submenu.getAbsoluteX(),
                                          submenu.getAbsoluteY());
            // Off the right edge: show the submenu to the left instead.
            if ((offscreen & 2L) != 0) {
                // Flipping left aligns the submenu's right edge with this item's left edge.
                x = bounds.x - submenu.getBounds().width;
            }
            // Off the bottom edge: show the submenu above instead.
            if ((offscreen & 8L) != 0) {
                y = bounds.y - submenu.getBounds().height;
            }

            // Now, pop the submenu.

            submenu.popup(x, y);
            // Recorded as the parent's active submenu; _popdownSubmenu clears it again.
            getParent().setActiveSubmenu (submenu);
        }
    }

    private synchronized void _popdownSubmenu () {
        if (getSubmenu() != null) {
            getSubmenu().popdown();
            // The parent is marked damaged so it is redrawn once the submenu is gone.
            getParent().setDamaged();
            getParent().setActiveSubmenu(null);
        }
    }

    public void performCommand (String command, Object clientData) {
        // For example, command "Edit", separator ';' and submenu command "Copy" reach the parent
        // as "Edit;Copy". Nested submenus chain prefixes the same way.
        getParent().performCommand(getCommand() + getCommandSeparator() + command, clientData);
    }

    public PopupMenuItem itemNamed(String name) {
        if (getSubmenu() != null) {
            // Only the submenu is searched; this item's own name is checked through isNamed.
            return getSubmenu().itemNamed(name);
        } else {
            return null;
        }
    }
}
