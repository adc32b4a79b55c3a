/*
 * Runs the Ding desktop client as a single netscape.application Application. main parses
 * command-line flags into static fields and runs the event loop. init shows a splash and starts a
 * timer whose "startup" command loads site and user settings, optionally probes the network,
 * gathers login details, opens the PeerCP server and WhoDP service on one shared port, loads the
 * user's groups and watcher list, and then logs in through the hosted card. Logins go from doLogin
 * or doLoginForcePrompt to _loginWith and then tryAssumption, and retryUntilTime limits automatic
 * retries. Quitting goes through sessionMayEnd, which runs on the main thread, and then
 * _endSession, which saves data and stops the loop.
 */
package welrovik.ding.client;

import welrovik.ding.dinglet.AppDinglet;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.dinglet.IMDinglet;
import welrovik.ding.dinglet.MIMEDinglet;
import welrovik.ding.dinglet.NewPeerDinglet;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPServer;
import welrovik.ding.scope.client.ProbeFirewall;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.DingSoundSet;
import welrovik.ding.ui2.DingWindow;
import welrovik.ding.ui2.LoginWindow;
import welrovik.ding.ui2.MainWindow;
import welrovik.ding.ui2.NeedWhoDPWindow;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.ui2.ScopeInfoWindow;
import welrovik.ding.ui2.widgets.BitmapView;
import welrovik.ding.whodp.ConfigurableExpPolicy;
import welrovik.ding.whodp.HashMapEntityCollection;
import welrovik.ding.whodp.RetryAssumptionAction;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.SimpleRetryPolicy;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.security.BadCipherTextException;
import welrovik.security.Cipher;
import welrovik.util.WelrovikApp;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.DrawingSequence;
import netscape.application.Event;
import netscape.application.EventLoop;
import netscape.application.ExternalWindow;
import netscape.application.MouseEvent;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.Timer;
import netscape.application.View;
import netscape.application.Window;
import netscape.application.WindowOwner;
import netscape.util.Vector;

public class Main extends Application implements
                Target,
                WindowOwner,
                DingletHarness,
                WelrovikApp
{
    /**
     * True between a mouse-down and its mouse-up. willProcessEvent uses it to spot unpaired
     * events, and run clears it once the event loop has returned.
     */
    private boolean     _isMouseButtonDown;
    /**
     * Kept static and separate from any root view, so that setMainRootView can apply the same
     * cursor state to each new root view, first the splash and then the main window.
     */
    private static      boolean _waitCursorOn;

    public static final String RELEASE = "1.0a";
    public static final String INTERNAL_RELEASE_TAG = "v10";
    public static final String SOFTWARE_ID = "ding1p0";
    public static final String UNKNOWN_VERSION = "unknown";
    public static final String NEW_VER_URL = "http://www.vendor.example/ding";
    public static final String PROFILE_DIRECTORY_BASE = "profiles";
    public static final String DEFAULT_LOGIN = "user.login";
    public static final String DEFAULT_CONFIG = "user.config";
    public static final String UNKNOWN_GROUP_NAME = "Temporary";
    /**
     * Delay before the startup timer fires "startup". It lets the splash appear before the slow
     * setup work begins.
     */
    public static final int STARTUP_DELAY = 300;
    public static final String LOGGER_SERVICE = "dingclient";
    public static final String WHODP_PATH           = "whodp";
    public static final String PASSWORD_PATH        = "password";
    public static final String SAVE_PASSWORD_PATH   = "savePassword";
    public static final String DISCONNECT_ASPECT    = "disconnect";
    public static final String WATCHER_LIST_TITLE   = "Watcher List";

    /**
     * Set once in main from PlatformUtils. Profile directories and the shared Temporary.viz file
     * are built under it.
     */
    protected static String fileBase;
    /**
     * Unless -c or -l fixed them, configFile and loginFile are recomputed inside the current
     * WhoDP's profile directory each time _setUserProfileDirectory runs.
     */
    protected static String configFile = null;
    private static boolean  verboseSetOnCommandLine = false;
    private static boolean  configSetOnCommandLine = false;
    protected static String loginFile = null;
    private static boolean  loginSetOnCommandLine = false;
    private static boolean  runScopeSetOnCommandLine = false;
    private static boolean  disableScopeSetOnCommandLine = false;
    /**
     * Nothing shown assigns this flag, so runScope probes only when -scope was given.
     */
    private static boolean  runDingScopeByDefault = false;
    protected static String scopeHost = null;
    private static boolean  scopeHostSetOnCommandLine = false;
    /**
     * Zero means no -sp value was given. runScope then takes the port from the site user info.
     */
    protected static int    scopePort = 0;
    private static boolean  scopePortSetOnCommandLine = false;
    protected ExternalWindow    splash;
    private DingPrefs     prefs;
    private Config              loginInfo;
    protected Vizodex           vizodex, others;
    protected Accessodex        accessodex;
    private Timer               _startupTimer;
    WhoDPService                whodpService;
    PeerCPServer                peerServer;
    HostedVizCard               myCard;
    PeerVizCard                 switchboardCard;
    MainWindow                  mainWindow;
    private java.io.File          _tempDingPortFile;

    boolean                     isOnline = false;
    boolean                     isBusy = false;
    /**
     * Zero means no usable -p value. readConfig fills it from the prefs, and startServices may
     * raise it by up to two while looking for a free port. Its final value is used by both
     * services and passed to noteDingPort.
     */
    int                         servicePort;
    /**
     * Command names sent to this object as a Target and dispatched by performCommand.
     */
    private String              SESSION_MAY_END_CMD = "_sessionMayEnd";
    private String              END_SESSION_CMD = "_endSession";
    /**
     * Written by _sessionMayEnd on the main thread, then read and reset by sessionMayEnd.
     */
    private boolean             _sessionMayEnd = false;
    private SiteUserInfo        siteUserInfo;
    private static String       commandLineUserName = null;
    /**
     * Stays empty until a WhoDP is chosen. doLogin checks for the empty string to decide whether
     * to offer help getting a WhoDP before showing the login panel.
     */
    String                      _currentWhodpString = new String();
    String                      _currentPassword = new String();
    boolean                     _currentSavePassword = false;

    /**
     * Absolute time in milliseconds before which considerRetryAssumption may retry on its own.
     * Zero closes the window, because every current time is past it.
     */
    private long                retryUntilTime;

    /**
     * Retry windows in milliseconds: 60 000 is one minute of silent retry after a lost assumption,
     * 600 000 is ten minutes after keepRetryingAssumption, and 300 000 is the five-minute deferral
     * used when the service is unavailable.
     */
    private static int              SILENT_RETRY_PERIOD    =  60 * 1000,
                    CONFIRMED_RETRY_PERIOD = 600 * 1000,
                    DEFER_RETRY_PERIOD     = 300 * 1000;

    private boolean             _loginInProgress = false;
    private Thread              _mainThread;
    private String              _lastVersion = UNKNOWN_VERSION;
    /**
     * Results of runScope. startup checks only for SCOPE_QUIT and carries on with either of the
     * other two.
     */
    public static int           SCOPE_FAILED = 111;
    public static int           SCOPE_PASSED = 222;
    public static int           SCOPE_QUIT   = 333;
    /**
     * Stays true until the first doLogin finishes. While it is true, doLoginForcePrompt treats
     * Cancel as either "keep the known WhoDP" or "exit", and it skips saving data when the WhoDP
     * changes.
     */
    private boolean         _initialLoginAttempt = true;
    /**
     * Cleared when the user cancels the first prompt for a WhoDP that is already known. startup
     * then skips its _loginWith call.
     */
    private boolean         _loginOnStartup = true;

    /**
     * Records the event-loop thread for performCommandInMainThread. The wait cursor is set before
     * the splash exists, so setMainRootView applies it to the splash's root view. startup then
     * runs later from performCommand, once the timer fires.
     */
    public void init() {
        super.init();
        dummy();
        _mainThread = Thread.currentThread();
        setWaitCursor(true);
        showSplash();
        _startupTimer = new Timer(this, "startup", STARTUP_DELAY);
        _startupTimer.start();
    }

    /**
     * Each flag that takes a value uses the next argument, and a flag left with nothing after it
     * is ignored. Non-numeric -p or -sp values become 0. The first argument that is not a flag is
     * taken as the config file, unless -c came earlier, and a later -c still replaces it. For
     * example, "-p 7000 my.cfg" sets servicePort to 7000 and configFile to "my.cfg".
     */
    public static void main(String argv[]) {
        Debug.on = false;
        Main main = new Main();
        fileBase = PlatformUtils.getFileBase();

        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            if (arg.equals("-l")) {
                i++;
                if (i < argv.length) {
                    loginFile = argv[i];
                    loginSetOnCommandLine = true;
                }
            } else if (arg.equals("-c")) {
                i++;
                if (i < argv.length) {
                    configFile = argv[i];
                    configSetOnCommandLine = true;
                }
            } else if (arg.equals("-v")) {
                verboseSetOnCommandLine = true;
            } else if (arg.equals("-p")) {
                i++;
                if (i < argv.length) {
                    try {
                        // Stored on the instance. A nonzero value here makes readConfig write this
                        // port into the prefs for the session, instead of reading the port from
                        // them.
                        main.servicePort = Integer.valueOf(argv[i]).intValue();
                    } catch (NumberFormatException e) {
                        main.servicePort = 0;
                    }
                }
            } else if (arg.equals("-u")) {
                i++;
                if (i < argv.length) {
                    commandLineUserName = argv[i];
                }
            } else if (arg.equals("-scope")) {
                runScopeSetOnCommandLine = true;
            }
            else if (arg.equals("-noscope")) {
                disableScopeSetOnCommandLine = true;
            } else if (arg.equals("-debug")) {
                Debug.on = true;
            } else if (arg.equals("-sh")) {
                i++;
                if (i < argv.length) {
                    scopeHost = argv[i];
                    scopeHostSetOnCommandLine = true;
                }
            } else if (arg.equals("-sp")) {
                i++;
                if (i < argv.length) {
                    try {
                        scopePort = Integer.valueOf(argv[i]).intValue();
                        scopePortSetOnCommandLine = true;
                    } catch (NumberFormatException e) {
                        scopePort = 0;
                    }
                }
            } else {
                if (configFile == null) {
                    configFile = arg;
                    configSetOnCommandLine = true;
                }
            }
        }

        Debug.debugln("fileBase: " + fileBase);

        // run returns only after stopRunning ends the event loop, which happens through
        // _endSession, a failed startServices, or closing the main window. The process then exits
        // with status 0.
        main.run();
        main.shutdown();
        System.exit(0);
    }

    public static String releaseName() {
        return RELEASE;
    }

    public static String internalReleaseTag() {
        return INTERNAL_RELEASE_TAG;
    }

    public static String getFileBase() {
        return fileBase;
    }

    /**
     * The -u value wins over the system user.name property. runScope uses this name as the key for
     * the per-user scope suppression setting.
     */
    public static String getUserName() {
        if (commandLineUserName == null) {
            return System.getProperty("user.name");
        } else {
            return commandLineUserName;
        }
    }

    public MainWindow getMainWindow() {
        return mainWindow;
    }

    public Vizodex getMainVizodex() {
        return vizodex;
    }

    public Vizodex getOthersVizodex() {
        return others;
    }

    public Accessodex getMainAccessodex() {
        return accessodex;
    }


    public String getScopeHost() {
        return scopeHost;
    }

    public int    getScopePort() {
        return scopePort;
    }

    public WhoDPService getWhoDPService() {
        return whodpService;
    }

    public PeerCPServer getPeerServer() {
        return peerServer;
    }

    public boolean isBusy() {
        return isBusy;
    }

    /**
     * A card that is still ASSUMING already counts as online. changeUser relies on this to decide
     * whether to reconnect after a user switch.
     */
    public boolean isOnline() {
        if (myCard == null)
            return false;
        if (myCard.status() != HostedVizCard.ASSUMED &&
                myCard.status() != HostedVizCard.ASSUMING)
            return false;
        return true;
    }

    public String getCurrentWhoDP() {
        return _currentWhodpString;
    }

    /**
     * Besides storing the string, this repoints the login and config paths. If prefs are already
     * loaded and the config path has changed, it also reloads the config, vizodex and accessodex
     * for the new user.
     */
    public void setCurrentWhoDP(String whodp) {
        _currentWhodpString = whodp;
        _setUserProfileDirectory(); // reads in new config and VZX information
    }

    public String getCurrentPassword() {
        return _currentPassword;
    }

    public void setCurrentPassword(String password) {
        _currentPassword = password;
    }

    public boolean getCurrentSavePassword() {
        return _currentSavePassword;
    }

    public void setCurrentSavePassword(boolean savePassword) {
        _currentSavePassword = savePassword;
    }

    /**
     * Returns null instead of throwing when the running Application is not a Main.
     */
    public static Main getMain() {
        Main app = null;
        try {
            app = (Main)Application.application();
        } catch (ClassCastException e) {}
        return app;
    }

    public Thread getMainThread() {
        return _mainThread;
    }

    //  Each user has a profile directory, whose path is generated from
    // each user's WhoDP URL
    public static String getUserProfileDirectory(String whodp) {
        // For example, a fileBase of "/home/u/.ding" gives "/home/u/.ding/profiles/" followed by
        // the name that PlatformUtils.fileNameForWhoDPURL derives from the WhoDP string.
        return getFileBase() +
               File.separator +
               PROFILE_DIRECTORY_BASE +
            File.separator +
            PlatformUtils.fileNameForWhoDPURL(whodp);
    }

    /**
     * Depends on the current WhoDP, so its result changes after every setCurrentWhoDP.
     */
    public static String getUserProfileDirectory() {
        Main main = (Main)Application.application();
        if (main != null) {
            return getUserProfileDirectory(main.getCurrentWhoDP());
        } else {
            return null;
        }
    }

    /**
     * Paths are computed first so that loginInfo writes to the new login file. Comparing
     * prefs.getName() with the new configFile then shows whether the user changed. While prefs is
     * still null, as during readSiteUserInfo at startup, only the paths are updated and nothing is
     * reloaded.
     */
    private void _setUserProfileDirectory(String whodp) {
        String profDir = getUserProfileDirectory(whodp);

        if (!loginSetOnCommandLine) {
            loginFile = profDir + File.separator + DEFAULT_LOGIN;
        }
        if (loginInfo != null) {
            loginInfo.setConfigOutput(loginFile);
        }
        if (!configSetOnCommandLine) {
            configFile = profDir + File.separator + DEFAULT_CONFIG;
        }
        if (prefs != null && !prefs.getName().equals(configFile)) {
            // different user, so refresh user-specific info
            readConfig();
            readVizodex();
            readAccessodex();
        }
    }

    private void _setUserProfileDirectory() {
        _setUserProfileDirectory(getCurrentWhoDP());
    }

    // create the appropriate directory for storing profile
    // information associated with this user
    private void _createUserProfileDirectory() {
        // mkdirs also creates any missing parents, such as the profiles directory itself. If it
        // fails, an alert is shown and execution continues.
        File dir = new File(getUserProfileDirectory());

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Alert.error("Unable to create user profile directory " +
                        getUserProfileDirectory());
            }
        }
    }

    public String getLastVersion() {
        return _lastVersion;
    }

    /**
     * A null version from the prefs is ignored, so _lastVersion keeps "unknown" when no earlier
     * version was recorded.
     */
    public void setLastVersion(String version) {
        if (version != null) {
            _lastVersion = version;
        }
    }

    /*
     *  Display a splash
     */
    protected void showSplash() {
        // On Solaris the splash is a titled window. Other platforms use the ExternalWindow
        // constructor that takes the argument 0.
        if (PlatformUtils.getPlatformName().equals("Solaris")) {
            splash = new ExternalWindow();
            splash.setTitle("Ding!");
        }
        else {
            splash = new ExternalWindow(0);
        }
        ((View)splash.rootView()).setBuffered(true);
        // The splash becomes the main root view until startup swaps in the main window. This lets
        // the wait cursor show on it.
        setMainRootView(splash.rootView());
        splash.setOwner(this);
        // Turns the 336 by 228 content area, the size the splash bitmap fills, into an outer
        // window size that includes the frame.
        Size size = splash.windowSizeForContentSize(336, 228);
        splash.sizeTo(size.width, size.height);
        splash.center();
        Bitmap splashBitmap =
            Bitmap.bitmapNamed("style/splash.gif", true, false);
        splash.addSubview(new BitmapView(splashBitmap));
        splash.show();
    }

    /**
     * The shortcuts are checked in order. Stored results that are not the placeholder and contain
     * no 'F' pass unless -scope is given. -noscope passes. A missing suppression setting is stored
     * as "no". Suppression passes unless -scope is given. Without -scope, and with the default
     * flag off, the check passes. Otherwise the firewall is probed, and any 'F' anywhere in the
     * result string counts as failure.
     */
    public int runScope() {
        if (!runScopeSetOnCommandLine &&
            !siteUserInfo.getScopeResults().equals("Ding! Scope not yet run") &&
            siteUserInfo.getScopeResults().lastIndexOf('F') == -1) {
            // We already have successful results and no command line request
            return SCOPE_PASSED;
        }

        if (disableScopeSetOnCommandLine) {
            return SCOPE_PASSED;
        }

        // A missing setting is written back at once, so later runs and the dialog below see an
        // explicit "no".
        String suppressDingScope = siteUserInfo.getSuppressDingScope();

        if (suppressDingScope == null) {
            suppressDingScope = "no";
            siteUserInfo.setSuppressDingScope(getUserName(), suppressDingScope);
        }

        if (suppressDingScope.equals("yes") && !runScopeSetOnCommandLine) {
            return SCOPE_PASSED;
        }

        if (!runScopeSetOnCommandLine && !runDingScopeByDefault) {
            return SCOPE_PASSED;
        }

        // Set the scopeHost and scopePort
        if (scopeHost == null)
            scopeHost = siteUserInfo.getScopeHost();
        // The -sh and -sp values take precedence. Only a host still null or a port still 0 is
        // filled in from the site user info.
        if (scopePort == 0)
            scopePort = siteUserInfo.getScopePort();

        Debug.debugln("Running network scope against: " + scopeHost + ":" + scopePort);

        // Probes the port this client will serve on: the -p value if one was given, otherwise the
        // port from DingPrefs.
        int probedPort = (servicePort != 0 ? servicePort : DingPrefs.servicePort());
        String results = ProbeFirewall.runTest(scopeHost, scopePort, probedPort,
                verboseSetOnCommandLine);
        Debug.debugln("Scope results: " + results);

        siteUserInfo.setScopeResults(results);
        // Storing the results lets the next launch skip probing through the first shortcut, as
        // long as this run passed.
        siteUserInfo.writeData();

        if (results.indexOf('F') == -1) {
            return SCOPE_PASSED;
        }

        // Each pass shows the help dialog with the failing results URL-encoded into its link and
        // saves the suppression checkbox the user leaves. Quit ends the session, Ignore returns
        // SCOPE_FAILED, and any other close probes again and repeats until a result has no 'F'.
        do {
            ScopeInfoWindow scopeInfo =
                    new ScopeInfoWindow(scopeHost,
                                        scopePort,
                                        siteUserInfo.getDingScopeHelpURL() +
                                            "&Results=" +
                                            URLEncoder.encode(results));
            scopeInfo.setSuppressFirewallCheck(suppressDingScope.equals("yes"));
            scopeInfo.showModally();
            suppressDingScope = (scopeInfo.getSuppressFirewallCheck() ? "yes" : "no");
            siteUserInfo.setSuppressDingScope(getUserName(), suppressDingScope);
            siteUserInfo.writeData();
            if (scopeInfo.quitPressed()) {
                // endSession disposes the windows and stops the event loop, and startup then
                // returns at once because of the SCOPE_QUIT check.
                endSession();
                return SCOPE_QUIT;
            }
            if (scopeInfo.ignorePressed()) {
                return SCOPE_FAILED;
            }
            Debug.debugln("Running network scope against: " + scopeHost + ":" + scopePort);

            results = ProbeFirewall.runTest(scopeHost, scopePort, probedPort,
                                            verboseSetOnCommandLine);
            Debug.debugln("Scope results: " + results);

            siteUserInfo.setScopeResults(results);
            siteUserInfo.writeData();
        } while (results.indexOf('F') != -1);

        return SCOPE_PASSED;
    }

    /**
     * The order matters. Site info must exist before runScope reads it. doLogin(false) picks the
     * user before readConfig, so the right profile config is loaded. The main window and both
     * services must exist before the card, groups and login that use them. The splash goes only
     * after the login attempt.
     */
    protected void startup() {

        // Load and register all dinglet handler classes
        installDinglets();
        readSiteUserInfo();

        // Run the scope
        if (runScope() == SCOPE_QUIT)
            return;

        // Gather login information without logging in yet
        doLogin(false);
        readConfig();

        createMainWindow();       // Create the display

        // Reached when three consecutive ports fail for PeerCP, or when the WhoDP service cannot
        // start.
        if (!startServices()) {
            Alert.error(
"Ding is unable to secure the network services it needs. Please check your internet connection and make sure no other copies of Ding are running, then try again.");
            stopRunning();
            return;
        }


        // Load group info, and configure the main vizodex
        readVizodex();
        readAccessodex();

        createMyCard();
        // Publishes the port that actually bound, which can be up to two above the configured one
        // after probing in startServices.
        PlatformUtils.noteDingPort(servicePort);
        // The watcher list becomes the card's access policy and is matched against the main group,
        // so both must be loaded by this point.
        myCard.accessPolicy = accessodex;
        accessodex.setOwner(myCard);
        accessodex.setMatchedVizodex(vizodex);

        // History is kept per profile. doLoginForcePrompt and changeUser point it at a new profile
        // when the user switches.
        HistoryStore.init(getUserProfileDirectory());

        // Login to WhoDP
        if (_loginOnStartup) {
            _loginWith(_currentWhodpString, _currentPassword);
        }

        // Rip down splash, initialize mainWindow's Vizodices
        splash.dispose();
        // Cleared so that nothing later can reach the disposed splash window.
        splash = null;

        mainWindow.setMainVizodex(vizodex);
        mainWindow.setAccessodex(accessodex);

        // Creates the Temporary group now and registers it with the main window, so that
        // addPending can put unknown peers into it.
        _getUnknownGroup();     // for our stray peers

        // finish application setup

        setMainRootView(((ExternalWindow)mainWindow).rootView());

        System.gc();            // for good measure

        ((DingWindow)mainWindow).show();

        PlatformUtils.initialize(this);
        PlatformUtils.win32EnableTrayIcon();
        setWaitCursor(false);
    }

    protected void shutdown() {
    }

    /**
     * When no root view exists yet, only the flag is stored. setMainRootView applies it once a
     * root view is installed.
     */
    public static void setWaitCursor(boolean waiting) {
        _waitCursorOn = waiting;
        RootView rootView = Application.application().mainRootView();
        if (rootView != null) {
            if (_waitCursorOn) {
                rootView.setOverrideCursor(3);
            }
            else {
                rootView.removeOverrideCursor();
            }
        }
    }

    /**
     * Returns the same cursor value that setWaitCursor installs as an override while waiting, and
     * 0 otherwise.
     */
    public static int getCursor() {
        return _waitCursorOn ? 3 :
                0;
    }

    public void setMainRootView(RootView newRootView) {
        super.setMainRootView(newRootView);
        setWaitCursor(_waitCursorOn);
    }

    /**
     * Installs each dinglet handler. composeDing later looks handlers up by aspect through
     * PeerCPRegistry.
     */
    protected void installDinglets() {
        IMDinglet.install();
        ChatDinglet.install();
        FileXferDinglet.install();
        MIMEDinglet.install();
        NewPeerDinglet.install();
        AppDinglet.install();
    }

    /**
     * If the site user info records a last login, the profile paths point at that user before any
     * config is read.
     */
    protected void readSiteUserInfo() {
        siteUserInfo = new SiteUserInfo();
        String lastLogin = siteUserInfo.getLastLogin();
        if (lastLogin != null) {
            _setUserProfileDirectory(lastLogin);
        }
    }

    /**
     * Loaded on first use when startup has not yet done it.
     */
    public SiteUserInfo getSiteUserInfo() {
        if (siteUserInfo == null) {
            readSiteUserInfo();
        }
        return siteUserInfo;
    }

    /**
     * The first call creates the prefs. Later calls point them at the new configFile and reset
     * them. The version handling records the version this config last ran with and then stamps the
     * current tag. For example, a stored "v9" leaves getLastVersion returning "v9" while the prefs
     * now hold "v10".
     */
    protected void readConfig() {
        if (prefs == null) {
            prefs = DingPrefs.setDingPrefs(configFile);
        } else {
            prefs.setConfigOutput(configFile);
            prefs.reset();
        }

        if (servicePort == 0) {
            servicePort = DingPrefs.servicePort();
        } else {

            // the user specified a port on the command line,
            // we'll store that for this session
            DingPrefs.setServicePort(servicePort);
        }
        setLastVersion(DingPrefs.version());
        DingPrefs.setVersion(internalReleaseTag());
    }

    public void createMainWindow() {
        mainWindow = new MainWindow(this);
    }

    /**
     * A port of 0 ends the process with status 1. PeerCP gets three tries on consecutive ports.
     * For example, if 5000 fails and 5001 binds, servicePort becomes 5001. If 5000, 5001 and 5002
     * all fail, the result is false with servicePort left at 5002.
     */
    public boolean startServices() {
        if (servicePort == 0) {
            Alert.error("Bad WhoDP service port: 0\nExiting...");
            System.exit(1);
        }

        // Try up to three consecutive ports for the PeerCP server
        int probeCount = 0;
        while (true) {
            try {
                peerServer = new PeerCPServer(servicePort, this, false, null);
                peerServer.startup();
            } catch (IOException e) {
                Debug.println("Couldn't start up PeerCP on port " + servicePort);

                if (++probeCount >= 3) {
                    return false;
                } else {
                    servicePort++;
                }
                continue;
            }

            break;
        }

        // The WhoDP service uses the same port number that the PeerCP server just bound. It keeps
        // its entities in a hash map collection and is given this application's event loop.
        whodpService = new WhoDPService(servicePort);
        whodpService.verifier = new PeerWhoDPVerifier(whodpService);
        whodpService.setSoftware(SOFTWARE_ID);
        whodpService.entityManager.entities = new HashMapEntityCollection();
        whodpService.setEventLoop(eventLoop());

        ConfigurableExpPolicy expPolicy = new ConfigurableExpPolicy(whodpService);
        // Expiration bounds for published sessions (45 to 200 seconds) and related sessions (5 to
        // 10 seconds), taking the values as milliseconds, as the note on the first one shows.
        expPolicy.pubSessionMin = 45000; // every 45 seconds
        expPolicy.pubSessionMax = 200000;
        expPolicy.relSessionMin = 5000;
        expPolicy.relSessionMax = 10000;
        whodpService.expirationPolicy = expPolicy;

        try {
            whodpService.startup();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the string unchanged on platforms other than Windows NT and Windows 95. Otherwise
     * "file:" has length 5, so index 7 sits just after "file:/X". For example, "file:/C|/d/x"
     * becomes "C:/d/x" and is then turned into a URL, and "file:/d/x" becomes "c:/d/x" and is
     * turned into a URL. "file:/C:/d/x" matches no branch and is kept as it is. Strings too short
     * for the index checks throw, and every exception is rethrown as MalformedURLException.
     */
    private String _patchVizodexUrl(String vizodexUrl)
    throws MalformedURLException {
        if (!PlatformUtils.getPlatformName().equals("Windows NT") &&
             !PlatformUtils.getPlatformName().equals("Windows 95"))
            return vizodexUrl;

        try {
            String fileScheme = "file:";
            String correction = fileScheme + "/";
            String triShurikens = "file:///";
            int fileSchemeLength = fileScheme.length();
            int length = fileSchemeLength + 1;
            int tripleSlashLength = triShurikens.length();

            // First handle file: URLs with a '|' after the drive letter,
            // which should really be a ':'.
            if (vizodexUrl.charAt(length + 1) == '|') {

                vizodexUrl = vizodexUrl.substring(length, vizodexUrl.length());
                vizodexUrl = vizodexUrl.replace('|', ':');
                vizodexUrl = PlatformUtils.getFileNameAsURL(vizodexUrl);
            }

            // Handle URLs that begin with 'file:///' and have a | after
            // the drive letter
            else if (vizodexUrl.startsWith(triShurikens) &&
                     (vizodexUrl.charAt(tripleSlashLength + 1) == '|'))
                vizodexUrl = correction +
                    vizodexUrl.substring(tripleSlashLength);

            // Handle file: URLs that have no drive letter or colon
            else if (vizodexUrl.startsWith(correction) &&
                     (vizodexUrl.charAt(fileSchemeLength + 2) != ':') &&
                     (vizodexUrl.charAt(fileSchemeLength + 2) != '|'))
                vizodexUrl = PlatformUtils.getFileNameAsURL(
                    "c:" + vizodexUrl.substring(fileSchemeLength));

            // Lastly, turn plain paths into file URLs
            else if (!vizodexUrl.startsWith(correction))
                vizodexUrl = PlatformUtils.getFileNameAsURL(vizodexUrl);

        }
        catch (Exception e) {
            throw new MalformedURLException("Bad URL: " + vizodexUrl);
        }

        return vizodexUrl;
    }

    public void readVizodex() {
        boolean    haveGroups = false;

        // Create the vizodex and load its contents
        if (vizodex == null) {
            // The first call creates the group, and later calls, made when the user changes, empty
            // it before reloading. The Temporary group is only emptied and is not reloaded.
            vizodex = new Vizodex();
        } else {
            vizodex.clear();
        }

        if (others != null) {
            others.clear();
        }
        try {

            // On windows, patch up the URL in case it needs it. The config file
            // may have a bum path.

            String url = _patchVizodexUrl(DingPrefs.mainVizodex());

            // The config is rewritten only when patching actually changed the stored URL. The URL
            // built below therefore always uses the patched value.
            if (!url.equals(DingPrefs.mainVizodex())) {
                DingPrefs.setMainVizodex(url);
                DingPrefs.write();
            }

            vizodex.setURL(new URL(DingPrefs.mainVizodex()));
            vizodex.setAutoSaveInterval(120000);        // 2 min. default
        } catch (MalformedURLException e) {
            Alert.error("Fatal Error, illegal main vizodex URL: " +
                        DingPrefs.mainVizodex() +
                        ".\n\nYour config file, \n\n" +
                        configFile +
                        "\n\nis probably corrupt. It is recommended that you delete this file before restarting Ding!");
            // The alert is followed by an exit with status 0.
            System.exit(0);
        }

        // When the path names a file that does not exist, an empty group file is written and
        // nothing is read.
        if ((vizodex.getPath() != null) &&
                !(new File(vizodex.getPath())).exists()) {
            // no vizodex file yet, so create one
            vizodex.write();
            return;
        }
        // A false result raises an alert, and startup carries on with whatever was loaded.
        haveGroups = vizodex.read();
        if (!haveGroups) {
            Alert.error("Error reading main Vizodex: " + DingPrefs.mainVizodex());
        }
    }

    /**
     * Follows the same reload and URL-patching steps as readVizodex, but there is no step that
     * creates a missing file first. A false result from read only raises an alert.
     */
    public void readAccessodex() {
        if (accessodex == null) {
            accessodex = new Accessodex(this);
            accessodex.setRealName(WATCHER_LIST_TITLE);
        } else {
            accessodex.clear();
        }

        try {

            // On windows, patch up the URL in case it needs it. The config file
            // may have a bum path.

            String url = _patchVizodexUrl(DingPrefs.mainAccessodex());

            if (!url.equals(DingPrefs.mainAccessodex())) {
                DingPrefs.setMainAccessodex(url);
                DingPrefs.write();
            }

            accessodex.setURL(new URL(DingPrefs.mainAccessodex()));
            accessodex.setAutoSaveInterval(120000);   // 2 min. default
        } catch (MalformedURLException e) {
            Alert.error("Fatal Error, illegal main accessodex URL: " +
                        DingPrefs.mainAccessodex() +
                        ".\n\nYour config file, \n\n" +
                        configFile +
                        "\n\nis probably corrupt. It is recommended that you delete this file before restarting Ding!");
            System.exit(0);
        }

        if (!accessodex.read()) {
            Alert.error("Error reading Accessodex: " +
                        DingPrefs.mainAccessodex());
        }
    }

    //
    //        Become connected, even if we're not online.
    //        This is used for implicit subscriptions from
    //        incoming Ding or incoming subscribers
    //
    public void subscribeMainVizodex() {
        // The switchboard card is subscribed too, but only once setSwitchboard has created it.
        vizodex.subscribeThrough(whodpService);
        if (switchboardCard != null) {
            switchboardCard.beginSubscriptionThrough(whodpService);
        }
    }

    public void unsubscribeMainVizodex() {
        vizodex.unsubscribe();
        if (switchboardCard != null) {
            switchboardCard.unsubscribe();
        }
    }

    protected void setSwitchboard() {
                URL switchURL;
                try {
                        switchURL = new URL(myCard.getWhodpURL(), "/");
                } catch (MalformedURLException e) {
                        Debug.printException(e);
                        return;
                }

                switchboardCard = PeerVizCard.cardFor(switchURL);
                mainWindow.setSwitchboard(switchboardCard);
    }

    /**
     * Closes the retry window and records this WhoDP as the last and a known login in the site
     * info. The profile directory is created before prefs.writeData, because the config file lives
     * there unless -c points elsewhere.
     */
    public void        assertMyOnlineIdentity() {
        retryUntilTime = 0;
        setSwitchboard();
        whodpService.setWhodpIdentity(myCard);
        myCard.setPeercpURL(peerServer.getServerBase());
        siteUserInfo.setLastLogin(_currentWhodpString);
        siteUserInfo.addLogin(_currentWhodpString);

        if (!siteUserInfo.writeData()) {
            Debug.debugln("Warning: unable to write site user info file " +
                    siteUserInfo.getName());
        }

        _createUserProfileDirectory();
        prefs.writeData();
    }

    public void clearMyOnlineIdentity() {
        whodpService.setWhodpIdentity(null);
    }

    /**
     * A lost assumption opens a one-minute window and retries at once. An UNABLE_TO_ASSUME status
     * retries only inside the window. If the service was unavailable, a retry is scheduled five
     * minutes ahead and the window is stretched 30 000 ms past it. For example, at time T the
     * retry runs at T+300000 and the window ends at T+330000. Otherwise it retries only if the
     * card says retrying might help, and every other status gives false.
     */
    public boolean considerRetryAssumption()
    {
        if (myCard.status() == HostedVizCard.LOST_ASSUMPTION)
        {
            retryUntilTime = System.currentTimeMillis() + SILENT_RETRY_PERIOD;
            tryAssumption();
            return true;
        }
        else if (myCard.status() == HostedVizCard.UNABLE_TO_ASSUME)
        {
            if (!insideAutoRetryPeriod()) {
                return false;
            }

            if (myCard.errorCode() == ReplyMessage.SERVICE_UNAVAILABLE) {
                Debug.debugln("Deferring assumption retry");
                long deferUntil = System.currentTimeMillis() + DEFER_RETRY_PERIOD;
                whodpService.scheduleAction(new RetryAssumptionAction(myCard, this),
                                            deferUntil);
                myCard.setPendingRetry();
                // keep the retry period open until the deferral ends,
                // plus a little slack
                retryUntilTime = deferUntil + DEFER_RETRY_PERIOD / 10;
                return true;
            }

            // Automatically retry only if the retry criteria match

            if (myCard.retryMightHelp() && insideAutoRetryPeriod()) {
                tryAssumption();
                return true;
            }
        }

        return false;
    }

    /**
     * The window is open only while the current time is strictly before retryUntilTime. A value of
     * 0 therefore always gives false.
     */
    public boolean insideAutoRetryPeriod() {
        boolean retVal;
        if (System.currentTimeMillis() >= retryUntilTime) {
            retVal = false;
        } else {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Opens the longer ten-minute window and retries at once.
     */
    public void keepRetryingAssumption() {
        retryUntilTime = System.currentTimeMillis() + CONFIRMED_RETRY_PERIOD;
        tryAssumption();
    }

    /**
     * The card starts out marked available, and its WhoDP URL is set later by tryAssumption.
     */
    protected void createMyCard() {
        //
        //        Set up my vizcard to represent me.
        //
        myCard = new HostedVizCard();
        PersonalPresence.becomeAvailable(myCard);

        mainWindow.setMyCard(myCard);
    }

    protected void setLoginInProgress(boolean inProgress) {
        _loginInProgress = inProgress;

    }

    protected boolean isLoginInProgress() {
        return _loginInProgress;
    }

        public void doLogin() {
                doLogin(true);
        }

    /**
     * The check and the setting of the flag happen together in one synchronized block, so a nested
     * call returns at once. The WhoDP is set before decrypting, because the profile directory it
     * selects is the decryption key. Any unexpected exception is printed and ignored, so the flag
     * below is always cleared.
     */
    public void doLogin(boolean loginNow) {
        // prevent concurrent calls to doLogin, which could be triggered
        // by callbacks during message pump
        synchronized(this) {
            if (isLoginInProgress()) {
                return;
            }
            setLoginInProgress(true);
        }

        try {
            boolean loginSuccess = false;
            if ((loginFile != null) &&
                (new File(loginFile)).isFile()) {
                loginInfo = new Config(loginFile);
                try {
                    setCurrentWhoDP(loginInfo.get("whodp").trim());
                    _currentPassword =
                        Cipher.decrypt(loginInfo.get("password").
                                trim(), getUserProfileDirectory());
                    _currentSavePassword =
                        loginInfo.get("savePassword").equals("true");
                    loginSuccess = true;

                    // Make the login
                    if (_currentSavePassword && loginNow) {
                        _loginWith(_currentWhodpString, _currentPassword);
                    }
                } catch (ConfigBadPathException e) {
                    // A bad path in the login file raises an alert only when saving the password
                    // is already on. The user is then prompted, because loginSuccess stays false.
                    if (_currentSavePassword) {
                        Debug.printException(e);
                        Alert.error("Bad entry in login file, please " +
                                "re-enter your login information if prompted.");
                    }
                } catch (BadCipherTextException e) {
                    Debug.printException(e);
                    Alert.error("Unable to decrypt saved password, please re-enter your login information when prompted.");
                }
            }

            // On failure, ask for the userid and password to be entered
            if (!loginSuccess) {
                // With no WhoDP known, the user is first offered help getting one. Declining quits
                // and exits the process.
                if (_currentWhodpString.equals("")) {
                    // no WhoDP known yet, so offer help in getting one
                    // before showing the login panel
                    if (!NeedWhoDPWindow.obtainWhoDPURL(true, siteUserInfo)) {
                        userQuit();
                        stopRunning();
                        shutdown();
                        System.exit(0);
                    }
                }
                doLoginForcePrompt(loginNow);
            }
        } catch(Exception e) {
            Debug.printException(e, true);
            Debug.debugln("IGNORED");
        }

        // After the first attempt, a Cancel in the login window returns false instead of exiting.
        _initialLoginAttempt = false;

        synchronized(this) {
            setLoginInProgress(false);
        }
    }

    public void obtainWhoDPURL() {
        _obtainWhoDPURL(siteUserInfo.getRegistrationURL());
    }

    // use when help needed to get a WhoDP URL, virtually always at registration
    private void _obtainWhoDPURL(String urlString) {
        PlatformUtils.displayURL(urlString);
    }

    public boolean doLoginForcePrompt() {
        return doLoginForcePrompt(true);
    }

    /**
     * Scans every login recorded in the site info. When no site info has been read, the answer is
     * false.
     */
    private boolean _isKnownWhoDP(String whodp) {
        if (siteUserInfo != null) {
            Enumeration logins = siteUserInfo.getAllLogins();
            while (logins.hasMoreElements()) {
                if (((String)logins.nextElement()).equals(whodp)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Register opens the WhoDP help and shows the prompt again, as many times as it is pressed. On
     * the first attempt, Cancel keeps a known WhoDP without logging in and exits for an unknown
     * one. Later, Cancel returns false and changes nothing. Every other path, including that
     * first-attempt Cancel with a known WhoDP, takes the values from the window and returns true.
     */
    public boolean doLoginForcePrompt(boolean loginNow) {

        // Display the dialog
        LoginWindow loginWindow = new LoginWindow(this);
        loginWindow.showModally(_currentWhodpString, _currentSavePassword);

        // Cancel or Register was pressed
        while (loginWindow.cancelPressed() ||
                loginWindow.registerPressed()) {

            // A cancel at session start keeps a known WhoDP without
            // logging in; an unknown one ends the session
            if (loginWindow.cancelPressed()) {
                if (_initialLoginAttempt) {
                    if (_isKnownWhoDP(loginWindow.getWhodp())) {
                        loginNow = false;
                        _loginOnStartup = false;
                    } else {
                        Alert.error("Unknown WhoDP URL: " +
                                    loginWindow.getWhodp());
                        userQuit();
                        stopRunning();
                        shutdown();
                        System.exit(0);
                    }
                } else {
                    return false;
                }
                break;
            }

            // Get and connect to a WhoDP
            Object obj = null;
            NeedWhoDPWindow.obtainWhoDPURL(false, siteUserInfo);

            // Redisplay the login dialog
            loginWindow = new LoginWindow(this);
            loginWindow.showModally(_currentWhodpString, _currentSavePassword);
        }

        // The current user's prefs and groups must be written before setCurrentWhoDP below,
        // because that call reloads them from the new profile and clears what is in memory now.
        if (!_initialLoginAttempt && (getCurrentWhoDP() != null) &&
            !getCurrentWhoDP().equals(loginWindow.getWhodp())) {
            // Switching to a different WhoDP, so save the current
            // session info first.
            DingPrefs.getDingPrefs().writeData();
            vizodex.write();
            accessodex.write();
            HistoryStore.init(getUserProfileDirectory(loginWindow.getWhodp()));
        }
        setCurrentWhoDP(loginWindow.getWhodp());
        _currentPassword = loginWindow.getPassword();
        _currentSavePassword = loginWindow.getSavePassword();

        // Make the login
        if (loginNow) {
            _loginWith(_currentWhodpString, _currentPassword);
        }

        return true;
    }

    /**
     * Writes the WhoDP and the savePassword flag as "true" or "false". The password is added only
     * when saving is on, encrypted with the current profile directory as the key, which matches
     * the decryption in doLogin. A bad path still attempts the write, so two alerts can appear.
     */
    public void saveLoginFile() {

        Config info = new Config();
        info.setConfigOutput(loginFile);
        try {
            info.put("whodp", _currentWhodpString);
            if (_currentSavePassword) {
                info.put("password",
                        Cipher.encrypt(_currentPassword, getUserProfileDirectory()));
            }
            info.put("savePassword",
                    new Boolean(_currentSavePassword).toString());
        } catch (ConfigBadPathException e) {
            Debug.printException(e);
            Alert.error("Error writing login file " + loginFile);
        }
        if (!info.writeData()) {
            Alert.error("Error writing login file " + loginFile);
        }
    }

    /**
     * The online state is captured before disconnecting. Everything is saved, and autosave stays
     * off while the prompt may swap profiles. The client reconnects if it was online before or if
     * the prompt returned true, so a later Cancel while offline leaves the client disconnected.
     */
    public void changeUser() {
        boolean reconnect = isOnline();
        userDisconnect();
        DingPrefs.getDingPrefs().writeData();
        vizodex.write();
        accessodex.write();
        vizodex.setAutoSaveEnabled(false);
        accessodex.setAutoSaveEnabled(false);
        boolean newParams = doLoginForcePrompt(false);
        vizodex.setAutoSaveEnabled(true);
        accessodex.setAutoSaveEnabled(true);
        HistoryStore.init(getUserProfileDirectory());
        if (reconnect || newParams) {
            _loginWith(_currentWhodpString, _currentPassword);
        }
    }

        /**
         * Writes the watcher list if one exists and alerts with its URL if the write fails.
         */
        private void _saveAccessodex() {
                if (accessodex != null) {
                        if (!accessodex.write()) {
                                Alert.error("Error writing access file " +
                				accessodex.getURL().toString());
                        }
                }
        }

        /**
         * Writes the main group only if it was modified, and alerts with its URL if the write
         * fails.
         */
        private void _askToSaveVizodex() {
                if (vizodex != null &&
                    vizodex.isModified()) {

                        String vizodexName;

                        if ((vizodexName = vizodex.getName()) == null ||
                            vizodexName.equals("")) {
                                vizodexName = vizodex.getRealName();
                        }

                        if (!vizodex.write()) {
                                Alert.error("Error saving Vizodex to " +
                				vizodex.getURL().toString());
                        }
                }
        }

    public void run() {
        super.run();
        _isMouseButtonDown = false;
    }

    // Target: timer callbacks

    public void performCommand(String name, Object argObject) {
        if (name.equals("startup")) {
            _startupTimer.stop();
            startup();
        } else if (name.equals(SESSION_MAY_END_CMD)) {
            _sessionMayEnd();
        } else if (name.equals(END_SESSION_CMD)) {
            _endSession();
        } else {
            Debug.debugln("Main: Unknown command " + name);
        }
    }

    /**
     * With wait set on the main thread, the command is called directly, because waiting there
     * would block the loop that has to run it. Other threads block until the loop has run it.
     * Without wait, the command is only queued.
     */
    public void performCommandInMainThread(Target target, String cmd,
            Object arg, boolean wait) {
        if (wait) {
            if (Thread.currentThread() == _mainThread) {
                target.performCommand(cmd, arg);
            } else {
                performCommandAndWait(target, cmd, arg);
            }
        } else {
            performCommandLater(target, cmd, arg);
        }
    }

    /**
     * Give subviews a chance to tear down overlaying graphics
     *        during mouse down and up events
     */
    public void willProcessEvent(Event e) {
        if (e.type() == -1) {           // mouse down
            if (_isMouseButtonDown) {
                e.setProcessor(this);
            }
            _isMouseButtonDown = true;
            MainWindow mainW = getMainWindow();
            if (mainW != null) {
                mainW.teardownCheck((MouseEvent)e);
            }
            PopupMenu.teardownCheck(e);
        } else if (e.type() == -3) {    // mouse up
            if (!_isMouseButtonDown) {
                e.setProcessor(this);
            }
            _isMouseButtonDown = false;
        }
    }

    //---- Processing user input from MainWindow options menu ----

    public void userConnect() {
        doLogin();
    }

    /**
     * Every step is null-checked, so this can run from _endSession or changeUser even when startup
     * never got far. It unsubscribes both groups, stops the hosted assumption and clears the
     * card's "on" flag.
     */
    public void userDisconnect() {
        if (vizodex != null) {
            vizodex.unsubscribe();
        }
        if (others != null) {
            others.unsubscribe();
        }

        if (myCard != null) {
            myCard.stopAssumingThrough(whodpService);
            myCard.setBoolFor("on", false);
        }
    }

    public void userBeAvailable() {
        PersonalPresence.becomeAvailable(myCard);
    }

    public void userBeBusy() {
        PersonalPresence.becomeUnavailable(myCard);
    }

    /**
     * The session ends only if every secondary window agreed to close.
     */
    public void userQuit() {
        if (sessionMayEnd()) {
            endSession();
        }
    }

    //---- end processing user input ----

    //
    //         Asks every window other than the main one whether it
    //         may close.
    //
    public boolean sessionMayEnd() {
        // querying whether the session may end must be done in the main
        // event loop thread because while polling it processes events
        performCommandInMainThread(this, SESSION_MAY_END_CMD, null, true);
        // With wait set, the command has already run by this point, so the field holds this
        // request's answer.
        boolean retVal = _sessionMayEnd;
        _sessionMayEnd = false; // so other requests don't see past results
        return retVal;
    }

    /**
     * Works on a copy of the window list because dispose changes it. Each secondary window is
     * raised and hidden, and one that stays visible stops the loop and makes the result false. For
     * example, with three windows where the second refuses, the first is disposed, the second
     * stays and the third is never asked.
     */
    private void _sessionMayEnd() {
        //
        //         Hide all of Ding!'s frames and ask them if they mind.
        //         If anyone minds, the session may not end.
        //
        boolean frameOk = true;

        netscape.util.Enumeration windows = ((Vector)externalWindows().clone()).elements();
        while (frameOk && windows.hasMoreElements()) {
            ExternalWindow curWindow = (ExternalWindow)windows.nextElement();
            if (curWindow != mainWindow) {
                curWindow.moveToFront();
                curWindow.hide();
                frameOk = frameOk && !curWindow.isVisible();
                if (frameOk) {
                    curWindow.dispose();
                }
            }
        }
        _sessionMayEnd = frameOk;
    }

    public void endSession() {
        _endSession();
    }

    /**
     * PeerCP is shut down and the secondary windows are disposed before the disconnect. The short
     * default retry policy is installed before userDisconnect, so the messages it sends give up
     * quickly. Data is saved and history closed before two seconds of event flushing, and only
     * then is the loop stopped.
     */
    private void _endSession() {

        PlatformUtils.endSession();
        if (peerServer != null) {
            peerServer.shutdown();
        }
        if (mainWindow != null) {
            ((DrawingSequence)MainWindow.Spinner).stop();
        }

        // dispose of the other windows first
        netscape.util.Enumeration windows = ((Vector)externalWindows().clone()).elements();
        while (windows.hasMoreElements()) {
            ExternalWindow curWindow = (ExternalWindow)windows.nextElement();
            if (curWindow != mainWindow) {
                curWindow.dispose();
            }
        }

        // hide the main window, looks quicker to the user
        if (mainWindow != null) {
            ((DingWindow)mainWindow).hide();
        }

        // shorten retries so shutdown doesn't linger
        WhoDPMessage.setDefaultRetryPolicy(new SimpleRetryPolicy(4, 400));

        userDisconnect();

        _saveAccessodex();
        _askToSaveVizodex();

        // Close stream for tracking detail views
        HistoryStore.shutdown();

        // Flush pending UI events for 2 seconds to allow remote
        // connections to shut down
        _flushEventsFor(2000);

        // kill the event loop, thus ending the client
        stopRunning();
    }

    // flushes events from the application event loop for n milliseconds.
    private void _flushEventsFor(int n) {
        long limitMerlin = System.currentTimeMillis() + n;
        EventLoop ding = null;

        ding = application().eventLoop();

        while (System.currentTimeMillis() < limitMerlin) {
            if (ding.peekNextEvent() != null) {
                ding.processEvent(ding.getNextEvent());
            }

            // give other threads run time to clean up
            else {

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * An aspect with no registered handler does nothing. The first peer becomes the primary peer,
     * so an empty vector makes firstElement throw.
     */
    public void composeDing(String aspect, java.util.Vector peers,
                            int mimeType, int chunkSize) {
        Dinglet dinglet =
            (Dinglet)(PeerCPRegistry.getHandler(aspect));

        if (dinglet == null) {
            return;
        }

        dinglet.setPrimaryPeer((PeerVizCard)(peers.firstElement()));
        dinglet.setParent(this);

        dinglet.compose(this, peers);
    }

//---- Routines for accessing file information ----

    private static String _localFilename(String filename) {
        return new StringBuffer(
                String.valueOf(fileBase)).append(File.separator).append(
                                filename).toString();
    }

    /**
     * Created once, from a file under fileBase that all profiles share, and registered with the
     * main window. If the URL cannot be built, the error is logged and null is returned.
     */
    private Vizodex _getUnknownGroup() {
        if (others == null) {
            URL unknownGroupURL;
            try {
                unknownGroupURL =
                    new URL("file", "", _localFilename("Temporary.viz"));
                others = new Vizodex(unknownGroupURL);
                others.setRealName(UNKNOWN_GROUP_NAME);
                mainWindow.setOtherVizodex(others);
            } catch (MalformedURLException e) {
                Debug.printException(e, true);
                return null;
            }
        }
        return others;
    }

//---- Support for modal login with a WhoDP ----

    /* Submit the supplied information to WhoDP. Assuming the operation
       is successful, the reassumption hook will handle actually setting
       up WhoDP. This is a semi-asynchronous call.
    */
    private void _loginWith(String vceURLString, String password) {
        setCurrentWhoDP(vceURLString);
        _currentPassword = password;
        retryUntilTime = 0;
        tryAssumption();
    }

    /**
    Try to register the whodp URL with this machine
     */
    public void tryAssumption() {
        URL vceURL;
        try {
            vceURL = new URL(_currentWhodpString);
        } catch (MalformedURLException e) {
            vceURL = null;
        }
        myCard.setWhodpURL(vceURL);
        myCard.clearErrors();
        String passwordDigest = Cipher.digest(_currentPassword);
        myCard.assumeHostingThrough(whodpService, passwordDigest, true);
    }

    void doBusy() {
            myCard.setBoolFor("available", false);
    }

    void doAvailable() {
            myCard.setBoolFor("available", true);
    }

    /**
     * Changes the card only on a transition, and the synchronization keeps the check and the
     * update of isBusy together. enterAvailableState works the same way in the other direction.
     */
    public synchronized void enterBusyState() {
        if (!isBusy)
        {
            doBusy();
            isBusy = true;
        }
    }

    public synchronized void enterAvailableState() {
        if (isBusy)
        {
            doAvailable();
            isBusy = false;
        }
    }

    /**
     * Brings isBusy back in line with the card's "available" flag when the two disagree. For
     * example, an available card with isBusy true sets isBusy to false.
     */
    void adjustBusyButton()
    {
        if (isBusy && myCard.boolFor("available"))
        {
            isBusy = false;
        }
        else if (!isBusy && !myCard.boolFor("available"))
        {
            isBusy = true;
        }
    }

    /**
     * Pumps the event loop directly until the menu closes. An exception from an event is logged
     * and the loop carries on, so one failing handler does not end the modal session.
     */
    public void modalPopupMenuSession(PopupMenu menu, int x, int y) {
        menu.popupAbsolute(x, y);
        beginModalSessionForView(menu);
        drawAllDirtyViews();
        while (menu.isUp()) {
            Event e = eventLoop().getNextEvent();
            try {
                eventLoop().processEvent(e);
            } catch (Exception exception) {
                Debug.printException(exception, true);
                Debug.debugln("Restarting modal PopupMenu event loop");
            }
        }
        endModalSessionForView(menu);
    }

    // WindowOwner

    public boolean windowWillShow(Window w) {
        return true;
    }

    public void windowDidShow(Window w) {
    }

    public boolean windowWillHide(Window w) {
        return true;
    }

    /**
     * Closing the main window stops the event loop, after which main shuts down and exits.
     */
    public void windowDidHide(Window w) {
        // when user closes main window, close down application
        if (w == mainWindow) {
            stopRunning();
        }
    }

    public void windowDidBecomeMain(Window w) {
    }

    public void windowDidResignMain(Window w) {
    }

    public void windowWillSizeBy(Window w, Size s) {
    }

    // DingletHarness
    public HostedVizCard hostedVizCard() {
        return myCard;
    }

    /**
     * Reuses a card that is already known. A new card starts subscribing only while the hosted
     * card is connected.
     */
    public PeerVizCard cardForURL(URL vizcardURL) {
        PeerVizCard existingCard = Vizodex.findPeer(vizcardURL);
        if (existingCard == null) {
            // need to create a card and start managing the subscription
            existingCard = PeerVizCard.cardFor(vizcardURL);
            if (myCard.isConnected()) {
                existingCard.beginSubscriptionThrough(whodpService);
            }
        }
        return existingCard;
    }

    public void addPending(Dinglet dinglet) {
        addPending(dinglet, true);
    }

    /**
     * Does nothing without a dinglet or a primary peer. A peer not in the main group, not the
     * switchboard and not already in Temporary is added to Temporary and subscribed. The busy
     * sound plays when the client is online but unavailable, and the normal ding plays otherwise.
     */
    public void addPending(Dinglet dinglet, boolean retrySubscribe) {
        PeerVizCard newPending;
        if ((dinglet == null) ||
            ((newPending = dinglet.primaryPeerCard()) == null)) {
            return;
        }

        newPending.addPendingEvent(dinglet);

        // Peers that aren't known yet go into the temporary group
        if (!vizodex.containsPeer(newPending)                        // not in main vizodex
                && switchboardCard != newPending                                // not the server
                && !_getUnknownGroup().containsPeer(newPending)        // not already known
           ) {
            _getUnknownGroup().addPeer(newPending);
            newPending.beginSubscriptionThrough(whodpService);
        }

        if (retrySubscribe)
        {
            myCard.considerRetryingSubscription(newPending);
        }

        if (myCard.isOnline() && !myCard.isAvailable())
        {
            DingSoundSet.play("sounds.busyDing");
        }
        else
        {
            DingSoundSet.play("sounds.ding");
        }
    }

    public void handledDinglet(Dinglet newDing) {
    }

    public void acceptFile(String cookie)
    {
    }

    /**
     * The lookup goes through the static Vizodex.findPeer, not through the main group instance.
     */
    public PeerVizCard findPeer(URL whodpUrl) {
        getMainVizodex();
        return Vizodex.findPeer(whodpUrl);
    }

    public void alertError(String message) {
        Alert.error(message);
    }

    public void alertNotify(String message) {
        Alert.notify(message);
    }

    void dummy() {};
}
