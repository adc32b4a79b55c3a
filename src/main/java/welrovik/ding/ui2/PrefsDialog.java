/*
 * Builds a tabbed preferences dialog (General, History, Text and Directory tabs) whose widgets
 * start from the values in the Config store, letting any pending edit win over the stored one.
 * User actions arrive in performCommand, which records key/value pairs in the _changes tray
 * instead of writing at once. Apply and OK run _applyChanges: it first folds the directory fields
 * and the two timeout fields into the tray, then writes every String value and removes every key
 * queued with a non-String value, saves, and notifies DingPrefs. A static _instance keeps at most
 * one dialog open, and OK, Cancel and hide clear it so the next request builds a fresh one.
 * Directory services and external apps are chosen from popups whose last item is a "(New ...)"
 * placeholder, and the selected item's id becomes part of the Config path of each field.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.AppShortcut;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.DingPopupItem;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.DingTextFilter;
import welrovik.ding.ui2.widgets.Divider;
import welrovik.ding.ui2.widgets.WhoDPSafeFileChooser;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;

import java.util.Enumeration;

import jgl.Array;
import jgl.HashMap;
import jgl.HashMapIterator;

import mlsoft.mvt.MlTabView;

import netscape.application.BezelBorder;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Label;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.Size;
import netscape.application.TextField;
import netscape.application.View;

/**
 * Every tab's widgets are kept as fields, because performCommand, the apply code and the setup
 * helpers read their state long after the tab builders have run.
 */
public class PrefsDialog extends Dialog { 
    /** Set when the user cancels the dialog. */
    public boolean stale = false;
    
    /**
     * Holds the open dialog, or null when there is none. OK, Cancel and hide reset it to null so
     * the next getPrefsDialog call builds a new dialog that re-reads Config.
     */
    private static PrefsDialog _instance = null;

    public static final String DINGCLIENT_PORT_PATH = "dingclient.port";

    // paths for reading/writing the Config database
    public static final String TEXT_PATH = "text";

    // under directory.<id>:
    public static final String DIRECTORY_ENABLED_PATH_LINK 
        = "enabled";
    /**
     * Each link is joined to directory, SEPARATOR, id by _makeDirectoryServicePathname. The name
     * link is also read while the Directory tab is built, to title each popup item.
     */
    public static final String DIRECTORY_NAME_PATH_LINK 
        = "name";
    public static final String DIRECTORY_HOST_PATH_LINK 
        = "host";
    public static final String DIRECTORY_PORT_PATH_LINK 
        = "port";
    public static final String DIRECTORY_SEARCHBASE_PATH_LINK 
        = "searchbase";

    // under externalapps.<id>:
    public static final String APPS_NAME_PATH_LINK 
        = "logicalName";
    /**
     * Each link is joined to externalapps, SEPARATOR, id by _makeAppsAppPathname, where the id
     * comes from the ID text field.
     */
    public static final String APPS_EXE_PATH_LINK 
        = "exePath";
    public static final String APPS_INIT_PATH_LINK 
        = "init";
    public static final String APPS_ACCEPT_PATH_LINK 
        = "accept";
    
    
    private static final String YES = "yes";
    private static final String NO = "no";
    /**
     * Several _VALUES constants below refer to this one array object, so a change to its contents
     * would change all of them at once.
     */
    private static final String[] YES_OR_NO = { YES, NO };

    // Commands and their config values (index 0 is checked/true)
    private static final String VIZODEX_SHOWOFFLINE_COMMAND
        = "vizodex.showOffline";
    private static final String[] VIZODEX_SHOWOFFLINE_VALUES = YES_OR_NO;
    private static final String VIZODEX_DOINGSTYLE_COMMAND
        = "vizodex.doingStyle";
    /**
     * Unlike the yes/no options, this check button stores "one" when checked and "vdhide" when
     * unchecked, and _setupCheckButton ticks it only when the stored value is exactly "one".
     */
    private static final String[] VIZODEX_DOINGSTYLE_VALUES 
        = new String[]{"one","vdhide"};
    private static final String INBOX_KEEPIMS_COMMAND
    = "inbox.keepIMs";
    private static final String[] INBOX_KEEPIMS_VALUES 
        = YES_OR_NO;
    private static final String INBOX_KEEPCHATREQUESTS_COMMAND
        = "inbox.keepChatRequests";
    private static final String[] INBOX_KEEPCHATREQUESTS_VALUES
        = YES_OR_NO;
    private static final String INBOX_KEEPFILES_COMMAND
        = "inbox.keepFiles";
    private static final String[] INBOX_KEEPFILES_VALUES
        = YES_OR_NO;
    
    private static final String OUTBOX_KEEPIMS_COMMAND
        = "outbox.keepIMs";
    private static final String[] OUTBOX_KEEPIMS_VALUES 
        = YES_OR_NO;
    private static final String OUTBOX_KEEPCHATREQUESTS_COMMAND
        = "outbox.keepChatRequests";
    private static final String[] OUTBOX_KEEPCHATREQUESTS_VALUES
        = YES_OR_NO;
    private static final String OUTBOX_KEEPFILES_COMMAND
        = "outbox.keepFiles";
    private static final String[] OUTBOX_KEEPFILES_VALUES
        = YES_OR_NO;
    
    private static final String EVENTS_IDLESENSING_COMMAND 
        = "events.idleSensing";
    private static final String[] EVENTS_IDLESENSING_VALUES 
        = YES_OR_NO;
    /**
     * The command string also serves as the Config path, so this "events" button reads and writes
     * accessodex.approveByDefault.
     */
    private static final String EVENTS_APPROVEWATCHERS_COMMAND 
        = "accessodex.approveByDefault";
    private static final String[] EVENTS_APPROVEWATCHERS_VALUES 
        = YES_OR_NO;
    private static final String EVENTS_QUALIFYWATCHERS_COMMAND 
        = "accessodex.notifyOfNew";
    private static final String[] EVENTS_QUALIFYWATCHERS_VALUES 
        = YES_OR_NO;
    /**
     * The two timeout commands have no values array because their text fields store the typed
     * digits as they are.
     */
    private static final String EVENTS_BUSYTIMEOUT_COMMAND 
        = "events.busyTimeout";
    private static final String EVENTS_OFFLINETIMEOUT_COMMAND 
        = "events.offlineTimeout";
    private static final String SOUNDS_SOUNDSON_COMMAND 
        = "sounds.soundsOn";
    private static final String[] SOUNDS_SOUNDSON_VALUES = {YES, NO};
    private static final String SOUNDS_SOUNDSCHEME_COMMAND 
        = "sounds.scheme";
    /**
     * Parsed with Integer.parseInt in _setupColorAndFontPickers when no color is stored, which
     * gives new Color(0).
     */
    private static final String TEXT_DEFAULT_COLOR = "0";
    /**
     * Used when no font is stored: it becomes the font button's title and is passed to
     * Font.fontNamed for the sample label.
     */
    private static final String TEXT_DEFAULT_FONT = "TimesRoman:bold:10";
    /**
     * Text that _setupLabel uses to size each sample label before it is positioned.
     */
    private static final String TEXT_SAMPLE = "spookyhead";

    // online picker
    private static final String TEXT_ONLINE_COLOR_COMMAND 
        = "text.onlineColor";
    private static final String TEXT_ONLINE_FONT_COMMAND 
        = "text.onlineFont";
    // busy picker
    private static final String TEXT_BUSY_COLOR_COMMAND 
        = "text.busyColor";
    private static final String TEXT_BUSY_FONT_COMMAND 
        = "text.busyFont";
    // offline picker
    private static final String TEXT_OFFLINE_COLOR_COMMAND 
        = "text.offlineColor";
    private static final String TEXT_OFFLINE_FONT_COMMAND 
        = "text.offlineFont";
    // doing picker
    private static final String TEXT_DOING_COLOR_COMMAND 
        = "text.doingColor";
    private static final String TEXT_DOING_FONT_COMMAND 
        = "text.doingFont";

    // Directory constants
    private static final String DIRECTORY_SERVICE_COMMAND
        = "directory";
    // command for the "(New service)" item of the service popup
    private static final String DIRECTORY_NEW_COMMAND
        = "directoryNew";
    /**
     * The selected item's title is compared with this string to tell the placeholder from a real
     * service, and _changeDirectoryFields refuses to add a service with this name.
     */
    private static final String DIRECTORY_NEW_TITLE 
        = "(New service)";

    private static final String DIRECTORY_ENABLED_COMMAND 
        = "directoryEnabled";
    private static final String[] DIRECTORY_ENABLED_VALUES 
        = {YES, NO};
    private static final String DIRECTORY_HOST_COMMAND 
        = "directoryHost";
    private static final String DIRECTORY_PORT_COMMAND 
        = "directoryPort";
    private static final String DIRECTORY_SEARCHBASE_COMMAND 
        = "directorySearchbase";

    private static final String DIRECTORY_SERVICENAME_COMMAND
        = "directoryName";
    private static final String DIRECTORY_CHANGE_COMMAND
        = "changeDirectory";
    private static final String DIRECTORY_CHANGE_TITLE
        = "Change";
    private static final String DIRECTORY_ADD_TITLE
        = "Add";
    private static final String DIRECTORY_REMOVE_COMMAND
        = "removeDirectory";
    private static final String DIRECTORY_REMOVE_TITLE
        = "Remove";

    // external apps constants
    private static final String APPS_APP_COMMAND 
        = "externalapps";
    private static final String APPS_NEW_COMMAND
        = "appsNew";
    /**
     * Compared with the selected item's title in _makeAppsAppPathname and _newAppsAppSelected to
     * detect the placeholder item.
     */
    private static final String APPS_NEW_TITLE 
        = "(New app)";
    private static final String APPS_ID_COMMAND 
        = "appsID";
    /**
     * Holds the same string as APPS_APPNAME_COMMAND, which is the one the name field is given.
     */
    private static final String APPS_NAME_COMMAND
        = "appsName";
    private static final String APPS_INIT_COMMAND 
        = "appsInit";
    private static final String APPS_ACCEPT_COMMAND 
        = "appsAccept";
    private static final String APPS_APPNAME_COMMAND 
        = "appsName";
    private static final String APPS_CHANGE_COMMAND 
        = "changeApps";
    private static final String APPS_CHANGE_TITLE
        = "Change";
    private static final String APPS_ADD_TITLE
        = "Add";
    private static final String APPS_REMOVE_COMMAND
        = "removeApps";
    private static final String APPS_REMOVE_TITLE
        = "Remove";
    private static final String APPS_CHOOSER_COMMAND 
        = "appsChooser";
    private static final String APPS_CHOOSER_TITLE
        = "Choose file";
    private static final String APPS_EXE_COMMAND 
        = "exe";

    /**
     * The change tray. Each key is a Config path, which for most options is the command string
     * itself. A String value (or null) is written on apply, while any other non-null value, here
     * Boolean false, marks the key for removal. A later put for the same key replaces the earlier
     * one.
     */
    private HashMap _changes = new HashMap();
    /**
     * Set in the constructor before any tab is built, because every tab builder reads through it.
     */
    private Config _config;
    private MlTabView _tab;
    private Button _OKButton;
    private Button _cancelButton;
    private Button _applyButton;

    // vizodex stuff
    private Button _vizodexShowOffline;
    private Button _vizodexDoingStyle;

    // inbox stuff
    private Button _inboxKeepIms;
    private Button _inboxKeepChatRequests;
    private Button _inboxKeepFiles;

    // outbox stuff
    private Button _outboxKeepIms;
    private Button _outboxKeepChatRequests;
    private Button _outboxKeepFiles;

    // event stuff
    private Button _eventsIdleSensing;
    private Button _eventsAutopopup;
    private Button _eventsApproveWatchers;
    private Button _eventsQualifyWatchers;
    // number of seconds to go busy
    private DingTextField _eventsBusyTimeout;
    // number of seconds to go offline
    private DingTextField _eventsOfflineTimeout;
    // image stuff
    private DingTextField _imagesText;
    private ContainerView _imagesDisplay;
    private ListView _imagesListView;
    // sound stuff
    private Button _soundsSoundsOn;
    private DingPopup _soundsSoundScheme;
    private DingTextField _soundsText;
    private ListView _soundsListView;
    // advanced stuff
    private DingTextField _advancedPath;
    private DingTextField _advancedValue;
    private DingTextField _advancedPort;
    // color and font pickers
    private ColorChooser _colorChooser;
    private FontChooser _fontChooser;
    // online picker
    private DingButton _onlineColorButton;
    private DingButton _onlineFontButton;
    private Label _onlineSampleEmboss;
    private Label _onlineSample;
    // busy picker
    private DingButton _busyColorButton;
    private DingButton _busyFontButton;
    private Label _busySampleEmboss;
    private Label _busySample;
    // offline picker
    private DingButton _offlineColorButton;
    private DingButton _offlineFontButton;
    private Label _offlineSampleEmboss;
    private Label _offlineSample;
    // doing picker
    private DingButton _doingColorButton;
    private DingButton _doingFontButton;
    private Label _doingSampleEmboss;
    private Label _doingSample;

    // "Choose a Directory" stuff
    // List of services, last is "(New service)"
    private DingPopup _directoryService;
    Button _directoryServiceEnabled;
    // host name or IP address
    private DingTextField _directoryHost;
    private DingTextField _directoryPort;
    private DingTextField _directorySearchBase;
    /**
     * Grayed out together with the name field whenever that field is read-only, meaning a real
     * service is selected.
     */
    Label _directoryServiceNameLabel;
    private DingTextField _directoryServiceName;
    private DingButton _directoryChange;
    private DingButton _directoryRemove;

    // Apps stuff
    private DingPopup _appsApp;
    private DingTextField _appsID;
    private DingTextField _appsAppName;
    private DingTextField _appsInit;
    private DingTextField _appsAccept;
    private DingTextField _appsExe;
    private DingButton _appsChange;
    private DingButton _appsRemove;
    /**
     * Maps each apps-popup ListItem to the app id it stands for. Filled when the popup is built
     * and when an app is added, and read by _setupAppsInputFields to fill the ID field.
     */
    private HashMap _appIDForListItem = new HashMap();

    //////////////////////////////////////////////////////////
    // Layout constants

    private static final int TAB_WIDTH = 380;
    private static final int TAB_HEIGHT = 315;
    private static final int OUTER_MARGIN = 20;
    /**
     * 380 - 2 * 20 = 340 pixels, the width that the check buttons, rows and columns of every tab
     * are fitted into.
     */
    private static final int USABLE_WIDTH = TAB_WIDTH - 2 * OUTER_MARGIN;
    
    //////////////////////////////////////////////////////////
    // Constructors and static method for instantiation

    public static PrefsDialog getPrefsDialog() {
        // Reuses the open dialog, bringing it to the front so pending tray entries and widget
        // states survive. Otherwise a new dialog is built, which re-reads Config.
        if (_instance != null) {
            _instance.moveToFront();
            _instance.show();
        }
        else {
            _instance = new PrefsDialog();
            _instance.show();
        }
        return _instance;
    } // getPrefsDialog()

    private PrefsDialog() {
        super();

        // Must come before the tab builders below, since each of them calls _lookupChangeOrConfig,
        // which reads _config.
        _config = Config.getConfig();

        this.setResizable(false);
        this.setTitle("Ding! Preferences");

        // The tab view sits 10 pixels in from the dialog corner and is 380 by 315, matching
        // TAB_WIDTH and TAB_HEIGHT used in the layout math.
        _tab = new MlTabView(10, 10, TAB_WIDTH, TAB_HEIGHT);
        _tab.setValue("marginWidth", 4); 
        _tab.add("General", _generalView());
        _tab.add("History", _historyView()); 
        _tab.add("Text", _textPrefsView()); 
        _tab.add("Directory", _directoryView());
        this.startComponents();
        this.addComponent(_tab);
        this.endComponents();

        _OKButton = this.addButton("OK");
        this.setDefaultButton(_OKButton);
        _cancelButton = this.addButton("Cancel");
        _applyButton = this.addButton("Apply");
        // Apply starts disabled and is enabled by the first _addChange call, so it only becomes
        // clickable once something is queued.
        _applyButton.setEnabled(false);

    } // PrefsDialog()

    // Ding! GUI default action for events: schedule an update of the
    // configuration database, but don't apply it yet.
    public void performCommand(String cmd, Object target) {

        // Every check-button branch maps the button state to its values array, true to index 0 and
        // false to index 1. For example, a checked "Display offline peers" queues "yes" and an
        // unchecked "doing" box queues "vdhide". Nothing reaches Config here; only the tray
        // changes.
        if (VIZODEX_SHOWOFFLINE_COMMAND.equals(cmd)) {
            _addChange(VIZODEX_SHOWOFFLINE_COMMAND,
                       VIZODEX_SHOWOFFLINE_VALUES[//true -> 0
                                                  _vizodexShowOffline.state() 
                                                  ? 0 : 1]);
        }
        else if (VIZODEX_DOINGSTYLE_COMMAND.equals(cmd)) {
            _addChange(VIZODEX_DOINGSTYLE_COMMAND,
                    VIZODEX_DOINGSTYLE_VALUES[//true -> 0
                            _vizodexDoingStyle.state() 
                            ? 0 : 1]);
        }
        else if (INBOX_KEEPIMS_COMMAND.equals(cmd)) {
            _addChange(INBOX_KEEPIMS_COMMAND,
                    INBOX_KEEPIMS_VALUES[//true -> 0
                            _inboxKeepIms.state() 
                            ? 0 : 1]);
        }
        else if (INBOX_KEEPCHATREQUESTS_COMMAND.equals(cmd)) {
            _addChange(INBOX_KEEPCHATREQUESTS_COMMAND,
                    INBOX_KEEPCHATREQUESTS_VALUES[//true -> 0
                            _inboxKeepChatRequests.state() 
                            ? 0 : 1]);
        }
        else if (INBOX_KEEPFILES_COMMAND.equals(cmd)) {
            _addChange(INBOX_KEEPFILES_COMMAND,
                    INBOX_KEEPFILES_VALUES[//true -> 0
                            _inboxKeepFiles.state() 
                            ? 0 : 1]);
        }
        else if (OUTBOX_KEEPIMS_COMMAND.equals(cmd)) {
            _addChange(OUTBOX_KEEPIMS_COMMAND,
                    OUTBOX_KEEPIMS_VALUES[//true -> 0
                            _outboxKeepIms.state() 
                            ? 0 : 1]);
        }
        else if (OUTBOX_KEEPCHATREQUESTS_COMMAND.equals(cmd)) {
            _addChange(OUTBOX_KEEPCHATREQUESTS_COMMAND,
                    OUTBOX_KEEPCHATREQUESTS_VALUES[//true -> 0
                            _outboxKeepChatRequests.state() 
                            ? 0 : 1]);
        }
        else if (OUTBOX_KEEPFILES_COMMAND.equals(cmd)) {
            _addChange(OUTBOX_KEEPFILES_COMMAND,
                    OUTBOX_KEEPFILES_VALUES[//true -> 0
                            _outboxKeepFiles.state() 
                            ? 0 : 1]);
        }
        else if (EVENTS_IDLESENSING_COMMAND.equals(cmd)) {
            _addChange(EVENTS_IDLESENSING_COMMAND,
                       EVENTS_IDLESENSING_VALUES[//true -> 0
                                                 _eventsIdleSensing.state()
                                                 ? 0 : 1]);
        }
        else if (EVENTS_APPROVEWATCHERS_COMMAND.equals(cmd)) {
            _addChange(EVENTS_APPROVEWATCHERS_COMMAND,
                       EVENTS_APPROVEWATCHERS_VALUES[//true -> 0
                                                     _eventsApproveWatchers
                                                     .state() ? 0 : 1]);
        }
        else if (EVENTS_QUALIFYWATCHERS_COMMAND.equals(cmd)) {
            _addChange(EVENTS_QUALIFYWATCHERS_COMMAND,
                       EVENTS_QUALIFYWATCHERS_VALUES[//true -> 0
                                                     _eventsQualifyWatchers
                                                     .state() ? 0 : 1]);
        }
        else if (EVENTS_BUSYTIMEOUT_COMMAND.equals(cmd)) {
            // The text is queued exactly as typed, even when empty. checkDingTextFields later
            // refills an empty field and replaces the queued value.
            _addChange(EVENTS_BUSYTIMEOUT_COMMAND,
                       _eventsBusyTimeout.stringValue());
        }
        else if (EVENTS_OFFLINETIMEOUT_COMMAND.equals(cmd)) {
            _addChange(EVENTS_OFFLINETIMEOUT_COMMAND,
                       _eventsOfflineTimeout.stringValue());
        }
        else if (SOUNDS_SOUNDSON_COMMAND.equals(cmd)) {
            _addChange(SOUNDS_SOUNDSON_COMMAND,
                       _soundsSoundsOn.state() 
                       ? SOUNDS_SOUNDSON_VALUES[0] : SOUNDS_SOUNDSON_VALUES[1]);
        }

        else if (SOUNDS_SOUNDSCHEME_COMMAND.equals(cmd)) {
            _changeSoundScheme();
        }

        else if (TEXT_ONLINE_COLOR_COMMAND.equals(cmd)) {
            // Each color or font branch opens a modal chooser and queues its result under the same
            // command string, which is also the Config path.
            _setColor(TEXT_ONLINE_COLOR_COMMAND, 
                      _onlineColorButton, _onlineSample);
        }

        else if (TEXT_BUSY_COLOR_COMMAND.equals(cmd)) {
            _setColor(TEXT_BUSY_COLOR_COMMAND, 
                      _busyColorButton, _busySample);
        }

        else if (TEXT_OFFLINE_COLOR_COMMAND.equals(cmd)) {
            _setColor(TEXT_OFFLINE_COLOR_COMMAND,
                      _offlineColorButton, _offlineSample);
        }

        else if (TEXT_DOING_COLOR_COMMAND.equals(cmd)) {
            _setColor(TEXT_DOING_COLOR_COMMAND,
                      _doingColorButton, _doingSample);
        }

        else if (TEXT_ONLINE_FONT_COMMAND.equals(cmd)) {
            _setFont(TEXT_ONLINE_FONT_COMMAND, 
                     _onlineFontButton, _onlineSample, _onlineSampleEmboss);
        }

        else if (TEXT_BUSY_FONT_COMMAND.equals(cmd)) {
            _setFont(TEXT_BUSY_FONT_COMMAND, _busyFontButton, _busySample,_busySampleEmboss);
        }

        else if (TEXT_OFFLINE_FONT_COMMAND.equals(cmd)) {
            _setFont(TEXT_OFFLINE_FONT_COMMAND, _offlineFontButton, _offlineSample,
                     _offlineSampleEmboss);
        }

        else if (TEXT_DOING_FONT_COMMAND.equals(cmd)) {
            _setFont(TEXT_DOING_FONT_COMMAND, _doingFontButton, _doingSample,
                     _doingSampleEmboss);
        }

        else if (DIRECTORY_SERVICE_COMMAND.equals(cmd) || 
                 DIRECTORY_NEW_COMMAND.equals(cmd)) {
            // Switching services or picking "(New service)" refills the fields from the tray or
            // Config for the new selection. Text typed but not yet added with Change is
            // overwritten, because the field commands below queue nothing.
            _setupDirectoryInputFields();
        }
        else if (DIRECTORY_CHANGE_COMMAND.equals(cmd)){
            _changeDirectoryFields();
        }
        else if (DIRECTORY_REMOVE_COMMAND.equals(cmd)) { 
            String name;
            // The pathname is null when "(New service)" is selected, so Remove then does nothing.
            // Otherwise Boolean false is queued for the service node, directory, SEPARATOR, id,
            // which _applyChanges turns into a removal.
            if ((name = _makeDirectoryServicePathname(null)) != null ) {
                _addChange(name,
                           new Boolean(false));
                
                String selItemName = 
                    _directoryService.selectedItem().title();
                if ( !selItemName.equals(DIRECTORY_NEW_TITLE) ){
                    _directoryService.removeItem(selItemName);
                }
                // After the item is dropped, the first popup entry is selected. That is another
                // service, or the placeholder when no services remain, and its values are loaded
                // into the fields.
                _directoryService.selectItemAt(0);
                _setupDirectoryInputFields();
            }

        }

        else if (DIRECTORY_ENABLED_COMMAND.equals(cmd) ||
                 DIRECTORY_HOST_COMMAND.equals(cmd) ||
                 DIRECTORY_PORT_COMMAND.equals(cmd) ||
                 DIRECTORY_SEARCHBASE_COMMAND.equals(cmd) ||
                 DIRECTORY_SERVICENAME_COMMAND.equals(cmd)) {
            // add changes on apply only
        }

        else if (APPS_APP_COMMAND.equals(cmd) ||
                 APPS_NEW_COMMAND.equals(cmd)) {
            _setupAppsInputFields();
        }
        else if (APPS_CHANGE_COMMAND.equals(cmd)) {
            _changeAppsFields();
        }
        else if (APPS_REMOVE_COMMAND.equals(cmd)) {
            String name;
            // Same pattern as directory removal: nothing happens for "(New app)", and otherwise
            // the app node (built from the ID field) is queued for removal and the first popup
            // item is loaded.
            if ((name = _makeAppsAppPathname(null)) != null ) {
                _addChange(name,
                           new Boolean(false));
                _appsApp.removeItem(_appsApp.selectedItem().title());
                _appsApp.selectItemAt(0);
                _setupAppsInputFields();
            }
        }
        else if (APPS_CHOOSER_COMMAND.equals(cmd)) {
            WhoDPSafeFileChooser chooser = 
                new WhoDPSafeFileChooser(this.rootView(), 
                                 "Select file to execute", 
                                 0);
            chooser.showModally();
            // the chosen file is not used yet
            chooser.file();
        }
        // Non-Ding button commands
        else if  ("Apply".equals(cmd)) {
            _applyChanges();
        }
        else if ("OK".equals(cmd)) {
            // _instance is cleared first, so a later getPrefsDialog builds a new dialog. The tray
            // is applied after doPositive returns.
            _instance = null;
            this.doPositive();
            _applyChanges();
        }
        else if ("Cancel".equals(cmd)) {
            // Only changes still in the tray are dropped. Anything already written by an earlier
            // Apply stays in Config.
            _changes.clear(); // empty the tray
            stale = true;
            _instance = null;
            this.doNegative();
        }
        // Somebody closed our window.
        else if ("hide".equals(cmd)) {
            // Closing the window neither applies nor clears the tray. The dialog just stops being
            // the shared instance.
            _instance = null;
            super.performCommand(cmd, target);
        }
        // anything else is handled by Dialog
        else {
            super.performCommand(cmd, target);
        }
    }

    // Add the pair key/value to the change tray.  This will be retrieved
    // later by _applyChanges(), which may be invoked by either Apply or OK.
    private void _addChange(String key, Object value) {
        // Because put replaces any earlier value for the key, only the last value queued for a
        // path is applied. Enabling Apply here is what makes it clickable after the first edit.
        Debug.debugln("Adding change ("+key+", "+(value==null?"null":value)+")");
        _changes.put(key, value);
        _applyButton.setEnabled(true);
    } // _addChange()

    // Add a change to _data if <command> matches a command from one of
    // the elements of <commands>; also return true (false) if it (does not)
    private boolean _addChangeForCommand(String command, 
        String[] commands, String[] values, String key) {

        // Searches the parallel arrays for the first entry equal to command, so commands and
        // values must line up index for index. For example, commands {"a","b"} and values
        // {"x","y"} with command "b" queue key→"y" and return true.
        boolean result = false;
        for (int i=0; i < commands.length; ++i) {
            if (commands[i].equals(command)) {
                _addChange(key, values[i]);
                result = true;
                break;
            }
        }
        return result;
    } // _addChangeForCommand()

    /* Refill empty DingTextfields with the configured values first,
     * then ensure that the field values are in the change tray 
     * so they will actually be applied.
     */
    private void checkDingTextFields()            
        throws ConfigBadPathException{ 


        // For each timeout, the stored value (or "" when none) is compared with the field. For
        // example, with "300" stored, a user who clears the field has "" queued; the field is
        // refilled with "300", and because the pending value is empty, "300" is queued over it so
        // Config keeps 300. Typing "60" instead differs from "300", so "60" is queued.
        String key = EVENTS_BUSYTIMEOUT_COMMAND;
        String defaultSetting = _config.get(key, "");
        String _data = (String)_changes.get(key);        
        // use configured value if user cleared field
        if( _eventsBusyTimeout.stringValue().length()== 0 ){
            _eventsBusyTimeout.setStringValue(defaultSetting);
        }        
        
        // An unchanged field is not queued unless an empty value is pending, which it replaces
        // with the refilled text.
        if( (_data != null && _data.length() == 0) || // user cleared 
            // an existing field
            ( !defaultSetting.equals(_eventsBusyTimeout.stringValue() ) ) ){
            _addChange(EVENTS_BUSYTIMEOUT_COMMAND,                               
                       _eventsBusyTimeout.stringValue());
            
       }
        	
        key = EVENTS_OFFLINETIMEOUT_COMMAND;
        defaultSetting = _config.get(key, "");
        _data = (String)_changes.get(key);        
        // use configured value if user cleared field
        if( _eventsOfflineTimeout.stringValue().length()== 0 ){
            _eventsOfflineTimeout.setStringValue( defaultSetting );
        }
        if( (_data != null && _data.length() == 0) || // user cleared 
            // an existing field
            ( !defaultSetting.equals(_eventsOfflineTimeout.stringValue() ) ) ){
            _addChange(EVENTS_OFFLINETIMEOUT_COMMAND,                               
                       _eventsOfflineTimeout.stringValue());            
        }
    } // checkDingTextFields


    // Apply changes in the tray.  If successful, this clears the tray.
    private void _applyChanges() {
    	try {
            // The directory fields must be queued first and the timeouts checked next, so that
            // both are in the tray before the write loop reads it.
            _addDirectoryChanges();
            checkDingTextFields();
            
            // Handle data changes
            for (HashMapIterator iter = _changes.begin();
                 !iter.atEnd();
                 iter.advance()) {
                // Only String and null values are written; any other
                // value marks its key for removal.
                Object data = iter.value();
                // First pass: write every String value. A null value is also passed to put as
                // null.
                if (data instanceof String || data == null) {
                    Debug.println("Applying change ("+
                              iter.key()+", "+
                              ((iter.value()==null)?
                               "null":iter.value())+")");
                    _config.put((String)(iter.key()), (String)data);
                }
            }
            
            // Removals are applied after all puts
            for (HashMapIterator iter = _changes.begin();
                 !iter.atEnd();
                 iter.advance()) {
                Object data = iter.value();
                if (!(data instanceof String) && data != null) {
                    Debug.println("Applying change to remove key "+
                              iter.key());
                    _config.remove((String)(iter.key()));
                }			    
            }
            // writeData is skipped when nothing was queued. _addDirectoryChanges alone fills the
            // tray whenever a real service is selected.
            if (_changes.size() > 0) {
                _config.writeData();
            }
            _changes.clear();
    	} catch (ConfigBadPathException e) {
    	    Debug.println("Could not apply preferences: " + e);
    	    Alert.error("The preferences could not be saved.");
    	    return;
    	}
    	// tell the client that the prefs may have changed
        DingPrefs.getDingPrefs().inform();
    }

    /** Show the ColorChooser and record the chosen color. */
    private void _setColor(String command, DingButton button, 
                           Label sample) {
        // A new chooser is built for each click and shown modally. Its color is read after it
        // closes and stored as the decimal rgb string that _setupColorAndFontPickers parses back
        // with Integer.parseInt.
        _colorChooser = new ColorChooser(command, button);
        _colorChooser.showModally();
        Color newColor = _colorChooser.color();
        this._addChange(command, Integer.toString(newColor.rgb()));
        button.setRaisedColor(newColor);
        sample.setColor(newColor);
    }

    /** Show the FontChooser and record the chosen font. */
    private void _setFont(String command, DingButton button, 
                          Label sample, Label sampleEmboss) {
        // The font's toString form is what gets stored and shown on the button. The same string is
        // later passed to Font.fontNamed when the tab is rebuilt, so the two must round-trip.
        // setDirty makes the dialog redraw the new sample.
        _fontChooser = new FontChooser(command, button);
        _fontChooser.showModally();
        Font newFont = _fontChooser.font();
        this._addChange(command, newFont.toString());
        button.setTitle(newFont.toString());
	sample.setFont(newFont);
        this.dialogView().setDirty(true);
    }

    // add directory changes when Apply or OK clicked
    private void _addDirectoryChanges() {
        // Returns when nothing or "(New service)" is selected. A new service's values enter the
        // tray only after Add has created its popup item and id.
        if (_makeDirectoryServicePathname(null) == null) {
            return;
        }
        _addChange(_makeDirectoryServicePathname(DIRECTORY_NAME_PATH_LINK),
                   _directoryServiceName.stringValue());
        
        // The check state maps to "yes" or "no" the same way the General tab buttons do.
        String name = _makeDirectoryServicePathname(DIRECTORY_ENABLED_PATH_LINK);
        String value = 
            _directoryServiceEnabled.state() ? 
            DIRECTORY_ENABLED_VALUES[0] :  
            DIRECTORY_ENABLED_VALUES[1];        
        _addChange(name, value);
        _addChange(_makeDirectoryServicePathname(DIRECTORY_HOST_PATH_LINK),
                   _directoryHost.stringValue());
        _addChange(_makeDirectoryServicePathname(DIRECTORY_PORT_PATH_LINK),
                   _directoryPort.stringValue());
        _addChange(_makeDirectoryServicePathname(DIRECTORY_SEARCHBASE_PATH_LINK),
                   _directorySearchBase.stringValue());
    }

    // one more than the highest numeric id of the popup items and of pending removals
    private String _makeUniqueDirectoryCfgName(){            
        // Starts from the ids stored as data on the popup items, skipping null or non-numeric
        // ones; the placeholder item has no data and is only logged.
        int max = 0;
        ListItem item = null;
        for (int i = _directoryService.count()-1; i >= 0 ; --i){
            item=(_directoryService.itemAt(i));            
            Object data = item.data();
            
            if (data != null) {
                String tmp = data.toString();
                try {
                    int n = Integer.parseInt(tmp);                    
                    max = n > max ? n : max;
                }
                catch (java.lang.NumberFormatException e) {
                    Debug.println("Bogus user datafield on listItem "+item.title());
                }
            } else {
                Debug.println("null user datafield on listItem "+item.title() );
            }
        }
        // Ids of services queued for removal also count. Without this, a new service could reuse a
        // removed id, and the removal, applied after all puts, would then delete the new service's
        // node. For example, items with ids "1" and "4" plus a pending removal of id 6 give "7";
        // with no services the result is "1".
        String prefix = DIRECTORY_SERVICE_COMMAND + Config.SEPARATOR;
        for (HashMapIterator iter = _changes.begin(); !iter.atEnd(); iter.advance()) {
            String key = (String)iter.key();
            Object data = iter.value();
            if (key != null && key.startsWith(prefix)
                && data != null && !(data instanceof String)) {
                try {
                    int n = Integer.parseInt(key.substring(prefix.length()));
                    max = n > max ? n : max;
                }
                catch (java.lang.NumberFormatException e) {
                    Debug.println("Bogus pending removal key "+key);
                }
            }
        }
        ++max;
        return Integer.toString(max);
    }
    
    /** If "(New service)" is selected, add a popup item for the typed
     * service name; then record the field values as changes.
     */
    private void _changeDirectoryFields(){
        // Only the placeholder selection creates a popup item. For an existing service, the method
        // just queues its current field values.
        if( _newDirectoryServiceSelected() ){
            // An empty name, or one equal to the placeholder title, is refused with an alert, and
            // nothing is queued.
            if (_directoryServiceName.stringValue() == null ||
                _directoryServiceName.stringValue().equals("") ||
                _directoryServiceName.stringValue().equals(DIRECTORY_NEW_TITLE)                
                ) {
                Alert.error("The value of the Directory Service Name field is invalid. \n" +
                                 "Please type a different name and try to Add again.");
                return;
            }            
            String id = _makeUniqueDirectoryCfgName();
            // create new Service in popup
            ListItem item = 
                            new DingPopupItem();
            item.setTitle(_directoryServiceName.stringValue());
            item.setCommand(DIRECTORY_SERVICE_COMMAND);
            item.setData(id);
            ListView list = _directoryService.popupList();
            // Inserted just before the last item, so "(New service)" always stays at the end of
            // the list.
            list.insertItemAt(item, list.count()-1);
            _directoryService.selectItem(item);
            // fixup Change/Add button
            _directoryChange.setTitle(DIRECTORY_CHANGE_TITLE);
            _directoryRemove.setEnabled(true);
            
            _directoryServiceName.setEditable(false);
            _directoryServiceName.setBackgroundColor(Color.lightGray);
            _directoryServiceNameLabel.setColor(Color.darkGray);
        }
        _addDirectoryChanges();
    }

    private void _changeAppsFields() {
        ListItem item;
        // For the placeholder, a new popup item is added and selected, and the app id computed by
        // AppShortcut from the typed fields is stored for that item. The Config paths built below
        // use the ID field text, so they name the id the user typed.
        if (_newAppsAppSelected() ){
            item =
                _appsApp.addItem(_appsAppName.stringValue(),
                                 APPS_APP_COMMAND);
            _appsApp.selectItem(item);
            AppShortcut scut = new AppShortcut(_appsID.stringValue(),
                                           _appsAppName.stringValue(),
                                           _appsExe.stringValue(),
                                           _appsInit.stringValue(),
                                           _appsAccept.stringValue());
            _appIDForListItem.put(item, scut.appID());
            _addChange(_makeAppsAppPathname(APPS_NAME_PATH_LINK), 
                       _appsAppName.stringValue());    
        }
        else{
            // For an existing app, only the popup title is renamed; the queued field values follow
            // below.
            _appsApp.selectedItem().setTitle(_appsAppName.stringValue());
        }
        _addChange(_makeAppsAppPathname(APPS_NAME_PATH_LINK), 
                   _appsAppName.stringValue());
        _addChange(_makeAppsAppPathname(APPS_INIT_PATH_LINK), 
                   _appsInit.stringValue());
        _addChange(_makeAppsAppPathname(APPS_ACCEPT_PATH_LINK), 
                   _appsAccept.stringValue());
        _addChange(_makeAppsAppPathname(APPS_EXE_PATH_LINK), 
                   _appsExe.stringValue());

        // Reloads the fields for the item now selected. Because _lookupChangeOrConfig prefers
        // pending strings, the values just queued show up again.
        _setupAppsInputFields();
    }
    
    //////////////////////////////////////////////////////////
    // initialization utilities
    
    /** Pending String change for the path, else the Config value;
     * null if the path is null or a removal is pending. */
    private String _lookupChangeOrConfig(String pathname) {
        // A pending String wins over Config. With no pending entry, Config is read, and a bad path
        // gives null. A pending removal (a non-String) also gives null, so fields of a removed
        // item read as empty. For example, with "no" pending for inbox.keepIMs and "yes" stored,
        // the result is "no".
        String result = null;
        Object data;
        if ((pathname != null) && 
                ((data = _changes.get(pathname)) instanceof String || data == null)) {
            result = (String)data;
            if (result == null) {
                try {
                    result = _config.get(pathname);
                }
                catch (ConfigBadPathException e) {
                    // Whatever it is, we won't find it.
                }
            }  
        }
        return result;
    }
    
    /** Set a label's title and resize it to fit its contents.
     */
    private void _setupLabel(Label label, String title) {
        label.setTitle(title);
        // Adds 10 pixels of width and 4 of height to the text extent. For example, a 30-pixel
        // title with 12-pixel characters gives a 40 by 16 label.
        int width = label.font().fontMetrics().stringWidth(title);
        int height = label.font().fontMetrics().charHeight();
        Size min = new Size(width + 10, height + 4);
        label.sizeTo(min.width, min.height);
    }
    
    /** Populate a popup menu and make it send its commands here.
     * The item whose value matches the current setting at
     * <firstTimeConfigPath> is selected.
     */
    private void _setupPopup(DingPopup popup, String[] titles, 
                             String[] commands, String[] values, 
                             String firstTimeConfigPath) {            
        // populate and select items in popup
        String selectedTitle = 
            _lookupChangeOrConfig(firstTimeConfigPath);
        // commands and values must be at least as long as titles. The item whose value equals the
        // current setting is selected; when several match the last one wins, and when none match
        // no selection is made here.
        popup.setTarget(this);
        for (int i=0; i<titles.length; ++i) {
             popup.addItem(titles[i], commands[i]);
            if (values[i].equals(selectedTitle)) {
                popup.selectItemAt(i);
            }
        }
        popup.sizeToMinSize();
        // Widens the popup by 4 pixels beyond its minimum size.
        popup.sizeBy(4, 0);
    } // _setupPopup()
    
    /* Initialize radio buttons: target, title and command, and check
     * the one whose value matches the current setting.
     */
    private void _setupRadioButtons(Button[] buttons, String[] titles,
                                    String[]  commands, String[] values, 
                                    String firstTimeConfigPath) {
        
        String selectedTitle =
            _lookupChangeOrConfig(firstTimeConfigPath);

        // Only the matching button is set on. The others keep whatever state they already had.
        for (int i=0; i < buttons.length; ++i) {
            Button b = buttons[i];
            b.setTarget(this);
            b.setTitle(titles[i]);
            b.setCommand(commands[i]);
            if (values[i].equals(selectedTitle)) {
                b.setState(true);
            }
        }
    } // _setupRadioButtons()
    
    private void _setupListView(ListView listView, 
            String[] titles, String[] values) {
        // Each item's command holds its value string. The first item starts selected, and the
        // height allows 2 extra pixels per row; for example, 3 items at 16 pixels give (2 + 16) *
        // 3 = 54.
        listView.setTarget(this);
        for (int i=0; i < titles.length; ++i) {
            ListItem li = new ListItem();
            li.setTitle(titles[i]);
            li.setCommand(values[i]);
            listView.addItem(li);
        }
        listView.selectItemAt(0);
        listView.sizeTo(listView.minItemWidth(),(2+listView.minItemHeight())*(titles.length));
    } // _setupListView()
    
    /** Initialize a check-button.
     */
    private void _setupCheckButton(Button button, String title,
            String command, String[] values, String pathSuffix) {
        // The box is ticked only when the stored or pending value equals values[0]. A missing
        // value, null path or any other string, such as "maybe", leaves it unticked.
        String selectedTitle = values[0];
        // for CheckButtons, 0 is _always_ YES/true/checked
        button.setTitle(title);
        button.setTarget(this);
        button.setCommand(command);
        // Lookup state from Config
        button.setState(
                        selectedTitle.equals(_lookupChangeOrConfig(pathSuffix)) ? true : false);
    } // _setupCheckButton()
    
    private void _setupColorAndFontPickers(
            DingButton colorButton, String colorPath, String colorCommand,
            DingButton fontButton, String fontPath, String fontCommand,
            Label labelEmboss, Label label) {
        
        // Get the data
        String colorValue = _lookupChangeOrConfig(colorPath);
        String fontValue = _lookupChangeOrConfig(fontPath);
        if (colorValue == null) {
            colorValue = TEXT_DEFAULT_COLOR;
        }
        int intColor = Integer.parseInt(colorValue);
        Color color = new Color(intColor);
        colorButton.setRaisedColor(color); 
        colorButton.setCommand(colorCommand);
        colorButton.setTarget(this);
        
        if (fontValue == null) {
            fontValue = TEXT_DEFAULT_FONT;
        }
        fontButton.setTitle(fontValue);
        fontButton.setCommand(fontCommand);
        fontButton.setTarget(this);
        
        // The sample label is sized with its default font before the configured font is applied.
        // The Text tab later resizes every sample to a shared width and height.
        this._setupLabel(label, TEXT_SAMPLE);
        label.setColor(color);
        label.setFont(Font.fontNamed(fontValue));
    } // _setupColorAndFontPickers()
    
    private void _initializeTextInput(DingTextField dingtf,
            String command, String pathSuffix) {
        // A null path, as for "(New service)", or a missing value leaves the field empty rather
        // than null.
        String value = _lookupChangeOrConfig(pathSuffix);
        
        dingtf.setStringValue(null == value  ? "" : value);
        dingtf.setCommand(command);
        dingtf.setTarget(this);
        dingtf.setOwner(this);
    } // _initializeTextInput()
    
    private void _setupTextInput(DingTextField dingtf,
            String command, String pathSuffix) {
        
        _initializeTextInput(dingtf, command, pathSuffix);
        // Width is 10 plus twice the current text width, so "300" at 18 pixels gives a 46-pixel
        // field and an empty field is 10 pixels wide.
        FontMetrics fontMetrics = ((TextField) dingtf).font().fontMetrics();
        int w = fontMetrics.stringWidth(
            ((TextField) dingtf).stringValue());
        int h = fontMetrics.charHeight();
        dingtf.sizeTo(10 + 2*w, 4 + h);
    }

    /** Config path of the selected directory service, or of its field
     * <fieldname>; null fieldname gives the service node itself.
     * Returns null when nothing or "(New service)" is selected.
     */
    private String _makeDirectoryServicePathname(String fieldname) {
        // The path is built from the item's data, its numeric id, not its title. For example, id
        // "3" with field "host" gives directory, SEPARATOR, 3, SEPARATOR, host.
        String buildPath = null;
        String name = null;
        ListItem item = _directoryService.selectedItem();
        if ( (item==null) ||
             (null == (name=item.title()) )  || 
             name.equals(DIRECTORY_NEW_TITLE) )
             {
               return buildPath;
           }
        else{
            String idx = (String)item.data();
            buildPath = DIRECTORY_SERVICE_COMMAND + Config.SEPARATOR + idx;
            if (fieldname != null) {
                buildPath = 
                    buildPath + Config.SEPARATOR + fieldname;
            }
        }
        return buildPath;        
    }

    /** Convenience method */
    private boolean _newDirectoryServiceSelected(){
        // Returns false when nothing is selected, so it is not simply the opposite of a null
        // result from _makeDirectoryServicePathname.
        ListItem item = _directoryService.selectedItem();
        String title;
        boolean returnVal = false;
        if ( (item!=null) 
             && (null != (title=item.title()) )
             && DIRECTORY_NEW_TITLE.equals(title)) 
        {
            returnVal = true;
        }
        return returnVal;        
    }


    private void _setupDirectoryInputFields(){

        // For "(New service)", every pathname is null, so the box comes up unticked and the host,
        // port and search base fields come up blank.
        _setupCheckButton(_directoryServiceEnabled, "Enabled", 
                DIRECTORY_ENABLED_COMMAND, DIRECTORY_ENABLED_VALUES, 
                _makeDirectoryServicePathname(DIRECTORY_ENABLED_PATH_LINK));
                
        _initializeTextInput(_directoryHost, DIRECTORY_HOST_COMMAND, 
                _makeDirectoryServicePathname(DIRECTORY_HOST_PATH_LINK));
        
        _initializeTextInput(_directoryPort, DIRECTORY_PORT_COMMAND, 
                _makeDirectoryServicePathname(DIRECTORY_PORT_PATH_LINK));
        
        _initializeTextInput(_directorySearchBase, 
                DIRECTORY_SEARCHBASE_COMMAND, 
                _makeDirectoryServicePathname(DIRECTORY_SEARCHBASE_PATH_LINK));       

        ListItem item = _directoryService.selectedItem();
        if ( (item==null) || (item.title()==null) ){
            _directoryServiceName.setStringValue("");
        }
        else{
            // With the placeholder selected, the name field shows "(New service)" itself, and
            // _changeDirectoryFields refuses that name until it is edited.
            _directoryServiceName.setStringValue(item.title());
        }
        _directoryServiceName.setCommand(DIRECTORY_SERVICENAME_COMMAND);
        _directoryServiceName.setTarget(this);
        // Distinguish Add from Change by just setting Change Button to add.        
        
        _directoryChange.setCommand(DIRECTORY_CHANGE_COMMAND);
        _directoryChange.setTarget(this);

        _directoryRemove.setTitle(DIRECTORY_REMOVE_TITLE);
        _directoryRemove.setCommand(DIRECTORY_REMOVE_COMMAND);
        _directoryRemove.setTarget(this);
        // Placeholder selected: the button reads Add, Remove is disabled and the name is editable.
        // Otherwise it is Change mode with a gray, read-only name.
        if (_newDirectoryServiceSelected()){
            _directoryChange.setTitle(DIRECTORY_ADD_TITLE);
            _directoryRemove.setEnabled(false);
            _directoryServiceName.setEditable(true);
            _directoryServiceName.setBackgroundColor(Color.white);
            _directoryServiceNameLabel.setColor(Color.black);
        } 
        else{
            _directoryChange.setTitle(DIRECTORY_CHANGE_TITLE);
            _directoryRemove.setEnabled(true);
            _directoryServiceName.setEditable(false);
            _directoryServiceName.setBackgroundColor(Color.lightGray);
            _directoryServiceNameLabel.setColor(Color.darkGray);
        }
    }

    /** Config path of the app in the ID field, or of its field <title>;
     * null title gives the app node itself.
     * Returns null when nothing or "(New app)" is selected.
     */
    private String _makeAppsAppPathname(String title) {
        String returnVal = null;
        ListItem item = _appsApp.selectedItem();
        // Unlike the directory version, the id comes from the _appsID field rather than from the
        // item, so the ID field must already hold the selected app's id when this is called.
        if ((item!=null) 
            && (null != item.title())
            && !APPS_NEW_TITLE.equals(item.title()))
            {
                returnVal =  APPS_APP_COMMAND + Config.SEPARATOR
                                            + _appsID.stringValue();
            if (title != null) {
                returnVal = returnVal + Config.SEPARATOR + title;
            }
        }
        return returnVal;        
    }

    private boolean _newAppsAppSelected(){
        ListItem item = _appsApp.selectedItem();
        String title;
        if ( (item != null) 
            && (title = item.title()) != null
            && (APPS_NEW_TITLE.equals(title))) {
            return true;
        }
        return false;
    }


    /* Fill the Apps tab fields for the selected app and set up its buttons.  
     */
    private void _setupAppsInputFields() {
        
        // Filled first because every pathname below is built from the ID field's text. The
        // placeholder item has no entry in the map.
        _appsID.setStringValue((String)_appIDForListItem.get((_appsApp.selectedItem())));
        _initializeTextInput(_appsAppName, APPS_APPNAME_COMMAND,
                _makeAppsAppPathname(APPS_NAME_PATH_LINK));
        _initializeTextInput( _appsInit, APPS_INIT_COMMAND, 
                _makeAppsAppPathname(APPS_INIT_PATH_LINK));
        _initializeTextInput(_appsAccept, APPS_ACCEPT_COMMAND, 
                _makeAppsAppPathname(APPS_ACCEPT_PATH_LINK));
        _initializeTextInput(_appsExe, APPS_EXE_COMMAND, 
                _makeAppsAppPathname(APPS_EXE_PATH_LINK));
        
        // Distinguish Add from Change by just setting Change to add.
        
        _appsChange.setCommand(APPS_CHANGE_COMMAND);
        _appsChange.setTarget(this);

        // Set Remove
        _appsRemove.setTitle(APPS_REMOVE_TITLE);
        _appsRemove.setCommand(APPS_REMOVE_COMMAND);
        _appsRemove.setTarget(this);
        // Mirrors the directory tab: Add with Remove disabled for "(New app)", Change with Remove
        // enabled otherwise.
        if (_newAppsAppSelected()){
            _appsChange.setTitle(APPS_ADD_TITLE);
            _appsRemove.setEnabled(false);
        } 
        else{
            _appsChange.setTitle(APPS_CHANGE_TITLE);
            _appsRemove.setEnabled(true);
        }
        
    } // _setupAppsInputFields()
    
    //////////////////////////////////////////////////////////
    // The layout code for the several tabs.
    //
    // Each tab method creates its widgets, populates and sizes them,
    // then positions them and adds them to the tab view.
    
    
    /////////////////////////
    // General tab
    
    private View _generalView() {
        
        // Builds four bordered boxes stacked top to bottom, each sized to its contents plus a
        // 5-pixel right and bottom margin.
        int margin = 5; // for layout
        
        // Dimensions for everything else
        int w = USABLE_WIDTH;
        
        // LeftX and top margin measured from enclosing view
        int leftx = 0;
        int topMargin = 0;
        
        // margins for items within layout containers (e.g. artboxes)
        int topx = margin;
        int xmargin = margin;
        int ymargin = margin;
        
        int checkHeight = 20;
        
        // Top view enclosing all sub-panes
        View generalView = new View();
        
        // digits only for the timeout fields
        DingTextFilter filter = new DingTextFilter(9, "1234567890");
        
        // Vizodex items

        ContainerView artbox0 = new ContainerView(); // Vizodex prefs box
        
        // Each check button spans the full 340-pixel usable width and is 20 pixels high.
        _vizodexShowOffline = DingButton.createCheckButton(0, 0, w, checkHeight);
        _setupCheckButton(_vizodexShowOffline,
                          "Display offline peers", 
                          VIZODEX_SHOWOFFLINE_COMMAND,
                          VIZODEX_SHOWOFFLINE_VALUES, 
                          VIZODEX_SHOWOFFLINE_COMMAND);
        
        _vizodexDoingStyle = DingButton.createCheckButton(0, 0, w, checkHeight);
        _setupCheckButton(_vizodexDoingStyle,
        		  "Display 'doing' field", 
                          VIZODEX_DOINGSTYLE_COMMAND,
                          VIZODEX_DOINGSTYLE_VALUES,
                          VIZODEX_DOINGSTYLE_COMMAND);
        Label mainVizodexFileLabel = new Label();
        this._setupLabel(mainVizodexFileLabel, "Main Vizodex file");
        
        ContainerView artbox1 = new ContainerView(); // accessodex stuff
        _eventsQualifyWatchers = DingButton.createCheckButton(0, 0, w, checkHeight);
        this._setupCheckButton(_eventsQualifyWatchers,
                               "Notify me when someone new wants to watch me",
                               EVENTS_QUALIFYWATCHERS_COMMAND,
                               EVENTS_QUALIFYWATCHERS_VALUES,
                               EVENTS_QUALIFYWATCHERS_COMMAND);
        
        _eventsApproveWatchers = DingButton.createCheckButton(0, 0, w, checkHeight);
        _setupCheckButton(_eventsApproveWatchers,
                          "Approve new watchers, unless I deny when notified", 
                          EVENTS_APPROVEWATCHERS_COMMAND,
                          EVENTS_APPROVEWATCHERS_VALUES,
                          EVENTS_APPROVEWATCHERS_COMMAND);        
        
        // Event stuff: use of screen saver
        ContainerView artbox2 = new ContainerView(); // events idle sensor box
        // Checkbutton for "idle sensing"
        _eventsIdleSensing = DingButton.createCheckButton(0, 0, w, checkHeight);
        _setupCheckButton(_eventsIdleSensing, 
                          "Sense when user is idle via screen saver",
                          EVENTS_IDLESENSING_COMMAND,
                          EVENTS_IDLESENSING_VALUES,
                          EVENTS_IDLESENSING_COMMAND);
        
        // "Busy timeout"
        Label eventsBusyTimeoutLabel = new Label();
        this._setupLabel(eventsBusyTimeoutLabel, "Idle sensor busy timeout");
        
        _eventsBusyTimeout = new DingTextField();
        ((TextField) _eventsBusyTimeout).setFilter(filter);
        _eventsBusyTimeout.setTip("Automatically become busy this many seconds after screen saver becomes active");
        this._setupTextInput(_eventsBusyTimeout,EVENTS_BUSYTIMEOUT_COMMAND, EVENTS_BUSYTIMEOUT_COMMAND);
        
        Label eventsOfflineTimeoutLabel = new Label();
        this._setupLabel(eventsOfflineTimeoutLabel, "Idle sensor offline timeout");
        
        _eventsOfflineTimeout= new DingTextField();
        ((TextField) _eventsOfflineTimeout).setFilter(filter);
        _eventsOfflineTimeout.setTip("Automatically disconnect this many seconds after screen saver becomes active");
        this._setupTextInput(_eventsOfflineTimeout, EVENTS_OFFLINETIMEOUT_COMMAND, EVENTS_OFFLINETIMEOUT_COMMAND);
        
        
        ContainerView artbox3 = new ContainerView(); // sound artbox
        // sound checkbutton
        _soundsSoundsOn = DingButton.createCheckButton(0, 0, w, checkHeight);
        this._setupCheckButton(_soundsSoundsOn,"Sounds on", 
                               SOUNDS_SOUNDSON_COMMAND,
                               SOUNDS_SOUNDSON_VALUES,
                               SOUNDS_SOUNDSON_COMMAND);
        
        // "Sound scheme" label
        Label soundsSoundsSchemeLabel = new Label();
        this._setupLabel(soundsSoundsSchemeLabel, "Sound scheme");
        // sound popup menu
        _soundsSoundScheme = new DingPopup();
        _soundsSoundScheme.popupList();
            // Unlike the other controls, the scheme selection comes from DingPrefs.soundScheme()
            // rather than from the tray or Config. For example, schemes {"a","b"} with current
            // scheme "b" select index 1; with no match, index 0 stays selected.
            Array items = DingSoundSet.getSchemes();
            int selectedIdx = 0;
            for (int i = 0; i < items.size(); ++i) {
            	String title = (String)(items.at(i));
            	_soundsSoundScheme.addItem(title, SOUNDS_SOUNDSCHEME_COMMAND);
            	// remember the current scheme for selection
            	if (title.equals(DingPrefs.soundScheme())) {
            		selectedIdx = i;
            	}
            }
            // disable if less than 2 items in scheme list
            _soundsSoundScheme.setEnabled(items.size() > 1);
            _soundsSoundScheme.selectItemAt(selectedIdx);
            _soundsSoundScheme.setTarget(this);
            _soundsSoundScheme.sizeToMinSize();
            _soundsSoundScheme.sizeBy(12,0);
        
        
        
        // Compose artbox 0: vizodex
        artbox0.moveTo(leftx, topMargin); 
        
           // y stacks rows inside a box: each row adds its own height plus 5. topMargin stacks the
           // boxes in the same way inside the tab.
           int y = ymargin;
           _vizodexShowOffline.moveTo(topx, y);
           artbox0.addSubview(_vizodexShowOffline);
           y += _vizodexShowOffline.height() + ymargin;
           _vizodexDoingStyle.moveTo(xmargin, y);
           artbox0.addSubview(_vizodexDoingStyle);
            
           // size the artbox to its contents plus a margin
           artbox0.sizeToMinSize();
           artbox0.sizeBy(xmargin, ymargin);
           
          // ...make the artbox a little obvious
          artbox0.setBorder(BezelBorder.groovedBezel());
          
          generalView.addSubview(artbox0);
          
          // Compose artbox1: Watchers
          topMargin += artbox0.height() + ymargin;
          artbox1.moveTo(leftx, topMargin);
          
            y = ymargin;
            _eventsQualifyWatchers.moveTo(topx, y);
            artbox1.addSubview(_eventsQualifyWatchers);
            // Both watcher buttons were created 20 pixels high, so this step equals the height of
            // the button just placed.
            y += _eventsApproveWatchers.height() + ymargin;
            
            _eventsApproveWatchers.moveTo(topx, y);
            artbox1.addSubview(_eventsApproveWatchers);
            
            artbox1.sizeToMinSize();
            artbox1.sizeBy(xmargin, ymargin);
            artbox1.setBorder(BezelBorder.groovedBezel());
            
            generalView.addSubview(artbox1);
            
            // Events Idle Sensing artbox
            topMargin += artbox1.height() + ymargin;
            artbox2.moveTo(leftx, topMargin);
            
            // artbox2 contents
            y = ymargin;
            _eventsIdleSensing.moveTo(topx, y);
            artbox2.addSubview(_eventsIdleSensing);
            y += _eventsIdleSensing.height() + ymargin;
            
            eventsBusyTimeoutLabel.moveTo(topx, y);
            artbox2.addSubview(eventsBusyTimeoutLabel);
            // both fields line up after the offline label, with its field's width
            int labelWidth = eventsOfflineTimeoutLabel.width();
            int timeoutWidth = _eventsOfflineTimeout.width();
            _eventsBusyTimeout.moveTo(topx + labelWidth + xmargin, y);
            _eventsBusyTimeout.sizeTo(timeoutWidth, _eventsBusyTimeout.height());
            artbox2.addSubview(_eventsBusyTimeout);
            y += _eventsBusyTimeout.height() + ymargin;
            
            eventsOfflineTimeoutLabel.moveTo(topx, y);
            artbox2.addSubview(eventsOfflineTimeoutLabel);
            _eventsOfflineTimeout.moveTo(topx + labelWidth + xmargin, y);
            artbox2.addSubview(_eventsOfflineTimeout);
          
          artbox2.sizeToMinSize();
          artbox2.sizeBy(xmargin, ymargin);
          artbox2.setBorder(BezelBorder.groovedBezel());
          
          generalView.addSubview(artbox2);
          
          // Sounds artbox
          topMargin += artbox2.height() + ymargin;
          artbox3.moveTo(leftx, topMargin);
          
          // artbox3 contents
          y = ymargin;
          _soundsSoundsOn.moveTo(topx, y);
          artbox3.addSubview(_soundsSoundsOn);
          y += _soundsSoundsOn.height() + ymargin;

          soundsSoundsSchemeLabel.moveTo(topx, y);
          artbox3.addSubview(soundsSoundsSchemeLabel);
          // The scheme popup starts 5 pixels to the right of its label, on the same row.
          _soundsSoundScheme.moveTo(topx + soundsSoundsSchemeLabel.width() + xmargin, 
                        y);
          artbox3.addSubview(_soundsSoundScheme);
          
          artbox3.sizeToMinSize();
          artbox3.sizeBy(xmargin, ymargin);
          artbox3.setBorder(BezelBorder.groovedBezel());
          
          generalView.addSubview(artbox3);
        
        return generalView;
    } // _generalView()


    private void _changeSoundScheme() {
 	    // Queues the selected scheme's title. This relies on the popup having a selected item.
 	    _addChange(SOUNDS_SOUNDSCHEME_COMMAND, 
 		       _soundsSoundScheme.selectedItem().title());
    } // _changeSoundScheme()

    /////////////////////////
    // History tab
    
    private View _historyView() {
        
        // Top view
        View historyView = new View();
        
        // Labels
        Label inbox = new Label();
        _setupLabel(inbox, "InBox:");      
        Label outbox = new Label();
        _setupLabel(outbox, "OutBox:");

        // Dimensions for layout containers
        int margin = 5;
        int checkWidth = USABLE_WIDTH;
        int checkHeight = 20;
        
        // Check buttons
        _inboxKeepIms = DingButton.createCheckButton(0, 0, checkWidth, checkHeight);
        _inboxKeepChatRequests = DingButton.createCheckButton(0, 0, checkWidth, checkHeight);
        _inboxKeepFiles = DingButton.createCheckButton(0, 0, checkWidth, checkHeight);
        _outboxKeepIms = DingButton.createCheckButton(0, 0, checkWidth, checkHeight);
        _outboxKeepChatRequests = DingButton.createCheckButton(0, 0, checkWidth, checkHeight);
        _outboxKeepFiles = DingButton.createCheckButton(0, 0, checkWidth, checkHeight);
        
        _setupCheckButton(_inboxKeepIms,
                          "Keep Instant Messages",
                          INBOX_KEEPIMS_COMMAND,
                          INBOX_KEEPIMS_VALUES,
                          INBOX_KEEPIMS_COMMAND);
        _setupCheckButton(_inboxKeepChatRequests,
                          "Keep Chat Requests", 
                          INBOX_KEEPCHATREQUESTS_COMMAND,
                          INBOX_KEEPCHATREQUESTS_VALUES, 
                          INBOX_KEEPCHATREQUESTS_COMMAND);
        _setupCheckButton(_inboxKeepFiles,
                          "Keep Files", 
                          INBOX_KEEPFILES_COMMAND,
                          INBOX_KEEPFILES_VALUES,
                          INBOX_KEEPFILES_COMMAND);
        _setupCheckButton(_outboxKeepIms,
                          "Keep Instant Messages",
                          OUTBOX_KEEPIMS_COMMAND,
                          OUTBOX_KEEPIMS_VALUES,
                          OUTBOX_KEEPIMS_COMMAND);
        _setupCheckButton(_outboxKeepChatRequests,
                          "Keep Chat Requests", 
                          OUTBOX_KEEPCHATREQUESTS_COMMAND,
                          OUTBOX_KEEPCHATREQUESTS_VALUES, 
                          OUTBOX_KEEPCHATREQUESTS_COMMAND);
        _setupCheckButton(_outboxKeepFiles,
                          "Keep Files", 
                          OUTBOX_KEEPFILES_COMMAND,
                          OUTBOX_KEEPFILES_VALUES,
                          OUTBOX_KEEPFILES_COMMAND);        
                
        // top and bottom boxes
        ContainerView topbox = new ContainerView();
        ContainerView buttombox = new ContainerView();
        
        int xx = 0;
        int yy = 0;
        int topx = margin;
        int xmargin = margin;
        int ymargin = margin;
        
        topbox.moveTo(xx,yy);
        inbox.moveTo(topx, ymargin);
        topbox.addSubview(inbox);
        // The first check button sits below the InBox label: 5 above the label, the label height,
        // then 5 more.
        int ypos = ymargin + inbox.height() + ymargin;
        _inboxKeepIms.moveTo(topx, ypos);
        topbox.addSubview(_inboxKeepIms);
        
        ypos += _inboxKeepIms.height() + ymargin;
        _inboxKeepChatRequests.moveTo(topx, ypos);
        topbox.addSubview(_inboxKeepChatRequests);
        
        ypos += _inboxKeepChatRequests.height() + ymargin;
        _inboxKeepFiles.moveTo(topx, ypos);
        topbox.addSubview(_inboxKeepFiles);
        
        topbox.sizeToMinSize();
        topbox.sizeBy(xmargin, ymargin);
        topbox.setBorder(BezelBorder.groovedBezel());
        historyView.addSubview(topbox);
        
        
        // The OutBox box starts 5 pixels below the InBox box and repeats the same row layout.
        buttombox.moveTo(xx, yy + topbox.height() + ymargin);
        outbox.moveTo(topx, ymargin);
        buttombox.addSubview(outbox);
        ypos = ymargin + outbox.height() + ymargin;
        _outboxKeepIms.moveTo(topx, ypos);
        buttombox.addSubview(_outboxKeepIms);
        
        ypos += _outboxKeepIms.height() + ymargin;
        _outboxKeepChatRequests.moveTo(topx, ypos);
        buttombox.addSubview(_outboxKeepChatRequests);
        
        ypos += _outboxKeepChatRequests.height() + ymargin;
        _outboxKeepFiles.moveTo(topx, ypos);
        buttombox.addSubview(_outboxKeepFiles);
        
        buttombox.sizeToMinSize();
        buttombox.sizeBy(xmargin, ymargin);
        buttombox.setBorder(BezelBorder.groovedBezel());
        historyView.addSubview(buttombox);
        
        return historyView;
    } // _historyView()
    
    /////////////////////////
    // Text tab
    
    private View _textPrefsView() {

        // Top view
        ContainerView textView = new ContainerView();
        
        // Widths here come from the default font's metrics, not from each sample's configured
        // font.
        FontMetrics fm = Font.defaultFont().fontMetrics();
        int colorWidth = 20;

        // Labels
        Label onlinePeerLabel;
        Label busyPeerLabel;
        Label offlinePeerLabel;
        Label doingLabel;
        fm.stringWidth(" Offline peers");
        // font buttons are wide enough for a long font name
        int w = fm.stringWidth(" TimesRoman:BoldItalic:14");   
               
        onlinePeerLabel = new Label();
        _onlineColorButton = new DingButton(0, 0, colorWidth, 20);
        _onlineFontButton = new DingButton(0, 0, w, 20);
        _onlineSample = new Label();
        
        busyPeerLabel = new Label();
        _busyColorButton = new DingButton(0, 0, colorWidth, 20);
        _busyFontButton = new DingButton(0, 0, w, 20);
        _busySample = new Label();

        offlinePeerLabel = new Label();
        _offlineColorButton = new DingButton(0, 0, colorWidth, 20);
        _offlineFontButton = new DingButton(0, 0, w, 20);
        _offlineSample = new Label();

        doingLabel = new Label();
        _doingColorButton = new DingButton(0, 0, colorWidth, 20);
        _doingFontButton = new DingButton(0, 0, w, 20);
        _doingSample = new Label();

        int margin = 5; // layout
        
        // Labels
        _setupLabel(onlinePeerLabel,"Online peers:");	
        this._setupColorAndFontPickers(_onlineColorButton, TEXT_ONLINE_COLOR_COMMAND,
                TEXT_ONLINE_COLOR_COMMAND, _onlineFontButton,
                TEXT_ONLINE_FONT_COMMAND, TEXT_ONLINE_FONT_COMMAND,
                _onlineSampleEmboss, _onlineSample);
        // Taken after _setupLabel, so it is the default-font text height plus 4. All four samples
        // use this height.
        int sampleHeight = _onlineSample.height();
        _setupLabel(busyPeerLabel,"Busy peers:");	
        this._setupColorAndFontPickers(_busyColorButton, TEXT_BUSY_COLOR_COMMAND,
                TEXT_BUSY_COLOR_COMMAND, _busyFontButton,
                TEXT_BUSY_FONT_COMMAND, TEXT_BUSY_FONT_COMMAND,
                _busySampleEmboss, _busySample);        
        _setupLabel(offlinePeerLabel,"Offline peers:");	
        this._setupColorAndFontPickers(_offlineColorButton, TEXT_OFFLINE_COLOR_COMMAND,
                TEXT_OFFLINE_COLOR_COMMAND, _offlineFontButton,
                TEXT_OFFLINE_FONT_COMMAND, TEXT_OFFLINE_FONT_COMMAND,
                _offlineSampleEmboss, _offlineSample);
        _setupLabel(doingLabel, "'Doing' fields:");	
        this._setupColorAndFontPickers(_doingColorButton, TEXT_DOING_COLOR_COMMAND, 
                TEXT_DOING_COLOR_COMMAND, _doingFontButton,
                TEXT_DOING_FONT_COMMAND, TEXT_DOING_FONT_COMMAND,
                _doingSampleEmboss, _doingSample);
        // Applied after sizing, so the doing sample shows this text in a label sized for the
        // common sample text.
        _doingSample.setTitle("Working");
        
        // Column positions
        int headerx = margin;
        // Columns: header at 5, color button at 15, font button at 15 + 20 + 5 = 40, and sample at
        // 40 + w + 5. For example, with w = 150 the sample starts at 195 and is 340 - 200 = 140
        // wide.
        int popupx = 3 * margin;
        int buttonx = popupx + colorWidth + margin;
        int samplex = buttonx + w + margin;
        int samplewidth = USABLE_WIDTH - (samplex + margin);
                
        int contenty = margin;
        onlinePeerLabel.moveTo(headerx, contenty);
        textView.addSubview(onlinePeerLabel);
        contenty += onlinePeerLabel.height() + margin;
        _onlineColorButton.moveTo(popupx, contenty); 
        textView.addSubview(_onlineColorButton);
        _onlineFontButton.moveTo(buttonx, contenty);
        textView.addSubview(_onlineFontButton);
        _onlineSample.moveTo(samplex, contenty);
        _onlineSample.sizeTo(samplewidth, sampleHeight);
        textView.addSubview(_onlineSample);
        // The next group starts below the font button plus 10, twice the margin, to separate the
        // four groups.
        contenty = contenty+_onlineFontButton.height() + (2*margin);
        //x2
        busyPeerLabel.moveTo(headerx, contenty);
        textView.addSubview(busyPeerLabel);
        contenty += busyPeerLabel.height() + margin;
        _busyColorButton.moveTo(popupx, contenty); 
        textView.addSubview(_busyColorButton);
        _busyFontButton.moveTo(buttonx, contenty);
        textView.addSubview(_busyFontButton);
        _busySample.moveTo(samplex, contenty);
        _busySample.sizeTo(samplewidth, sampleHeight);
        textView.addSubview(_busySample);
        contenty = contenty+_busyFontButton.height() + (2*margin);
        //x3
        offlinePeerLabel.moveTo(headerx, contenty);
        textView.addSubview(offlinePeerLabel);
        contenty += offlinePeerLabel.height() + margin;
        _offlineColorButton.moveTo(popupx, contenty); 
        textView.addSubview(_offlineColorButton);
        _offlineFontButton.moveTo(buttonx, contenty);
        textView.addSubview(_offlineFontButton);
        _offlineSample.moveTo(samplex, contenty);
        _offlineSample.sizeTo(samplewidth, sampleHeight);
        textView.addSubview(_offlineSample);
        contenty = contenty+_offlineFontButton.height() + (2*margin);
        
        //x4
        doingLabel.moveTo(headerx, contenty);
        textView.addSubview(doingLabel);
        contenty += doingLabel.height() + margin;
        _doingColorButton.moveTo(popupx, contenty); 
        textView.addSubview(_doingColorButton);
        _doingFontButton.moveTo(buttonx, contenty);
        textView.addSubview(_doingFontButton);
        _doingSample.moveTo(samplex, contenty);
        _doingSample.sizeTo(samplewidth, sampleHeight);
        textView.addSubview(_doingSample);
        contenty = contenty+_doingFontButton.height() + margin;
                
        textView.setBorder(BezelBorder.groovedBezel());
        
        return textView;
    } // _textPrefsView()
    
    //////////////////////////////////////////////////////////////////////
    // Apps tab
    
     private View _appsView() {

	// Uses fixed geometry: a 120-pixel label column and 20-pixel rows. The rows start at y = 5,
	// then 35 (after a 10-pixel gap), then step by 25.
	int margin = 5; // layout
	int labelWidth = 120;

        ContainerView appsView = new ContainerView();
        Label appsExternalLabel = new Label();
         appsExternalLabel.setBounds(margin,margin,labelWidth,20);
         Label appsAppIDLabel = new Label();
         appsAppIDLabel.setBounds(margin, 
        						 appsExternalLabel.y()+appsExternalLabel.height()+(2*margin), 
        						 labelWidth, 
        						 20);
         Label appsAppNameLabel = new Label();
         appsAppNameLabel.setBounds(margin, 
				    appsAppIDLabel.y() + appsAppIDLabel.height() + margin, 
				    labelWidth, 
				    20);
         Label appsInitOptionsLabel = new Label();
         appsInitOptionsLabel.setBounds(margin, 
		   			appsAppNameLabel.y() + appsAppNameLabel.height() + margin, 
		   			labelWidth, 
			       20);

         Label appsAcceptOptionsLabel = new Label();
         appsAcceptOptionsLabel.setBounds(margin, 
		   				appsInitOptionsLabel.y() + appsInitOptionsLabel.height() + margin, 
		   				labelWidth, 
		   			       20);         
         Label appsAppPathLabel = new Label();
         appsAppPathLabel.setBounds(margin, 
		   			appsAcceptOptionsLabel.y() + appsAcceptOptionsLabel.height() + margin, 
		   			labelWidth, 
		   			20);

         // second column for the fields
         int appsColumn2Width = labelWidth + margin;
         // The field column starts at x = 125, and fields are 340 - 5 - 125 = 210 wide.
         int fieldWidth = USABLE_WIDTH - margin - appsColumn2Width;

         _appsApp = new DingPopup(appsColumn2Width, 
	                                appsExternalLabel.y(), 
	                                fieldWidth, 
	                                20);
         _appsID= new DingTextField(appsColumn2Width, 
	                           appsAppIDLabel.y(), 
	                           fieldWidth, 
	                           20);
         Button buttonChooseFile = new DingButton(190, 
                                                appsExternalLabel.y(), 
                                                70, 
                                                20);
         _appsInit = new DingTextField(appsColumn2Width, 
				  appsInitOptionsLabel.y(), 
				  fieldWidth, 
				  20);
         _appsAccept = new DingTextField(appsColumn2Width, 
                                          appsAcceptOptionsLabel.y(), 
                                          fieldWidth, 
                                          20);
         _appsAppName = new DingTextField(appsColumn2Width, 
				    appsAppNameLabel.y(), 
				    fieldWidth, 
				    20);
         _appsExe= new DingTextField(appsColumn2Width, 
	                           appsAppPathLabel.y(), 
	                           fieldWidth, 
	                           20);
         // Add and Remove buttons on Bottom

         _appsRemove = new DingButton(appsColumn2Width, 
                                          210, 
                                          80, 
                                          20);
         // Change sits 4 pixels right of Remove, at x = 125 + 80 + 4 = 209, on the same row.
         _appsChange = new DingButton(_appsRemove.x()+_appsRemove.width()+4, 
                                       210, 
                                       80, 
                                       20);
          
         // Labels are retitled and resized after their bounds were set; only their widths and
         // heights change, not their row positions.
         _setupLabel(appsExternalLabel, "External App");
         _setupLabel(appsAppIDLabel, "Ding! App ID");
         _setupLabel(appsAppNameLabel, "Name");
         _setupLabel(appsInitOptionsLabel, "Initiate options");
         _setupLabel(appsAcceptOptionsLabel, "Accept options");
         _setupLabel(appsAppPathLabel, "Executable path");        
         ListItem item;
         
         // Set up _appsApp popup from the configured apps

         try {
             // Each stored app id is turned into an AppShortcut. Its logical name titles the popup
             // item, and its id is mapped for later lookups. Any exception silently stops the
             // loop, so only the apps listed so far appear.
             Enumeration e = _config.list(APPS_APP_COMMAND);
             while (e.hasMoreElements()) {
                 AppShortcut scut = AppShortcut.shortcutForID( (String)e.nextElement());
                 item = _appsApp.addItem(scut.logicalName(),
                                         APPS_APP_COMMAND);
                 _appIDForListItem.put(item, scut.appID());
             }
         }
         catch(Exception e) {
         }
         
         // The placeholder is added last, so selecting index 0 picks the first configured app, or
         // the placeholder when there are none.
         _appsApp.addItem(APPS_NEW_TITLE, APPS_NEW_COMMAND);
         _appsApp.selectItemAt(0);
         _appsApp.setTarget(this);
         // sizeToMinSize supplies the height, and the width is then set back to the 210-pixel
         // field width.
         int width = _appsApp.width();
         _appsApp.sizeToMinSize();
         // keep the original width
         _appsApp.sizeTo(width, _appsApp.height());
         
         buttonChooseFile.setTitle(APPS_CHOOSER_TITLE);  
         buttonChooseFile.setCommand(APPS_CHOOSER_COMMAND);
         buttonChooseFile.setTarget(this);
         
         // Must run after the popup is filled and a selection made, and after the Change and
         // Remove buttons exist, since it configures all of them from the selected item.
         _setupAppsInputFields();
         
         appsView.addSubview(appsExternalLabel);
		 appsView.addSubview(new Divider(margin, 
		            appsExternalLabel.y()+appsExternalLabel.height()+margin, 
                    USABLE_WIDTH-margin, true, false));
		 appsView.addSubview(appsAppIDLabel);
         appsView.addSubview(appsAppNameLabel);
         appsView.addSubview(appsInitOptionsLabel);
         appsView.addSubview(appsAcceptOptionsLabel);
         appsView.addSubview(appsAppPathLabel);
         
         appsView.addSubview(_appsApp);
         appsView.addSubview(_appsID);
         appsView.addSubview(_appsAppName);
         appsView.addSubview(_appsInit);
         appsView.addSubview(_appsAccept);
         appsView.addSubview(_appsExe);
         
         appsView.addSubview(_appsRemove);
         appsView.addSubview(_appsChange);
         
         appsView.setBorder(BezelBorder.groovedBezel());
         
         return appsView;
         
     } // _appsView()
  
     //////////////////////////////////////////////////////////////////////
     // Directory tab
     
     private View _directoryView() {
         
         // Widths are measured in the default font, taking the longest label, " Search base
         // string", as the label column width.
         FontMetrics fm = Font.defaultFont().fontMetrics();
         
         // Dimensions for layout containers
         int margin = 5;
         
         // x position of labels
         int xpos1 = margin;
         
         // x position and width of DingTextFields
         int labelWidth = fm.stringWidth(" Search base string");
         // For example, a 110-pixel label width puts the fields at x = 120 and makes them 340 -
         // 125 = 215 wide.
         int xpos2 = xpos1 + labelWidth + margin;
         int fieldWidth = USABLE_WIDTH - (xpos2 + margin);

         // width of the check button
         int w = USABLE_WIDTH-(2*margin);
         
         // Top view
         ContainerView directoryView = new ContainerView();
         
         // Labels
         Label serviceLabel = new Label();
         Label hostLabel = new Label();
         Label portLabel = new Label();
         Label searchbaseLabel = new Label();
         _directoryServiceNameLabel = new Label();

         _directoryService = new DingPopup();
         
         // check buttons: ENABLED
        _directoryServiceEnabled = DingButton.createCheckButton(0, 0, w, 20);
         
         _directoryHost = new DingTextField(0,0,fieldWidth,20);
         _directoryPort = new DingTextField(0,0,fieldWidth,20);
         _directorySearchBase = new DingTextField(0,0,fieldWidth,20);
         _directoryServiceName = new DingTextField(0,0,fieldWidth,20);             
         
        // Remove and Change share a width sized to fit " Remove ".
        int removeLabelWidth = fm.stringWidth(" Remove ");
        _directoryRemove = 
            new DingButton(0, 0, removeLabelWidth, 20);
        _directoryRemove.setTitle(DIRECTORY_REMOVE_TITLE);
        _directoryChange = 
            new DingButton(0, 0, removeLabelWidth, 20);
        // becomes Add when "(New service)" is selected
        _directoryChange.setTitle("Change");             
        
        _setupLabel(serviceLabel, "Directory service");
        _setupLabel(hostLabel, "Host");
        _setupLabel(portLabel, "Port");
        _setupLabel(searchbaseLabel, "Search base string");
        _setupLabel(_directoryServiceNameLabel, "Service name");
        
        // one popup item per configured service, with its id as data
        try{
            // Each stored service id becomes a popup item titled with its stored name, or "Unnamed
            // service" when the name path is bad. The id is kept as item data and later forms
            // every Config path of the service. A bad path for the list itself leaves only the
            // placeholder.
            Enumeration e = _config.list(DIRECTORY_SERVICE_COMMAND);
            String idx, title;
            while ( e.hasMoreElements() ){  
                idx = (String)e.nextElement();
                try{
                    title = _config.get(DIRECTORY_SERVICE_COMMAND + Config.SEPARATOR
                                        + idx + Config.SEPARATOR
                                        + DIRECTORY_NAME_PATH_LINK);
                }
                catch(ConfigBadPathException e_config){
                    title = "Unnamed service"; // default
                }
                // create item
                ListItem nextItem =  _directoryService.addItem(title, DIRECTORY_SERVICE_COMMAND);
                nextItem.setData(idx);
            }
        }
        catch(ConfigBadPathException e){
            // swallow this exception.
        }
        
         // The placeholder must stay last, because _changeDirectoryFields inserts new services
         // just before the final item.
         _directoryService.addItem(DIRECTORY_NEW_TITLE, 
                                   DIRECTORY_NEW_COMMAND);
         
         _directoryService.selectItemAt(0);
         _directoryService.setTarget(this);
         _directoryService.sizeToMinSize();
         _directoryService.sizeBy(4, 0);
         
        // Fills the fields from the item selected above, so it must run after selectItemAt.
        _setupDirectoryInputFields();

         
        int headery = margin;
        serviceLabel.moveTo(xpos1, headery);
        directoryView.addSubview(serviceLabel);
        
        _directoryService.moveTo(xpos2, headery);
        // The popup is first sized to its minimum for height, then stretched to the field column
        // width.
        _directoryService.sizeTo(fieldWidth, _directoryService.height());
        directoryView.addSubview(_directoryService);
             
        headery += _directoryService.height() + margin;
        View divider = Divider.loweredDivider();
        divider.moveTo(xpos1, headery);  
        // Since fieldWidth = 325 - labelWidth, this width always works out to 340, the full usable
        // width, whatever the font.
        divider.sizeTo(labelWidth + fieldWidth + 3*margin, divider.height());
        directoryView.addSubview(divider);
        headery += divider.height() + margin;
       
       _directoryServiceEnabled.moveTo(xpos1, headery);
       directoryView.addSubview(_directoryServiceEnabled);
       headery += _directoryServiceEnabled.height() + margin;
     
       _directoryServiceNameLabel.moveTo(xpos1, headery);
       directoryView.addSubview(_directoryServiceNameLabel);
       _directoryServiceName.moveTo(xpos2, headery);
       _directoryServiceName.sizeTo(fieldWidth, _directoryServiceName.height());
       directoryView.addSubview(_directoryServiceName);
       headery += _directoryServiceName.height() + margin;
        
        hostLabel.moveTo(xpos1, headery);
        directoryView.addSubview(hostLabel);
        _directoryHost.moveTo(xpos2, headery);
        _directoryHost.sizeTo(fieldWidth, _directoryHost.height());
        directoryView.addSubview(_directoryHost);
        headery += _directoryHost.height() + margin;

        portLabel.moveTo(xpos1, headery);
        directoryView.addSubview(portLabel);
        _directoryPort.moveTo(xpos2, headery);
        _directoryPort.sizeTo(fieldWidth, _directoryPort.height());
        directoryView.addSubview(_directoryPort);
        headery += _directoryPort.height() + margin;
        
        searchbaseLabel.moveTo(xpos1, headery);
        directoryView.addSubview(searchbaseLabel);
        _directorySearchBase.moveTo(xpos2, headery);
        _directorySearchBase.sizeTo(fieldWidth,_directorySearchBase.height());
        directoryView.addSubview(_directorySearchBase);
        headery += _directorySearchBase.height() + margin;

        _directoryRemove.moveTo(xpos2, headery);
        directoryView.addSubview(_directoryRemove);
        
        // Change sits 5 pixels to the right of Remove, under the field column.
        _directoryChange.moveTo(_directoryRemove.x()+
                _directoryRemove.width()+margin, headery);
        directoryView.addSubview(_directoryChange);
        
        directoryView.setBorder(BezelBorder.groovedBezel());
        
        return directoryView;
        
    } // _directoryView()
     
    
    
} // PrefsDialog
