/*
 * Keeps the application's popup menus in one map keyed by menu name, building each menu on its
 * first request and caching it for later calls. getMenu looks a name up and falls back to
 * _buildMenu, which fills a new PopupMenu with the items for that name and stores it through
 * putMenu. The same map also holds integer toggle states written by setState and read by getState.
 * defaultDingMenuSet hands out one shared instance, created on first use.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;

import jgl.Array;
import jgl.HashMap;

import netscape.application.Application;

public class DingMenuSet extends HashMap {
    /**
     * Stays null until defaultDingMenuSet is first called.
     */
    private static DingMenuSet _defaultInstance = null;

    public static final String SEPARATOR = ";";

    /**
       The standard menu names.
    */
    public static final String DING_MENU = "DING_MENU";
    public static final String PEER_MENU = "PEER_MENU";
    public static final String VIZODEX_MENU = "VIZODEX_MENU";
    public static final String WATCHER_MENU = "WATCHER_MENU";
    public static final String EVENT_MENU = "EVENT_MENU";
    public static final String USER_MENU = "USER_MENU";
    public static final String VIEW_MENU = "VIEW_MENU";
    /**
     * Both history menu names below are aliases for this one label, so all three compare equal as
     * strings.
     */
    public static final String HISTORY_MENU = "History";
    public static final String DING_HISTORY_MENU = HISTORY_MENU;
    public static final String PEER_HISTORY_MENU = HISTORY_MENU;
    public static final String NOTIFY_MENU = "Notify";
    public static final String SORT_BY_MENU = "Sort By";
    public static final String COPY_TO_MENU = "Copy To";
    /**
     * The copy and move commands use the same string as their menu labels.
     */
    public static final String COPY_TO_COMMAND = COPY_TO_MENU;
    public static final String MOVE_TO_MENU = "Move To";
    public static final String MOVE_TO_COMMAND = MOVE_TO_MENU;

    /**
       The standard item names.
    */
    public static final String VIEW_VIZODEX_COMMAND =
    "Peers";
    public static final String VIEW_WATCHERS_COMMAND =
    "Watchers";
    public static final String SETTINGS_COMMAND =
    "Preferences...";
    public static final String ABOUT_COMMAND =
    "About Ding!";
    public static final String USERS_GUIDE_COMMAND =
    "User's Guide";
    public static final String CHANGE_USER_COMMAND =
    "Change User";
    public static final String CONNECT_COMMAND =
    "Connect";
    public static final String DISCONNECT_COMMAND =
    "Disconnect";
    public static final String QUIT_COMMAND =
    "Quit";
    public static final String PEER_MESSAGE_COMMAND = "Message";
    public static final String PEER_CHAT_COMMAND = "Chat";
    public static final String PEER_FILE_COMMAND = "File";
    public static final String PEER_HISTORY_COMMAND = "History";
    /**
     * Same string as PEER_MESSAGE_COMMAND, so a handler comparing strings alone cannot tell the
     * two apart.
     */
    public static final String VIZODEX_MESSAGE_COMMAND = "Message";
    public static final String ADD_PEER_COMMAND =
    "Add Peer...";
    public static final String TELL_PEER_COMMAND =
    "Tell a Friend...";
    public static final String EDIT_COMMAND = "Edit...";
    public static final String INFO_COMMAND = "Info";
    public static final String ADD_COMMAND = "Add";
    public static final String REVOKE_COMMAND = "Revoke";
    public static final String EVENT_VIEW_COMMAND = "View";
    public static final String EVENT_REMOVE_COMMAND = "Remove";
    public static final String PEER_PROPERTIES_COMMAND = "Peer Properties";
    public static final String GROUP_PROPERTIES_COMMAND = "Group Properties";
    public static final String USER_PROPERTIES_COMMAND = "User Properties";
    public static final String SEARCH_COMMAND = "Search...";
    public static final String DELETE_PEER_COMMAND = "Delete Peer";
    public static final String DELETE_GROUP_COMMAND = "Delete Group";
    public static final String ADD_GROUP_COMMAND = "Add Group...";

    private PopupMenu _buildMenu(String menu) {
	// Two-slot image and label arrays for the connect toggle item. Slot 0 is the Connect face and
	// slot 1 the Disconnect face; both slots stay null for every other menu.
	DynamicBitmap b[] = new DynamicBitmap[2];
	String s[] = new String[2];

	b[0] = b[1] = null;
	s[0] = s[1] = null;
	PopupMenu m = new PopupMenu(menu);
        if (menu.equals(DING_MENU)) {
	    new PopupMenuItem(m, null, ADD_PEER_COMMAND);
	    new PopupMenuItem(m, null, SEARCH_COMMAND);
	    new PopupMenuSeparator(m);
	    new PopupMenuItem(m, null, SETTINGS_COMMAND);
	    new PopupMenuItem(m, null, ABOUT_COMMAND);
	    new PopupMenuItem(m, null, USERS_GUIDE_COMMAND);
	    new PopupMenuItem(m, null, TELL_PEER_COMMAND);
	    new PopupMenuSeparator(m);
	    new PopupMenuItem(m, null, CHANGE_USER_COMMAND);
	    new PopupMenuSeparator(m);
            new PopupMenuItem(m, null, QUIT_COMMAND);
        } else if (menu.equals(VIEW_MENU)) {
	    new PopupMenuItem(m, 
				   (DynamicBitmap.bitmapNamed(DingPrefs.groupImage())),
				   VIEW_VIZODEX_COMMAND);
	    new PopupMenuItem(m,
				   (DynamicBitmap.bitmapNamed(DingPrefs.watcherGroupImage())),
				   VIEW_WATCHERS_COMMAND);
        } else if (menu.equals(USER_MENU)) {
	    s[0] = CONNECT_COMMAND;
	    s[1] = DISCONNECT_COMMAND;
	    b[0] = DynamicBitmap.bitmapNamed("connect.gif");
	    b[1] = DynamicBitmap.bitmapNamed("disconnect.gif");
	    DynamicPopupMenuItem connectitem = new DynamicPopupMenuItem(m, 2, new Array(b), new Array(s));
	    // The state comes from the online flag only when the menu is first built: online gives 1
	    // (Disconnect), offline gives 0 (Connect). Later getMenu calls return the cached menu
	    // without reading the flag again. The cast requires the running application to be a Main.
	    if (((Main)Application.application()).isOnline()) {
		connectitem.setState(1);
	    } else {
		connectitem.setState(0);
	    }
	    new PopupMenuSeparator(m);
            // The label appends an ellipsis to INFO_COMMAND, giving "Info...", and passes
            // USER_PROPERTIES_COMMAND as a separate string.
            new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.userImage()),INFO_COMMAND+"...",USER_PROPERTIES_COMMAND);
	    new PopupMenuSeparator(m);
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed("settings.gif"), SETTINGS_COMMAND);
        } else if (menu.equals(PEER_MENU)) {
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.imImage()) , PEER_MESSAGE_COMMAND,"IM");
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.chatImage()), PEER_CHAT_COMMAND,"CHAT");
	    new PopupMenuItem(m,DynamicBitmap.bitmapNamed(DingPrefs.fileImage()), PEER_FILE_COMMAND,"FILEXFER");
	    new PopupMenuSeparator(m);
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.userImage()), INFO_COMMAND+"...",PEER_PROPERTIES_COMMAND);
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed("history.gif"), HISTORY_MENU,PEER_HISTORY_MENU);
        } else if (menu.equals(VIZODEX_MENU)) {
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.userImage()), ADD_PEER_COMMAND);
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.userImage()), SEARCH_COMMAND);
        } else if (menu.equals(WATCHER_MENU)) {
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.infoImage()), INFO_COMMAND);
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.userImage()), ADD_COMMAND);
	    new PopupMenuItem(m, DynamicBitmap.bitmapNamed(DingPrefs.userErrorImage()), REVOKE_COMMAND);
        } else if (menu.equals(EVENT_MENU)) {
	    new PopupMenuItem(m, null, EVENT_VIEW_COMMAND);
	    new PopupMenuItem(m, null, EVENT_REMOVE_COMMAND);
	} else {
	    // An unknown name yields null and caches nothing, so every later getMenu call for it
	    // rebuilds and returns null again.
	    return null;
	}

	// Caching here makes later getMenu calls return this same instance instead of a fresh one.
	putMenu(menu, m);

	return m;
    }

    public PopupMenu getMenu(String name) {
	PopupMenu m = (PopupMenu) get(name);
	// A miss builds and caches the menu; a name with no layout gives null.
	return (m == null ? _buildMenu(name) : m);
    }


    public PopupMenu putMenu(String name, PopupMenu menu) {
	// Replaces any earlier value stored under the name and casts whatever put returns to
	// PopupMenu.
	return (PopupMenu) put(name, menu);
    }

    /**
     * Returns the same instance on every call once the first call has created it.
     */
    public static DingMenuSet defaultDingMenuSet() {
        if (_defaultInstance == null) {
            _defaultInstance = new DingMenuSet();
        }
        return _defaultInstance;
    }


    /** Utility routine to set the on/off state of a toggle item. */
    public void setState(String name, int state) {
        // States share the map with the cached menus and use the same kind of string keys.
        put(name, new Integer(state));
    }
  
    public int getState(String name) {
        Integer i = (Integer) get(name);
        if (i != null) {
            return i.intValue();
        }
        // -1 means no state has been set for this name.
        return -1;
    }
}
