/*
 * Holds the client's user preferences as string values stored under dotted-style path keys in the
 * inherited Config store, and shares one process-wide instance through static typed getters and
 * setters. Every static accessor calls getDingPrefs(), which creates the singleton on first use.
 * It then calls instance methods that convert between strings and booleans, ints or enumerations,
 * and that turn bad-path errors into debug messages. setDefaults writes a value for every
 * preference and also creates the watcher set, so inform, wiseInform, addWatcher and removeWatcher
 * depend on it having run. reset calls Config's reset, rewrites one directory entry when the
 * stored version begins with "v10b", and then notifies all watchers.
 */
package welrovik.ding.client;

import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.WhoDPService;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import java.io.File;
import java.util.Enumeration;

import jgl.HashSet;
import jgl.IdenticalTo;

import netscape.application.Color;

/**
 * Manages user preferences, a subclass of Config.
 */
public class DingPrefs extends Config implements WatchableI
{
  //=========================================================================
  //                                DATA
  //=========================================================================

  /*
   * A couple of useful constants.
   */
  public static final String YES = "yes";
  /**
   * Booleans are always written as YES or NO. getBooleanValue reads only YES or TRUE as true, so
   * FALSE, any other text, or a missing value all read as false.
   */
  public static final String NO = "no";
  public static final String TRUE = "true";
  public static final String FALSE = "false";
  /**
   * Font specs are colon-separated strings of name, style and size. setDefaults uses NORMAL_FONT
   * for online, busy and offline text, ITALIC_FONT for doing text and BIG_FONT for group text.
   */
  public static final String NORMAL_FONT = "timesroman:bold:12";
  public static final String ITALIC_FONT = "timesroman:italic:12";
  public static final String BIG_FONT = "timesroman:bold:14";
  // Separator between the sound scheme and the sound file name.
  public static final String URL_SEPARATOR = "/";
  /*
   * Logger services set up by default.
   */
  public static final String[] DEFAULT_LOGGER_SERVICES = {
    "filer", "dingclient", "whodpMisc", "whodpmessages", "default"
  };
  // The initial list of directories.
  public static final String[] DEFAULT_DIRECTORY_SERVICES = {
    "Welrovik", "Four11"
  };
  /*
   * This object's singleton.
   */
  private static DingPrefs _instance;
  /*
   * Objects watching these preferences.
   */
  private HashSet _watchers;


  //-------------------------------------------------------------------------
  // Paths for configuration data.
  //-------------------------------------------------------------------------

  /*
   * Paths for basic user preferences.
   */
  public static final String MAIN_ACCESSODEX_PATH = "accessodex.main";
  /**
   * Both accessodex flags default to true in setDefaults and are read through getBoolean.
   */
  public static final String APPROVE_BY_DEFAULT_PATH =
    "accessodex.approveByDefault";
  public static final String NOTIFY_OF_NEW_PATH =
    "accessodex.notifyOfNew";
  /**
   * The vizodex file, like the accessodex file, defaults to a URL built from a file name in the
   * user profile directory.
   */
  public static final String MAIN_VIZODEX_PATH = "vizodex.main";
  /**
   * The port defaults to WhoDPService.DEFAULT_WHODP_PORT and is read through getInt, so a stored
   * value that is not a number ends the program.
   */
  public static final String PORT_PATH = "dingclient.port";
  /**
   * reset reads this value to decide whether to migrate the first directory entry. Only values
   * starting with "v10b" trigger the migration.
   */
  public static final String VERSION_PATH = "dingclient.version";

  /*
   * Visibility.
   */
  public static final String SHOW_OFFLINE_PATH = "vizodex.showOffline";

  /*
   * Doing style. Default is single.
   */
  public static final String DOING_STYLE_PATH = "vizodex.doingStyle";
  /**
   * setDefaults writes DOING_STYLE_SINGLE. setDoingStyle stores any string it is given without
   * checking it against these constants.
   */
  public static final String DOING_STYLE_HIDE = "vdhide";
  public static final String DOING_STYLE_SINGLE = "one";
  public static final String DOING_STYLE_MULTI = "multi";
  public static final String DOING_STYLE_MARQUEE = "marquee";
  public static final String DOING_STYLE_FLASH = "flash";

  // Vizodex sort order. Default is original ordering.
  public static final String SORT_ORDER_PATH = "vizodex.sortOrder";
  /**
   * setDefaults writes SORT_ORDER_ORIGINAL. Like the doing style, the stored value is a free
   * string that callers compare against these constants.
   */
  public static final String SORT_ORDER_ORIGINAL = "original";
  public static final String SORT_ORDER_ACTIVITY = "activity";
  public static final String SORT_ORDER_AVAILABILITY = "availability";
  public static final String SORT_ORDER_ALPHABETICAL = "alpha";

  /*
   * Keep or not, by type.
   */
  public static final String INBOX_IM_PATH = "inbox.keepIMs";
  /**
   * In the defaults only IMs are kept, in both boxes. Chat requests and files default to false.
   */
  public static final String INBOX_CHAT_REQUEST_PATH = "inbox.keepChatRequests";
  public static final String INBOX_FILE_PATH = "inbox.keepFiles";
  public static final String OUTBOX_IM_PATH = "outbox.keepIMs";
  public static final String OUTBOX_CHAT_REQUEST_PATH = "outbox.keepChatRequests";
  public static final String OUTBOX_FILE_PATH = "outbox.keepFiles";

  /*
   * Event handling.
   */
  public static final String IDLE_SENSING_PATH = "events.idleSensing";
  /**
   * Idle sensing defaults to true and auto-pop to false.
   */
  public static final String AUTO_POP_PATH = "events.autoPop";

  // Control how many events pop up.
  public static final String NOTIFY_PATH = "events.notify";
  /**
   * setDefaults writes NOTIFY_NONE. setNotifyEvents does not restrict the value to these three
   * strings.
   */
  public static final String NOTIFY_NONE = "none";
  public static final String NOTIFY_SELECTED = "selected";
  public static final String NOTIFY_ALL = "all";

  // Are we being watched, and by whom?.
  public static final String QUALIFY_PATH = "events.qualifyWatchers";
  /**
   * The defaults are 20 for the busy timeout and 7200 for the offline timeout. Both are stored as
   * decimal text and parsed back by getInt.
   */
  public static final String BUSYTIMEOUT_PATH = "events.busyTimeout";
  public static final String OFFLINETIMEOUT_PATH = "events.offlineTimeout";

  /*
   * Images.
   */
  public static final String IMAGE_PATH = "images";
  /**
   * Each image path holds a bare file name, such as "logo.gif" for the logo. IMAGE_PATH is the
   * common parent key of all of them.
   */
  public static final String IMAGE_LOGO_PATH = "images.logo";
  public static final String IMAGE_DING_MENU_PATH = "images.dingmenu";
  public static final String IMAGE_CONNECTED_PATH = "images.connected";
  public static final String IMAGE_DISCONNECTED_PATH = "images.disconnected";
  public static final String IMAGE_AVAILABLE_PATH = "images.available";
  public static final String IMAGE_BUSY_PATH = "images.busy";
  public static final String IMAGE_USER_PATH = "images.user";
  public static final String IMAGE_USER_OFF_PATH = "images.userOff";
  public static final String IMAGE_USER_BUSY_PATH = "images.userBusy";
  public static final String IMAGE_USER_ERROR_PATH = "images.userError";
  // Indicates an authentication failure, for example.
  public static final String IMAGE_USER_DENIED_PATH = "images.userDenied";
  public static final String IMAGE_USER_UNKNOWN_PATH = "images.userUnknown";
  public static final String IMAGE_USER_CONNECTING_PATH = "images.userConnecting";
  public static final String IMAGE_SWITCHBOARD_PATH = "images.switchboard";
  public static final String IMAGE_RETRY_PATH = "images.retry";
  public static final String IMAGE_USER_CONNECT_ERROR_PATH = "images.userConnectError";
  public static final String IMAGE_USER_FLASH_PATH = "images.userFlash";
  public static final String IMAGE_GROUP_PATH = "images.group";
  public static final String IMAGE_GROUP_FLASH_PATH = "images.groupFlash";
  public static final String IMAGE_IM_PATH = "images.im";
  public static final String IMAGE_FILE_PATH = "images.file";
  public static final String IMAGE_CHAT_PATH = "images.chat";
  public static final String IMAGE_APP_PATH = "images.app";
  public static final String IMAGE_WHITEBOARD_PATH = "images.whiteboard";
  public static final String IMAGE_UNAVAILABLE_PATH = "images.unavailable";
  public static final String IMAGE_ELSEWHERE_PATH = "images.elsewhere";
  public static final String IMAGE_WATCHER_PATH = "images.watcher";
  public static final String IMAGE_WATCHER_GROUP_PATH = "images.watcherGroup";
  public static final String IMAGE_WATCHER_OFF_PATH = "images.watcherOff";
  public static final String IMAGE_WATCHER_DENIED_PATH = "images.watcherDenied";
  public static final String IMAGE_INBOX_PATH = "images.inbox";
  public static final String IMAGE_OUTBOX_PATH = "images.outbox";
  public static final String IMAGE_TRASH_PATH = "images.trash";
  public static final String IMAGE_INFO_PATH = "images.info";
  public static final String IMAGE_PREFS_PATH = "images.prefs";
  public static final String IMAGE_HELP_PATH = "images.help";

  /*
   * Sounds.
   */
  public static final String SOUND_PATH = "sounds";
  /**
   * Sounds default to on. SOUND_SCHEME_PATH holds a scheme name, "default" in setDefaults, and the
   * per-event paths below it hold bare file names.
   */
  public static final String SOUND_ON_PATH = "sounds.soundsOn";
  public static final String SOUND_SCHEME_PATH = "sounds.scheme";
  public static final String SOUND_CONNECT_PATH = "sounds.connect";
  public static final String SOUND_DISCONNECT_PATH = "sounds.disconnect";
  public static final String SOUND_AVAILABLE_PATH = "sounds.available";
  public static final String SOUND_BUSY_PATH = "sounds.busy";
  public static final String SOUND_DING_PATH = "sounds.ding";
  public static final String SOUND_BUSY_DING_PATH = "sounds.busyDing";
  public static final String SOUND_ALERT_PATH = "sounds.alert";
  public static final String SOUND_CHAT_ALERT_PATH = "sounds.chatAlert";



  /*
   * Text attributes.
   */
  public static final String TEXT_PATH = "text";
  /**
   * Color paths hold the int from Color.rgb(), written as decimal text. Font paths hold font spec
   * strings like NORMAL_FONT.
   */
  public static final String TEXT_ONLINE_COLOR_PATH = "text.onlineColor";
  public static final String TEXT_ONLINE_FONT_PATH = "text.onlineFont";
  public static final String TEXT_BUSY_COLOR_PATH = "text.busyColor";
  public static final String TEXT_BUSY_FONT_PATH = "text.busyFont";
  public static final String TEXT_OFFLINE_COLOR_PATH = "text.offlineColor";
  public static final String TEXT_OFFLINE_FONT_PATH = "text.offlineFont";
  public static final String TEXT_DOING_COLOR_PATH = "text.doingColor";
  public static final String TEXT_DOING_FONT_PATH = "text.doingFont";
  public static final String TEXT_GROUP_COLOR_PATH = "text.groupColor";
  public static final String TEXT_GROUP_FONT_PATH = "text.groupFont";

  /*
   * Directories. Each directory entry can be enabled or disabled, which
   * gives users choices about which directories to try.
   */
  public static final String DIRECTORY_PATH = "directory";


  //=========================================================================
  //                               METHODS
  //=========================================================================


  //-------------------------------------------------------------------------
  // Initialization.
  //-------------------------------------------------------------------------

  /**
   * Initializes the internal configuration.
   */
  public DingPrefs(String filename)
  {
    // Passes a null version, so this is the same as the two-argument form with no version.
    this(null, filename);
  }

  /**
   * Initializes the configuration with the default configuration filename for
   * this application, in the user profile directory.
   */
  public DingPrefs()
  {
    // Builds the file path from the user profile directory, the platform separator and the name of
    // the object returned by Config.getConfig().
    this(null, Main.getUserProfileDirectory() + File.separator
      + Config.getConfig().getName());
  }

  /**
   * Initializes the internal configuration with the given version and
   * configuration filename.
   */
  public DingPrefs(String version, String filename)
  {
    // Hands a null first argument, the version and the file name to Config's constructor.
    super(null, version, filename);
  }

  /**
   * Resets user preferences as needed to keep pace with changes between
   * releases.
   * For versions starting with v10b, renames the first directory entry and
   * updates its logo and URL.
   */
  public void reset()
  {
    // Config's reset runs before the migration, so the version and directory name read below are
    // whatever Config's reset leaves in place.
    super.reset();
    // getStringValue returns null when the path cannot be read, and the null check then skips the
    // migration.
    String curVersionNumber = getStringValue(VERSION_PATH);
    if (curVersionNumber != null && curVersionNumber.startsWith("v10b")) {
      // Builds the key prefix of the first directory entry: "directory", Config.SEPARATOR, '1',
      // Config.SEPARATOR. setDefaults uses the same prefix.
      String activeDirSpec = DIRECTORY_PATH + Config.SEPARATOR + '1'
        + Config.SEPARATOR;
      // Only entry 1 is touched, and only while its name still begins with "Welrovik". A user who
      // renamed it keeps their entry.
      if (getStringValue(activeDirSpec + "name").startsWith("Welrovik")) {
        // Assume we don't need to know the exact previous data; just rename
        // to the new name.
        putStringValue(activeDirSpec + "name", "Ding! Peer Finder");
        // The logo and URL are rewritten along with the name, so the migrated entry matches the
        // first entry that setDefaults writes.
        putStringValue(activeDirSpec + "logoImage", "peerfind.gif");
        putStringValue(activeDirSpec + "url",
          "http://www.peerfinder.example/ding/PeerFind");
      }
    }

    // Inform all the watchers.
    inform();
  }

  /**
   * Sets the config data from the given filename and makes this the singleton
   * config object.
   */
  public static DingPrefs setDingPrefs(String filename)
  {
    // Loads a fresh instance from the given file and installs it through the other overload,
    // replacing any earlier singleton.
    return setDingPrefs(new DingPrefs(filename));
  }

  /**
   * Makes this config the singleton config object.
   */
  public static DingPrefs setDingPrefs(DingPrefs config)
  {
    // Stores the object in _instance and passes the same object to Config's setConfig, so both
    // singleton accessors are given this one instance.
    setConfig(_instance = config);
    return _instance;
  }


  /**
   * Returns the singleton config object, if there is a singleton.
   * Otherwise, returns the singleton config to be, with the default config
   * filename set from the object's name.
   */
  public static DingPrefs getDingPrefs()
  {
    // The first call with no installed instance builds one with the no-argument constructor. Later
    // calls return that object until setDingPrefs replaces it.
    if (_instance == null)
    {
      setConfig(_instance = new DingPrefs());
    }
    return _instance;
  }


  //-------------------------------------------------------------------------
  // Getting and setting preferences.
  //-------------------------------------------------------------------------

  /*
   * Basic user preferences.
   */
  public static String mainAccessodex()
  {
    // Each static accessor below forwards to the singleton. Calling any of them before
    // setDingPrefs therefore creates an instance backed by the default file name.
    return getString(MAIN_ACCESSODEX_PATH);
  }
  public static void setMainAccessodex(String accFile)
  {
    putString(MAIN_ACCESSODEX_PATH, accFile);
  }

  public static boolean approveByDefault()
  {
    // Reads "yes" or "true" as true. Any other value, or an unreadable path, reads as false.
    return getBoolean(APPROVE_BY_DEFAULT_PATH);
  }
  public static void setApproveByDefault(boolean approve)
  {
    // Stored as "yes" or "no" through putBooleanValue.
    putBoolean(APPROVE_BY_DEFAULT_PATH, approve);
  }

  public static boolean notifyOfNew()
  {
    return getBoolean(NOTIFY_OF_NEW_PATH);
  }
  public static void setNotifyOfNew(boolean notify)
  {
    putBoolean(NOTIFY_OF_NEW_PATH, notify);
  }

  public static String mainVizodex()
  {
    return getString(MAIN_VIZODEX_PATH);
  }
  public static void setMainVizodex(String vizFile)
  {
    putString(MAIN_VIZODEX_PATH, vizFile);
  }

  public static int servicePort()
  {
    // Parsed by getIntValue, which exits the process when the stored text is missing or not a
    // decimal integer.
    return getInt(PORT_PATH);
  }
  public static void setServicePort(int port)
  {
    // Stored as decimal text; for example, 20 becomes "20".
    putInt(PORT_PATH, port);
  }

  public static String version()
  {
    // May return null when the version path cannot be read, which reset also checks for.
    return getString(VERSION_PATH);
  }
  public static void setVersion(String version)
  {
    putString(VERSION_PATH, version);
  }

  /*
   * Visibility preferences.
   */
  public static boolean showOffline()
  {
    return getBoolean(SHOW_OFFLINE_PATH);
  }
  public static void setShowOffline(boolean show)
  {
    putBoolean(SHOW_OFFLINE_PATH, show);
  }

  public static String doingStyle()
  {
    // Returns the stored string as is, normally one of the DOING_STYLE_ constants. It is null if
    // the path cannot be read.
    return getString(DOING_STYLE_PATH);
  }
  public static void setDoingStyle(String style)
  {
    putString(DOING_STYLE_PATH, style);
  }

  public static String vizodexSortOrder()
  {
    // Returns the stored sort order string, normally one of the SORT_ORDER_ constants.
    return getString(SORT_ORDER_PATH);
  }
  public static void setVizodexSortOrder(String style)
  {
    putString(SORT_ORDER_PATH, style);
  }

  /*
   * Inbox and outbox preferences.
   */
  public static boolean inboxKeepIMs()
  {
    // The inbox and outbox keep flags below all go through getBoolean and putBoolean, one path per
    // message type and box.
    return getBoolean(INBOX_IM_PATH);
  }
  public static void setInboxKeepIMs(boolean keep)
  {
    putBoolean(INBOX_IM_PATH, keep);
  }

  public static boolean inboxKeepChatRequests()
  {
    return getBoolean(INBOX_CHAT_REQUEST_PATH);
  }
  public static void setInboxKeepChatRequests(boolean keep)
  {
    putBoolean(INBOX_CHAT_REQUEST_PATH, keep);
  }

  public static boolean inboxKeepFiles()
  {
    return getBoolean(INBOX_FILE_PATH);
  }
  public static void setInboxKeepFiles(boolean keep)
  {
    putBoolean(INBOX_FILE_PATH, keep);
  }

  public static boolean outboxKeepIMs()
  {
    return getBoolean(OUTBOX_IM_PATH);
  }
  public static void setOutboxKeepIMs(boolean keep)
  {
    putBoolean(OUTBOX_IM_PATH, keep);
  }

  public static boolean outboxKeepChatRequests()
  {
    return getBoolean(OUTBOX_CHAT_REQUEST_PATH);
  }
  public static void setOutboxKeepChatRequests(boolean keep)
  {
    putBoolean(OUTBOX_CHAT_REQUEST_PATH, keep);
  }

  public static boolean outboxKeepFiles()
  {
    return getBoolean(OUTBOX_FILE_PATH);
  }
  public static void setOutboxKeepFiles(boolean keep)
  {
    putBoolean(OUTBOX_FILE_PATH, keep);
  }

  /*
   * Event handling preferences.
   */
  public static boolean idleSensing()
  {
    // Defaults to true; stored and read as a yes/no string.
    return getBoolean(IDLE_SENSING_PATH);
  }
  public static void setIdleSensing(boolean sense)
  {
    putBoolean(IDLE_SENSING_PATH, sense);
  }

  public static boolean autoPop()
  {
    return getBoolean(AUTO_POP_PATH);
  }
  public static void setAutoPop(boolean autoPop)
  {
    putBoolean(AUTO_POP_PATH, autoPop);
  }

  public static String notifyEvents()
  {
    // Returns the notification level string, normally NOTIFY_NONE, NOTIFY_SELECTED or NOTIFY_ALL.
    return getString(NOTIFY_PATH);
  }
  public static void setNotifyEvents(String notify)
  {
    putString(NOTIFY_PATH, notify);
  }

  public static boolean qualifyWatchers()
  {
    // Defaults to false in setDefaults.
    return getBoolean(QUALIFY_PATH);
  }
  public static void setQualifyWatchers(boolean qualify)
  {
    putBoolean(QUALIFY_PATH, qualify);
  }

  public static int busyTimeout()
  {
    // With the defaults, the stored "20" is parsed to 20. A non-numeric value ends the process.
    return getInt(BUSYTIMEOUT_PATH);
  }
  public static void setBusyTimeout(int timeout)
  {
    putInt(BUSYTIMEOUT_PATH, timeout);
  }

  public static int offlineTimeout()
  {
    // With the defaults, the stored "7200" is parsed to 7200.
    return getInt(OFFLINETIMEOUT_PATH);
  }
  public static void setOfflineTimeout(int timeout)
  {
    putInt(OFFLINETIMEOUT_PATH, timeout);
  }

  /*
   * Image preferences.
   */

  public static String logoImage()
  {
    // The image getters return only the file name, for example "logo.gif". Unlike the sound
    // getters, they add no prefix.
    return getString(IMAGE_LOGO_PATH);
  }
  public static void setLogoImage(String image)
  {
    putString(IMAGE_LOGO_PATH, image);
  }

  public static String dingMenuImage()
  {
    return getString(IMAGE_DING_MENU_PATH);
  }
  public static void setDingMenuImage(String image)
  {
    putString(IMAGE_DING_MENU_PATH, image);
  }

  public static String connectedImage()
  {
    return getString(IMAGE_CONNECTED_PATH);
  }
  public static void setConnectedImage(String image)
  {
    putString(IMAGE_CONNECTED_PATH, image);
  }

  public static String disconnectedImage()
  {
    return getString(IMAGE_DISCONNECTED_PATH);
  }
  public static void setDisconnectedImage(String image)
  {
    putString(IMAGE_DISCONNECTED_PATH, image);
  }

  public static String availableImage()
  {
    return getString(IMAGE_AVAILABLE_PATH);
  }
  public static void setAvailableImage(String image)
  {
    putString(IMAGE_AVAILABLE_PATH, image);
  }

  public static String busyImage()
  {
    return getString(IMAGE_BUSY_PATH);
  }
  public static void setBusyImage(String image)
  {
    putString(IMAGE_BUSY_PATH, image);
  }

  public static String userImage()
  {
    return getString(IMAGE_USER_PATH);
  }
  public static void setUserImage(String image)
  {
    putString(IMAGE_USER_PATH, image);
  }

  public static String userOffImage()
  {
    return getString(IMAGE_USER_OFF_PATH);
  }
  public static void setUserOffImage(String image)
  {
    putString(IMAGE_USER_OFF_PATH, image);
  }

  public static String userBusyImage()
  {
    return getString(IMAGE_USER_BUSY_PATH);
  }
  public static void setUserBusyImage(String image)
  {
    putString(IMAGE_USER_BUSY_PATH, image);
  }

  public static String userErrorImage()
  {
    return getString(IMAGE_USER_ERROR_PATH);
  }
  public static void setUserErrorImage(String image)
  {
    putString(IMAGE_USER_ERROR_PATH, image);
  }

  public static String userDeniedImage()
  {
    return getString(IMAGE_USER_DENIED_PATH);
  }
  public static void setUserDeniedImage(String image)
  {
    putString(IMAGE_USER_DENIED_PATH, image);
  }

  /**
   * Defaults to "unknown.gif".
   */
  public static String userUnknownImage()
  {
    return getString(IMAGE_USER_UNKNOWN_PATH);
  }

  public static void setUserUnknownImage(String image)
  {
    putString(IMAGE_USER_UNKNOWN_PATH, image);
  }

  public static String userConnectingImage()
  {
    return getString(IMAGE_USER_CONNECTING_PATH);
  }

  public static void setUserConnectingImage(String image)
  {
    putString(IMAGE_USER_CONNECTING_PATH, image);
  }

  /**
   * setDefaults writes the switchboard image last among the images, as "switchboard.gif".
   */
  public static String switchboardImage()
  {
    return getString(IMAGE_SWITCHBOARD_PATH);
  }

  public static void setSwitchboardImage(String image)
  {
    putString(IMAGE_SWITCHBOARD_PATH, image);
  }

  /**
   * Defaults to "retry.gif".
   */
  public static String retryImage()
  {
    return getString(IMAGE_RETRY_PATH);
  }

  public static void setRetryImage(String image)
  {
    putString(IMAGE_RETRY_PATH, image);
  }

  public static String userConnectErrorImage()
  {
    return getString(IMAGE_USER_CONNECT_ERROR_PATH);
  }
  public static void setUserConnectErrorImage(String image)
  {
    putString(IMAGE_USER_CONNECT_ERROR_PATH, image);
  }

  public static String userFlashImage()
  {
    return getString(IMAGE_USER_FLASH_PATH);
  }
  public static void setUserFlashImage(String image)
  {
    putString(IMAGE_USER_FLASH_PATH, image);
  }

  public static String groupImage()
  {
    return getString(IMAGE_GROUP_PATH);
  }
  public static void setGroupImage(String image)
  {
    putString(IMAGE_GROUP_PATH, image);
  }

  public static String groupFlashImage()
  {
    return getString(IMAGE_GROUP_FLASH_PATH);
  }
  public static void setGroupFlashImage(String image)
  {
    putString(IMAGE_GROUP_FLASH_PATH, image);
  }

  /**
   * The IM, file, chat, app and whiteboard images default to "im.gif", "file.gif", "chat.gif",
   * "app.gif" and "whiteboard.gif".
   */
  public static String imImage()
  {
    return getString(IMAGE_IM_PATH);
  }
  public static void setIMImage(String image)
  {
    putString(IMAGE_IM_PATH, image);
  }

  public static String fileImage()
  {
    return getString(IMAGE_FILE_PATH);
  }
  public static void setFileImage(String image)
  {
    putString(IMAGE_FILE_PATH, image);
  }

  public static String chatImage()
  {
    return getString(IMAGE_CHAT_PATH);
  }
  public static void setChatImage(String image)
  {
    putString(IMAGE_CHAT_PATH, image);
  }

  public static String appImage()
  {
    return getString(IMAGE_APP_PATH);
  }
  public static void setAppImage(String image)
  {
    putString(IMAGE_APP_PATH, image);
  }

  public static String whiteboardImage()
  {
    return getString(IMAGE_WHITEBOARD_PATH);
  }
  public static void setWhiteboardImage(String image)
  {
    putString(IMAGE_WHITEBOARD_PATH, image);
  }

  public static String unavailableImage()
  {
    return getString(IMAGE_UNAVAILABLE_PATH);
  }
  public static void setUnavailableImage(String image)
  {
    putString(IMAGE_UNAVAILABLE_PATH, image);
  }

  public static String elsewhereImage()
  {
    return getString(IMAGE_ELSEWHERE_PATH);
  }
  public static void setElsewhereImage(String image)
  {
    putString(IMAGE_ELSEWHERE_PATH, image);
  }

  /**
   * The four watcher images default to "watcher.gif", "watcher-group.gif", "watcher-off.gif" and
   * "watcher-denied.gif".
   */
  public static String watcherImage()
  {
    return getString(IMAGE_WATCHER_PATH);
  }
  public static void setWatcherImage(String image)
  {
    putString(IMAGE_WATCHER_PATH, image);
  }

  public static String watcherGroupImage()
  {
    return getString(IMAGE_WATCHER_GROUP_PATH);
  }
  public static void setWatcherGroupImage(String image)
  {
    putString(IMAGE_WATCHER_GROUP_PATH, image);
  }

  public static String watcherOffImage()
  {
    return getString(IMAGE_WATCHER_OFF_PATH);
  }
  public static void setWatcherOffImage(String image)
  {
    putString(IMAGE_WATCHER_OFF_PATH, image);
  }

  public static String watcherDeniedImage()
  {
    return getString(IMAGE_WATCHER_DENIED_PATH);
  }
  public static void setWatcherDeniedImage(String image)
  {
    putString(IMAGE_WATCHER_DENIED_PATH, image);
  }

  public static String inboxImage()
  {
    return getString(IMAGE_INBOX_PATH);
  }
  public static void setInboxImage(String image)
  {
    putString(IMAGE_INBOX_PATH, image);
  }

  public static String outboxImage()
  {
    return getString(IMAGE_OUTBOX_PATH);
  }
  public static void setOutboxImage(String image)
  {
    putString(IMAGE_OUTBOX_PATH, image);
  }

  public static String trashImage()
  {
    return getString(IMAGE_TRASH_PATH);
  }
  public static void setTrashImage(String image)
  {
    putString(IMAGE_TRASH_PATH, image);
  }

  public static String infoImage()
  {
    return getString(IMAGE_INFO_PATH);
  }
  public static void setInfoImage(String image)
  {
    putString(IMAGE_INFO_PATH, image);
  }

  public static String prefsImage()
  {
    return getString(IMAGE_PREFS_PATH);
  }
  public static void setPrefsImage(String image)
  {
    putString(IMAGE_PREFS_PATH, image);
  }

  public static String helpImage()
  {
    return getString(IMAGE_HELP_PATH);
  }
  public static void setHelpImage(String image)
  {
    putString(IMAGE_HELP_PATH, image);
  }


  /*
   * Sound preferences.
   */
  public static boolean soundsOn()
  {
    // The master sound switch is separate from the per-event file names; this getter reads only
    // the yes/no flag.
    return getBoolean(SOUND_ON_PATH);
  }
  public static void setSoundsOn(boolean on)
  {
    putBoolean(SOUND_ON_PATH, on);
  }

  /**
   * Returns the scheme name alone. The event sound getters below put this same value in front of
   * their file names.
   */
  public static final String soundScheme()
  {
    return getString(SOUND_SCHEME_PATH);
  }
  public static void setSoundScheme(String scheme)
  {
    putString(SOUND_SCHEME_PATH, scheme);
  }

  public static String connectSound()
  {
    // Joins scheme, URL_SEPARATOR and file name. With the defaults this gives "default" + "/" +
    // "connect.au" = "default/connect.au".
    return getString(SOUND_SCHEME_PATH) + URL_SEPARATOR
      + getString(SOUND_CONNECT_PATH);
  }
  public static void setConnectSound(String sound)
  {
    // Stores only the file name. Passing "default/connect.au" here would make connectSound return
    // "default/default/connect.au".
    putString(SOUND_CONNECT_PATH, sound);
  }

  public static String disconnectSound()
  {
    return getString(SOUND_SCHEME_PATH) + URL_SEPARATOR
      + getString(SOUND_DISCONNECT_PATH);
  }
  public static void setDisconnectSound(String sound)
  {
    putString(SOUND_DISCONNECT_PATH, sound);
  }

  public static String availableSound()
  {
    return getString(SOUND_SCHEME_PATH) + URL_SEPARATOR
      + getString(SOUND_AVAILABLE_PATH);
  }
  public static void setAvailableSound(String sound)
  {
    putString(SOUND_AVAILABLE_PATH, sound);
  }

  public static String busySound()
  {
    return getString(SOUND_SCHEME_PATH) + URL_SEPARATOR
      + getString(SOUND_BUSY_PATH);
  }
  public static void setBusySound(String sound)
  {
    putString(SOUND_BUSY_PATH, sound);
  }

  public static String dingSound()
  {
    // With the defaults this returns "default/ding.au". Changing the scheme changes the prefix of
    // every event sound at once.
    return getString(SOUND_SCHEME_PATH) + URL_SEPARATOR
      + getString(SOUND_DING_PATH);
  }
  public static void setDingSound(String sound)
  {
    putString(SOUND_DING_PATH, sound);
  }

  public static String busyDingSound()
  {
    // Uses the same join as the other event sounds; with the defaults the result is
    // "default/busyDing.au".
    return getString(SOUND_SCHEME_PATH) + URL_SEPARATOR
      + getString(SOUND_BUSY_DING_PATH);
  }

  public static void setBusyDingSound(String sound)
  {
    putString(SOUND_BUSY_DING_PATH, sound);
  }

  public static String alertSound()
  {
    // With the defaults this returns "default/alert.au".
    return getString(SOUND_SCHEME_PATH) + URL_SEPARATOR
      + getString(SOUND_ALERT_PATH);
  }
  public static void setAlertSound(String sound)
  {
    putString(SOUND_ALERT_PATH, sound);
  }

  public static String chatAlertSound()
  {
    return getString(SOUND_SCHEME_PATH) + URL_SEPARATOR
      + getString(SOUND_CHAT_ALERT_PATH);
  }
  public static void setChatAlertSound(String sound)
  {
    putString(SOUND_CHAT_ALERT_PATH, sound);
  }


  /*
   * Text preferences.
   */
  public static int onlineColor()
  {
    // Returns the int written from Color.rgb(), parsed back from decimal text by getInt.
    return getInt(TEXT_ONLINE_COLOR_PATH);
  }
  public static void setOnlineColor(int color)
  {
    putInt(TEXT_ONLINE_COLOR_PATH, color);
  }

  public static String onlineFont()
  {
    // Returns the font spec string, NORMAL_FONT by default.
    return getString(TEXT_ONLINE_FONT_PATH);
  }
  public static void setOnlineFont(String font)
  {
    putString(TEXT_ONLINE_FONT_PATH, font);
  }

  public static int busyColor()
  {
    return getInt(TEXT_BUSY_COLOR_PATH);
  }
  public static void setBusyColor(int color)
  {
    putInt(TEXT_BUSY_COLOR_PATH, color);
  }

  public static String busyFont()
  {
    return getString(TEXT_BUSY_FONT_PATH);
  }
  public static void setBusyFont(String font)
  {
    putString(TEXT_BUSY_FONT_PATH, font);
  }

  public static int offlineColor()
  {
    return getInt(TEXT_OFFLINE_COLOR_PATH);
  }
  public static void setOfflineColor(int color)
  {
    putInt(TEXT_OFFLINE_COLOR_PATH, color);
  }

  public static String offlineFont()
  {
    return getString(TEXT_OFFLINE_FONT_PATH);
  }
  public static void setOfflineFont(String font)
  {
    putString(TEXT_OFFLINE_FONT_PATH, font);
  }

  public static int doingColor()
  {
    // Defaults to Color.black.rgb(). The matching doing font defaults to ITALIC_FONT.
    return getInt(TEXT_DOING_COLOR_PATH);
  }
  public static void setDoingColor(int color)
  {
    putInt(TEXT_DOING_COLOR_PATH, color);
  }

  public static String doingFont()
  {
    return getString(TEXT_DOING_FONT_PATH);
  }
  public static void setDoingFont(String font)
  {
    putString(TEXT_DOING_FONT_PATH, font);
  }

  public static int groupColor()
  {
    // Defaults to Color.black.rgb(). The matching group font defaults to BIG_FONT.
    return getInt(TEXT_GROUP_COLOR_PATH);
  }
  public static void setGroupColor(int color)
  {
    putInt(TEXT_GROUP_COLOR_PATH, color);
  }

  public static String groupFont()
  {
    return getString(TEXT_GROUP_FONT_PATH);
  }
  public static void setGroupFont(String font)
  {
    putString(TEXT_GROUP_FONT_PATH, font);
  }


  /*
   * Directory list.
   * Query the list to see how many directories there are.
   */
  public static Enumeration directoryList()
  {
    // Lists the children of DIRECTORY_PATH through getEnumeration. The result is null when the
    // path cannot be listed.
    return getEnumeration(DIRECTORY_PATH);
  }

  /*
   * Indicates whether a particular directory is enabled.
   */
  public static boolean getDirectoryEnabled(String name)
  {
    // Joins the key with a literal "." rather than Config.SEPARATOR. For entry "1" the key is
    // "directory.1.enabled", and the default entries store YES there, which reads as true.
    return getBoolean(DIRECTORY_PATH + "." + name + ".enabled");
  }


  //-------------------------------------------------------------------------
  // Basic drilling.
  //-------------------------------------------------------------------------

  /*
   * We have to do some scutwork to make our getters and setters work.
   * These wrap Config's access methods with error messages for the
   * application.
   */

  /**
   * Sets default configuration data.
   */
  public void setDefaults()
  {
    // The set is created only when absent, so running setDefaults again keeps the registered
    // watchers. IdenticalTo makes membership go by object identity.
    if (_watchers == null) {
      _watchers = new HashSet(new IdenticalTo(), false, 53, 0.8f);
    }
    // Config's own defaults are written first. The application values below are written
    // afterwards, so they take effect on any path both write.
    super.setDefaults();

    // The rest are application-specific.

    putStringValue(MAIN_ACCESSODEX_PATH,
      PlatformUtils.getFileNameAsURL(Main.getUserProfileDirectory() + File.separator + "user.acc"));
    putBooleanValue(APPROVE_BY_DEFAULT_PATH, true);
    putBooleanValue(NOTIFY_OF_NEW_PATH, true);

    // The port is written with putIntValue, so it is stored as decimal text and must stay numeric
    // for servicePort.
    putIntValue(PORT_PATH, WhoDPService.DEFAULT_WHODP_PORT);

    putStringValue(MAIN_VIZODEX_PATH,
      PlatformUtils.getFileNameAsURL(Main.getUserProfileDirectory() + File.separator + "user.viz"));
    putBooleanValue(SHOW_OFFLINE_PATH, true);
    putStringValue(DOING_STYLE_PATH, DOING_STYLE_SINGLE);
    putStringValue(SORT_ORDER_PATH, SORT_ORDER_ORIGINAL);

    // Only IMs are kept in the inbox and outbox by default; chat requests and files are not.
    putBooleanValue(INBOX_IM_PATH, true);
    putBooleanValue(INBOX_CHAT_REQUEST_PATH, false);
    putBooleanValue(INBOX_FILE_PATH, false);
    putBooleanValue(OUTBOX_IM_PATH, true);
    putBooleanValue(OUTBOX_CHAT_REQUEST_PATH, false);
    putBooleanValue(OUTBOX_FILE_PATH, false);

    putBooleanValue(IDLE_SENSING_PATH, true);
    putBooleanValue(AUTO_POP_PATH, false);
    putStringValue(NOTIFY_PATH, NOTIFY_NONE);

    putBooleanValue(QUALIFY_PATH, false);
    putIntValue(BUSYTIMEOUT_PATH, 20);
    // Timeouts are written as decimal strings, for example 7200 becomes "7200".
    putIntValue(OFFLINETIMEOUT_PATH, 7200);

    // Image defaults are bare GIF file names. Nothing here adds a directory.
    putStringValue(IMAGE_LOGO_PATH, "logo.gif");
    putStringValue(IMAGE_DING_MENU_PATH, "dingboxmenu.gif");
    putStringValue(IMAGE_CONNECTED_PATH, "connect-on.gif");
    putStringValue(IMAGE_DISCONNECTED_PATH, "connect-off.gif");
    putStringValue(IMAGE_AVAILABLE_PATH, "avail-on.gif");
    putStringValue(IMAGE_BUSY_PATH, "avail-off.gif");
    putStringValue(IMAGE_USER_PATH, "user.gif");
    putStringValue(IMAGE_USER_OFF_PATH, "user-off.gif");
    putStringValue(IMAGE_USER_BUSY_PATH, "user-barricaded.gif");
    putStringValue(IMAGE_USER_ERROR_PATH, "user-off-error.gif");
    putStringValue(IMAGE_USER_DENIED_PATH, "user-denied.gif");
    putStringValue(IMAGE_USER_UNKNOWN_PATH, "unknown.gif");
    putStringValue(IMAGE_USER_CONNECTING_PATH, "connecting.gif");
    putStringValue(IMAGE_RETRY_PATH, "retry.gif");
    putStringValue(IMAGE_USER_CONNECT_ERROR_PATH, "connecting-error.gif");
    putStringValue(IMAGE_USER_FLASH_PATH, "user-flash.gif");
    putStringValue(IMAGE_GROUP_PATH, "group.gif");
    putStringValue(IMAGE_GROUP_FLASH_PATH, "group-flash.gif");
    putStringValue(IMAGE_IM_PATH, "im.gif");
    putStringValue(IMAGE_FILE_PATH, "file.gif");
    putStringValue(IMAGE_CHAT_PATH, "chat.gif");
    putStringValue(IMAGE_APP_PATH, "app.gif");
    putStringValue(IMAGE_WHITEBOARD_PATH, "whiteboard.gif");
    putStringValue(IMAGE_UNAVAILABLE_PATH, "unavailable.gif");
    putStringValue(IMAGE_ELSEWHERE_PATH, "elsewhere.gif");
    putStringValue(IMAGE_WATCHER_PATH, "watcher.gif");
    putStringValue(IMAGE_WATCHER_GROUP_PATH, "watcher-group.gif");
    putStringValue(IMAGE_WATCHER_OFF_PATH, "watcher-off.gif");
    putStringValue(IMAGE_WATCHER_DENIED_PATH, "watcher-denied.gif");
    putStringValue(IMAGE_INBOX_PATH, "inbox.gif");
    putStringValue(IMAGE_OUTBOX_PATH, "outbox.gif");
    putStringValue(IMAGE_TRASH_PATH, "trash.gif");
    putStringValue(IMAGE_INFO_PATH, "info.gif");
    putStringValue(IMAGE_PREFS_PATH, "prefs.gif");
    putStringValue(IMAGE_HELP_PATH, "help.gif");
    putStringValue(IMAGE_SWITCHBOARD_PATH, "switchboard.gif");

    putBooleanValue(SOUND_ON_PATH, true);
    // The scheme "default" becomes the prefix of every event sound the getters return.
    putStringValue(SOUND_SCHEME_PATH, "default");
    putStringValue(SOUND_CONNECT_PATH, "connect.au");
    putStringValue(SOUND_DISCONNECT_PATH, "disconnect.au");
    putStringValue(SOUND_AVAILABLE_PATH, "available.au");
    putStringValue(SOUND_BUSY_PATH, "busy.au");
    putStringValue(SOUND_DING_PATH, "ding.au");
    putStringValue(SOUND_BUSY_DING_PATH, "busyDing.au");
    putStringValue(SOUND_ALERT_PATH, "alert.au");
    putStringValue(SOUND_CHAT_ALERT_PATH, "chatAlert.au");

    // Each color is stored as the int returned by rgb() on a netscape.application.Color constant.
    putIntValue(TEXT_ONLINE_COLOR_PATH, Color.blue.rgb());
    putStringValue(TEXT_ONLINE_FONT_PATH, NORMAL_FONT);
    putIntValue(TEXT_BUSY_COLOR_PATH, Color.black.rgb());
    putStringValue(TEXT_BUSY_FONT_PATH, NORMAL_FONT);
    putIntValue(TEXT_OFFLINE_COLOR_PATH, Color.white.rgb());
    putStringValue(TEXT_OFFLINE_FONT_PATH, NORMAL_FONT);
    putIntValue(TEXT_DOING_COLOR_PATH, Color.black.rgb());
    putStringValue(TEXT_DOING_FONT_PATH, ITALIC_FONT);
    putIntValue(TEXT_GROUP_COLOR_PATH, Color.black.rgb());
    putStringValue(TEXT_GROUP_FONT_PATH, BIG_FONT);

    // Set up loggers and filers.
    String loggerRoot = "logger" + Config.SEPARATOR + "services"
      + Config.SEPARATOR;
    // Each of the five default logger services gets a "term" child set to "out". For "filer" the
    // key is "logger", "services", "filer" and "term" joined by Config.SEPARATOR.
    for (int i = 0; i < DEFAULT_LOGGER_SERVICES.length; i++) {
      putStringValue(loggerRoot + DEFAULT_LOGGER_SERVICES[i] + Config.SEPARATOR
        + "term", "out");
    }
    // The logger directory is fixed, while the filer base directory is "filerstore" under the user
    // profile directory. Filer verbosity is off.
    putStringValue("logger" + Config.SEPARATOR + "dir", "/logs/");
    putStringValue("filer" + Config.SEPARATOR + "basedir",
      Main.getUserProfileDirectory() + File.separator + "filerstore");
    putBooleanValue("filer" + Config.SEPARATOR + "verbose", false);

    // Set up initial directory system data.
    String dirPrefix = "directory" + Config.SEPARATOR + '1'
      + Config.SEPARATOR;
    // The first directory entry uses the same name, logo and URL that reset writes when it
    // migrates entry 1.
    putStringValue(dirPrefix + "name", "Ding! Peer Finder");
    putStringValue(dirPrefix + "host", "ldap.peerfinder.example");
    // The port is stored with putStringValue as "389". getInt would still parse it to 389 because
    // it is decimal text.
    putStringValue(dirPrefix + "port", "389");
    putStringValue(dirPrefix + "searchbase", "");
    putStringValue(dirPrefix + "enabled", YES);
    putStringValue(dirPrefix + "logoImage", "peerfind.gif");
    putStringValue(dirPrefix + "url", "http://www.peerfinder.example/ding/PeerFind");
    // The prefix variable is reused for entry 2, built the same way as entry 1.
    dirPrefix = "directory" + Config.SEPARATOR + '2'
      + Config.SEPARATOR;
    // Entry 2 is also enabled with YES, so getDirectoryEnabled reads it as true.
    putStringValue(dirPrefix + "name", "Four11 LDAP");
    putStringValue(dirPrefix + "host", "ldap.four11.com");
    putStringValue(dirPrefix + "port", "389");
    putStringValue(dirPrefix + "searchbase", "");
    putStringValue(dirPrefix + "enabled", YES);
    putStringValue(dirPrefix + "logoImage", "four11.gif");
    putStringValue(dirPrefix + "url", "http://www.four11.com");
  }

  /**
   * Returns the String value of the path as a single string value, or
   * null if it can't be obtained.
   */
  public String getStringValue(String path)
  {
    // On success, get's result replaces the initial "". On a bad path the method returns null
    // instead, so every typed getter has to cope with null.
    String value = "";
    try {
      value = get(path);
    }
    catch (ConfigBadPathException ex) {
      // It's probably not important for the user to see.
      Debug.println("Bad config path (not to worry): " + path);
      return null;
    }
    return value;
  }

  /**
   * Returns the String value of the path as a single string value.
   */
  public static String getString(String path)
  {
    // Goes through getDingPrefs(), so it reads from the singleton, creating it if needed.
    return getDingPrefs().getStringValue(path);
  }

  /**
   * Puts the String value in the path.
   */
  public void putStringValue(String path, String value)
  {
    try {
      // A bad path is only logged. The caller gets no signal that nothing was stored.
      put(path, value);
    }
    catch (ConfigBadPathException ex) {
      Debug.println("### Bad config path, can't write: " + path);
    }
  }

  /**
   * Puts the String value in the path.
   */
  public static void putString(String path, String value)
  {
    getDingPrefs().putStringValue(path, value);
  }

  /**
   * Returns the String value of the path as a boolean value: true for
   * "yes" or "true", false otherwise.
   */
  public boolean getBooleanValue(String path)
  {
    String value = getStringValue(path);
    // The constants are on the left of equals, so a null value from a bad path gives false instead
    // of throwing. The match is case-sensitive: "Yes" reads as false.
    if (YES.equals(value) || TRUE.equals(value))
      return true;
    else
      return false;
  }

  /**
   * Returns the String value of the path as a boolean value.
   */
  public static boolean getBoolean(String path)
  {
    return getDingPrefs().getBooleanValue(path);
  }

  /**
   * Puts the boolean value in the path.
   */
  public void putBooleanValue(String path, boolean value)
  {
    // Maps true to "yes" and false to "no". getBooleanValue reads both back correctly.
    putStringValue(path, value ? YES : NO);
  }

  /**
   * Puts the boolean value in the path.
   */
  public static void putBoolean(String path, boolean value)
  {
    getDingPrefs().putBooleanValue(path, value);
  }


  /**
   * Returns the String value of the path as an integer value. Exits the
   * program if the value is not a number.
   */
  public int getIntValue(String path)
  {
    int result = 0;
    String value = getStringValue(path);
    try {
      // new Integer(String) parses decimal text, so "7200" gives 7200. A null value also throws
      // NumberFormatException, so both missing and non-numeric values reach the exit below.
      result = (new Integer(value)).intValue();
    }
    catch (NumberFormatException ex) {
      Debug.println("### Bad config format: " + path);
      // Ends the whole process with status 1 after a debug line. No caller gets a chance to
      // recover.
      System.exit(1);
    }
    return result;
  }

  /**
   * Returns the String value of the path as an integer value.
   */
  public static int getInt(String path)
  {
    return getDingPrefs().getIntValue(path);
  }

  /**
   * Puts the integer value in the path.
   */
  public void putIntValue(String path, int value)
  {
    // Stores the decimal form; for example, -5 becomes "-5", which getIntValue parses back to -5.
    putStringValue(path, (new Integer(value)).toString());
  }

  /**
   * Puts the integer value in the path.
   */
  public static void putInt(String path, int value)
  {
    getDingPrefs().putIntValue(path, value);
  }


  /**
   * Returns the String value of the path, assumming that this is a list
   * and we can obtain an enumeration for that list. Returns null if there
   * is not a list under the path.
   */
  public Enumeration getEnumerationValue(String path)
  {
    Enumeration result = null;
    try {
      // Config's list provides the enumeration of entries under the path.
      result = list(path);
    }
    catch (ConfigBadPathException ex) {
      // On a bad path the result stays null, so callers such as directoryList get null rather than
      // an empty enumeration.
      Debug.println("### Bad config format: " + path);
    }
    return result;
  }

  /**
   * Returns the String value of the path as an enumeration value.
   */
  public static Enumeration getEnumeration(String path)
  {
    return getDingPrefs().getEnumerationValue(path);
  }

  /**
   * Utility to write the data to the file.
   */
  public static boolean write()
  {
    // Writes the singleton's data and returns whatever Config's writeData reports.
    return getDingPrefs().writeData();
  }


  //-------------------------------------------------------------------------
  // Watchers.
  //-------------------------------------------------------------------------

  /**
   * Notifies watchers that the data have changed.
   */
  public void inform()
  {
    // A null path passes no specific location to the watchers, which reset uses after changing
    // several values.
    inform(null);
  }

  /**
   * Notifies watchers that the data at the given path have changed.
   */
  public void inform(String path)
  {
    // Passes a null info object, so watchers get only the path.
    inform(path, null);
  }

  /**
   * Summons watchers with information about the change.
   */
  public void inform(String path, Object info)
  {
    // Iterates the set created in setDefaults, calling notice on each watcher with this object,
    // the path and the info.
    for (Enumeration e = _watchers.elements(); e.hasMoreElements(); ) {
      ((WatcherI)e.nextElement()).notice(this, path, info);
    }
  }

  /**
   * Summons watchers with information about the change, but only if wise
   * enough to want to be informed of it.
   */
  public void wiseInform(String path, Object info)
  {
    // Same loop as inform, but it calls wiseNotice. Each watcher's own wiseNotice decides whether
    // to act.
    for (Enumeration e = _watchers.elements(); e.hasMoreElements(); ) {
      ((WatcherI)e.nextElement()).wiseNotice(this, path, info);
    }
  }

  /**
   * Adds another object to the list of watchers for preference data
   * changes.
   */
  public void addWatcher(WatcherI watcher)
  {
    // The set compares by identity, so a different object that is equal by equals() counts as a
    // separate watcher.
    _watchers.add(watcher);
  }

  /**
   * Deletes the watcher from the watcher list. Uses identity.
   */
  public void removeWatcher(WatcherI watcher)
  {
    // Only the same object that was added is removed. An equal but distinct watcher stays
    // registered.
    _watchers.remove(watcher);
  }

  /**
   * Adds a watcher to the singleton.
   */
  public static void insertWatcher(WatcherI watcher)
  {
    // Registers on the singleton, creating it first if none exists yet.
    getDingPrefs().addWatcher(watcher);
  }

  /**
   * Removes a watcher from the singleton.
   */
  public static void deleteWatcher(WatcherI watcher)
  {
    // Removes from the singleton by identity, creating the singleton if none exists yet.
    getDingPrefs().removeWatcher(watcher);
  }
}


// End of ./welrovik/ding/client/DingPrefs.java
