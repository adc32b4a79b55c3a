package welrovik.ding.ui2;

import jgl.Array;

import netscape.application.MouseEvent;

/** A menu in which any number of options (toggles)
 *  may be selected.
 */
public class OptionMenu extends PopupMenu
{

    /** Sytle type: single-select
     */
    public static final int SINGLE_SELECT = 0;

    /** Style type: multiple choice
     */
    public static final int MULTIPLE_SELECT = 1;

    public static final String OFF = "OFF";
    public static final String ON = "ON";

    /**
     * These are state indices into each item's image and name arrays. State 0 shows the checkmark
     * and "=ON"; state 1 shows no image and "=OFF".
     */
    public static final int NOT_SELECTED = 1;
    public static final int SELECTED = 0;

    // default style is single option select
    private int _style = SINGLE_SELECT;

    private DynamicBitmap _checkmarkIcon = DynamicBitmap.bitmapNamed("style/checkmark.gif");

    /** currentOption (single select) or
     *  set of currently selected options (multiple select) */
    private long _selection;

    /** constructor.
     *  @param name The title of the menu.
     *  @param menu The enclosing menu, or null if
     *  this menu will exist independently of another menu.
     */
    public OptionMenu(String name, PopupMenu menu)
    {
	super(name, menu);
	// Initially nothing is selected
	setSelection(0);
    }

    public OptionMenu(String name)
    {
	this(name, null);
    }

    public OptionMenu(PopupMenu menu)
    {
	this("", menu);
    }

    public OptionMenu()
    {
	this("", null);
    }
    

    /** Get this menu's style
     *
     * @return The selection style of this menu: SINGLE_SELECT or MULTIPLE_SELECT
     */
    public int getStyle()
    {
	return _style;
    }

    /** Set this menu's style.
     *
     * @param style SINGLE_SELECT or MULTIPLE_SELECT
     */
    public void setStyle(int style)
    {
	// Values other than SINGLE_SELECT or MULTIPLE_SELECT are ignored, and the current style is
	// kept.
	if ( (style < 0) || (style > 1) )
	    return;
	_style = style;
    }

    /** Add an item to the Menu.
     *
     * For SINGLE_SELECT style menus, items are given the action
     * name as a string.
     * For MULTIPLE_SELECT type menus, items are additionally given
     * "actionName=ON" and "actionName=OFF".
     * 
     * @param actionName the name associated with this item
     *    and the action command associated with it.
     */
    public void add(String actionName)
    {
	// The order matters: index 0 pairs with SELECTED and index 1 with NOT_SELECTED.
	DynamicBitmap[] images = {_checkmarkIcon, null};
	String[] actionNames = {actionName, actionName};

	if (_style == SINGLE_SELECT) {
	    // add the item for _style == SINGLE_SELECT.  The third
	    // item, an array of attribs, is left blank.
	    new DynamicPopupMenuItem(this, 2, new Array(images),
				     new Array(actionNames));
	} else {

	    // ON comes first so it lines up with state SELECTED (0), as the images do.
	    String[] actionStateNames = {actionName + "=" + ON, actionName + "=" + OFF};
	    // add the item for _style == MULTIPLE_SELECT.
	    // the third parameter gives the list of toggle variables
	    // associated with this item.
	    new DynamicPopupMenuItem(this, 2, new Array(images),
				     new Array(actionNames),
				     new Array(actionStateNames));
	}
	setSelection((_style == SINGLE_SELECT) ? _selection : 0);
    }

    /** For handling clicks within the menu.
     */
    protected synchronized void itemSelected(MouseEvent event)
    {
	if (getHighlightedItem() != null) {

	    // appropriate in single-select case
	    int tmpSelection = getHighlightedItemIndex();

	    getHighlightedItem().mouseClick(event); // update display so screen will paint correctly
	    setSelection((_style == SINGLE_SELECT) ? tmpSelection : (1L << tmpSelection));
	}
    }

    /** Toggle the given value on or off, if this is a multple-select menu.
     * If this is a single-select menu, then value will be set
     * @param value the value that is to be turned on (for multiple-select menus) or set (for single-select menus)
     */
    public void setSelection(long value)
    {
	Array items = getItems();

	// In single-select style the value is an item index, not a mask. For example, 2 marks item 2
	// SELECTED and every other item NOT_SELECTED.
	if (_style == SINGLE_SELECT) {
	    _selection = value;
	    for ( int i = 0; i < items.size(); i++ ) {
		Object tmp = items.at(i);
		// Indices count every item, separators and plain items included. Those are skipped but
		// still advance i.
		if ( !(tmp instanceof DynamicPopupMenuItem))
		    continue;
		((DynamicPopupMenuItem)tmp).setState((i == _selection) ? SELECTED : NOT_SELECTED);
	    }
	    return;
	}
	
	// Else this is a multiple select menu
	_selection ^= value; /* Toggle the given value */
	
	for ( int i = 0; i < items.size(); i++ ) {
	    // Item i maps to bit i, so item 3 is 8.
	    long itemValue = 1 << i;
	    Object tmp = items.at(i);
	    if ( !(tmp instanceof DynamicPopupMenuItem) )
		continue;
	    ((DynamicPopupMenuItem)tmp).setState(((itemValue & _selection) != 0) ? SELECTED : NOT_SELECTED);
	}
    } // setSelection

    /** Get the long value containing all the selections.
     * 
     * @return the long value that is a bitwise OR of all selected menu items
     */
    public long getSelection()
    {
	return _selection;
    }

} // class OptionMenu
