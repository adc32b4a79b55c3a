package welrovik.ding.client;

import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.Phrame;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * Holds and manages the site information for the Ding! client.
 */
public class SiteUserInfo extends Config {


    /**
     * Name of default site registration resouce.
     */
    public final static String DEFAULT_SITE_USER_INFO = "site.cfg";

    /**
     * Name of obsolete site registration resource.
     */
    public final static String OBSOLETE_SITE_USER_INFO = "site.users";

    /**
     * Key for the last login property.
     */
    public final static String LAST_LOGIN = "lastLogin";

    /**
     * Field controlling automatic DingScope launch for each user login.
     */
    public final static String SUPPRESS_DINGSCOPE = "suppressDingScope";

    /**
     * Default user key used when no user name is given.
     */
    public final static String DEFAULT_USER = "user";

    /**
     * Key for the all logins property.
     */
    public final static String ALL_LOGINS = "allLogins";

    /**
     * Ding! Scope host for DingWindow connection.
     */
    public final static String SCOPE_HOST_PATH = "DingScopeHost";

    /**
     * Default host (FQDN) for Ding! Scope server.
     */
    public final static String DEFAULT_SCOPE_HOST = "scope.vendor.example";

    /**
     * Ding! Scope port for DingWindow connection.
     */
    public final static String SCOPE_PORT_PATH = "DingScopePort";

    /**
     * Default port for Ding! Scope.
     */
    public final static String DEFAULT_SCOPE_PORT = "2222";

     /**
      * Storage location for Ding! Scope results.
      */
     public final static String SCOPE_RESULTS_PATH = "DingScopeResults";

    /**
     * Default Ding! Scope results.
     */
    public final static String DEFAULT_SCOPE_RESULTS = "Ding! Scope not yet run";

    /**
     * Key for the registered product key.
     */
    public final static String PRODUCT_KEY = "productKey";

    /**
     * Main entry point for all documenation links.
     */
    public final static String DOCUMENTATION_BASE_PATH = "DocumentationURLs";

    /**
     * Documentation base default.
     */
    public final static String DEFAULT_DOCUMENTATION_BASE_URL = "http://www.vendor.example/cgi-bin/redirect.cfm?Product=Ding&Version=" + URLEncoder.encode("v10") + "&Type=";

    /**
     * Config resource path for login help documenation link.
     */
    public final static String LOGIN_HELP_PATH = DOCUMENTATION_BASE_PATH + Config.SEPARATOR + "LoginHelp";

    /**
     * Default login help documentation link.
     */
    public final static String DEFAULT_LOGIN_HELP_URL = DEFAULT_DOCUMENTATION_BASE_URL + "LoginHelp";

    /**
     * Config resource path for javaVM help documenation link.
     */
    public final static String JAVAVM_HELP_PATH = DOCUMENTATION_BASE_PATH + Config.SEPARATOR + "JavaVMHelp";

    /**
     * Default JavaVM help documenation link.
     */
    public final static String DEFAULT_JAVAVM_HELP_URL = DEFAULT_DOCUMENTATION_BASE_URL + "JavaVMHelp";

    /**
     * Config resource path for user guide documentation link.
     */
    public final static String USER_GUIDE_PATH = DOCUMENTATION_BASE_PATH + Config.SEPARATOR + "UserGuide";

    /**
     * Default user guide help documentation link.
     */
    public final static String DEFAULT_USER_GUIDE_URL = DEFAULT_DOCUMENTATION_BASE_URL + "UserGuide";

    /**
     * Config resource path for DingScopeHelp documentation link.
     */
    public final static String DING_SCOPE_HELP_PATH = DOCUMENTATION_BASE_PATH + Config.SEPARATOR + "DingScopeHelp";

    /**
     * Default DingScopeHelp documentation link.
     */
    public final static String DEFAULT_DING_SCOPE_HELP_URL = DEFAULT_DOCUMENTATION_BASE_URL + "DingScopeHelp";


    /**
     * Registration URL.
     */
    public final static String REGISTRATION_URL_PATH = "registrationURL";
    /**
     * This is built from the documentation base with Type=Registration, as the help URLs are with
     * their own Type values. For example, DEFAULT_LOGIN_HELP_URL ends in "&Type=LoginHelp".
     */
    public final static String DEFAULT_REGISTRATION_URL = DEFAULT_DOCUMENTATION_BASE_URL + "Registration";
    public final static String REGISTRATION_URL_NAME_PATH = "registrationURLName";
    public final static String DEFAULT_REGISTRATION_URL_NAME = "Examplesoft";
    public final static String REGISTRATION_URL_INFO_PATH = "registrationURLInfo";
    public final static String DEFAULT_REGISTRATION_URL_INFO = "Free for evaluation and noncommercial use!";

    public final static String ALTERNATE_REGISTRATION_PATH = "alternateRegistration";

    /**
     * Determines whether site configuration exists.
     *
     * @return true if configuration file exists, else false
     */
    public static boolean exists() {
        // This checks only that site.cfg is present under the file base, not that it can be read
        // or parsed.
        return (new File(Main.getFileBase() + File.separator + SiteUserInfo.DEFAULT_SITE_USER_INFO)).exists();
    }


    /**
     * Creates a new site config manger and sets its path. This method is
     * used when the internals of the manager need to create a config
     * manager for this resource (used by migrate()).
     *
     * @param configPath the path to the configuration.
     */
    public SiteUserInfo(String configPath) {
        // This loads the given path without directory creation or migration. _migrate uses it to
        // open site.users.
        super(null, null, configPath);
    }

    /**
     * Creates the default site config, creating the profile directory if
     * needed and migrating the obsolete site file.
     */
    public SiteUserInfo() {
        // Directory creation and migration follow super so that addLogin and setLastLogin act on
        // this config. A failure to create the directory is only logged, and construction
        // continues.
        super(null, null, Main.getFileBase() + File.separator + SiteUserInfo.DEFAULT_SITE_USER_INFO);
        File base = new File(Main.getFileBase());
        if (!base.exists() && !base.mkdirs()) Debug.println("Unable to create site profile directory " + Main.getFileBase());
        _migrate();
    }

    /**
     * Attempt to migrate site.users to this new config file. The site.users
     * file is deleted as a side effect.
     *
     */
    private void _migrate() {
        // This runs on every default construction. Once site.users has been deleted, it does
        // nothing.
        String cfgSitePath = Main.getFileBase() + File.separator + SiteUserInfo.OBSOLETE_SITE_USER_INFO;
        File cfgFile = new File(cfgSitePath);
        if (cfgFile.exists()) {
            // The path constructor skips _migrate, so this second instance only reads site.users
            // through the same accessors.
            SiteUserInfo oConfig = new SiteUserInfo(cfgSitePath);
            if (!oConfig._isCorrupt()) {
                // Add all old registered logins to the new config
                for (Enumeration usersEnum = oConfig.getAllLogins(); usersEnum.hasMoreElements(); ) {
                    String user = (String)usersEnum.nextElement();
                    addLogin(user);
                }
                // Copy over all the old last logins not already set in the new config
                try {
                    // Keys listed under lastLogin are taken as they appear in the old file and
                    // used directly as the path segment for the lookup below.
                    for (Enumeration lastEnum = oConfig.list(LAST_LOGIN); lastEnum.hasMoreElements(); ) {
                        String userKey = (String)lastEnum.nextElement();
                        String user = URLDecoder.decode(userKey);
                        // Only users with no last login in this config take the old value, so
                        // entries already in site.cfg take precedence over site.users.
                        if (getLastLogin(user) == null) {
                            setLastLogin(user, oConfig.get(LAST_LOGIN + SEPARATOR + userKey));
                        }
                    }
                } catch (ConfigBadPathException e) { Debug.printException(e, true); Debug.debugln("IGNORED"); }

            }
            // The obsolete file is deleted whether or not it was merged. A file judged corrupt is
            // dropped without its logins or last logins being copied.
            cfgFile.delete();
        }
    }


    /**
     * Migration routine depends on the format the old file was in with
     * respect to URL encoding of user name keys. The file contains encoded
     * user names if:
     *
     *    1. version != unknown, or
     *    2. if username equal its encoded value.
     *
     * The file is corrupt if
     *    1. version = unknown, and
     *    2. username values not equal to their URLEncoded value.
     *
     * @return true if cfg file is corrupt and therefore not loaded, else false
     */
    private boolean _isCorrupt() {
        // The verdict rests on the last run version and the current user name, not on the file's
        // contents. For example, with last version "unknown" and user name "john doe", which
        // encodes to "john+doe", the file counts as corrupt. A name such as "john" encodes to
        // itself and passes.
        if ((Main.getMain().getLastVersion().equals("unknown")) &&
            (!Main.getUserName().equals(URLEncoder.encode(Main.getUserName())))) {
            return true;
        }
        return false;
    }


    /**
     * Set values to defaults.
     */
    public void setDefaults() {
        // Base defaults are written first, then the site keys. A key set in both ends with the
        // value written here.
        super.setDefaults();
        try {
            put(REGISTRATION_URL_PATH, DEFAULT_REGISTRATION_URL);
            put(REGISTRATION_URL_NAME_PATH, DEFAULT_REGISTRATION_URL_NAME);
            put(REGISTRATION_URL_INFO_PATH, DEFAULT_REGISTRATION_URL_INFO);
            put(SCOPE_HOST_PATH, DEFAULT_SCOPE_HOST);
            put(SCOPE_PORT_PATH, DEFAULT_SCOPE_PORT);
            put(SCOPE_RESULTS_PATH, DEFAULT_SCOPE_RESULTS);
            // An empty Phrame gives getAllLogins and addLogin a list to enumerate and append to
            // before any login is registered.
            put(ALL_LOGINS, new Phrame());
            put(JAVAVM_HELP_PATH, DEFAULT_JAVAVM_HELP_URL);
            put(LOGIN_HELP_PATH, DEFAULT_LOGIN_HELP_URL);
            put(DING_SCOPE_HELP_PATH, DEFAULT_DING_SCOPE_HELP_URL);
            put(USER_GUIDE_PATH, DEFAULT_USER_GUIDE_URL);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("IGNORED");}
    }


    /**
     * Retrieve ding! scope host.
     *
     * @return ding! scope host
     */
    public String getScopeHost() {
        try {
            return get(SiteUserInfo.SCOPE_HOST_PATH);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getScopeHost returns null"); }
        // This is reached only when the path is bad, so callers receive null.
        return null;
    }


    /**
     * Set Ding Scope host.
     *
     * @param host Ding Scope host name
     */
    public void setScopeHost(String host) {
        try {
            // A null or empty host restores DEFAULT_SCOPE_HOST rather than clearing the entry. The
            // port and results setters follow the same rule.
            if ((host == null) || (host.equals(""))) {
                put(SiteUserInfo.SCOPE_HOST_PATH, SiteUserInfo.DEFAULT_SCOPE_HOST);
            } else {
                put(SiteUserInfo.SCOPE_HOST_PATH, host);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("IGNORED"); }
    }


    /**
     * Retrieve ding! scope port.
     *
     * @return Ding Scope port
     */
    public int getScopePort() {
        try {
            // Only a bad path yields 0. setScopePort does not check its value, so a stored value
            // that is not a decimal integer raises NumberFormatException out of this method.
            return (Integer.valueOf(get(SiteUserInfo.SCOPE_PORT_PATH))).intValue();
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getScopePort returns null"); }
        return 0;
    }


    /**
     * Set Ding Scope port.
     *
     * @param port Scope port
     */
    public void setScopePort(String port) {
        try {
            if ((port == null) || (port.equals(""))) {
                put(SiteUserInfo.SCOPE_PORT_PATH, SiteUserInfo.DEFAULT_SCOPE_PORT);
            } else {
                put(SiteUserInfo.SCOPE_PORT_PATH, port);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("IGNORED"); }
    }


    /**
     * Retrieve ding! scope results.
     *
     * @return Ding Scope results
     */
    public String getScopeResults() {
        try {
            return get(SiteUserInfo.SCOPE_RESULTS_PATH);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getScopeResults returns null"); }
        return null;
    }


    /**
     * Set Ding Scope results.
     *
     * @param results Ding Scope results
     */
    public void setScopeResults(String results) {
        try {
            if ((results == null) || (results.equals(""))) {
                put(SiteUserInfo.SCOPE_RESULTS_PATH, SiteUserInfo.DEFAULT_SCOPE_RESULTS);
            } else {
                put(SiteUserInfo.SCOPE_RESULTS_PATH, results);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("IGNORED"); }
    }


    /**
     * Retrieve the flag indicating whether DingScope should be suppressed at client startup.
     *
     * @param user the profile for which flag has been retrieved
     * @return the suppression flag, else null
     */
    public String getSuppressDingScope(String user) {
        try {
            if ((user != null) && (!user.equals(""))) {
                // The user name is URL-encoded into one key segment, and setSuppressDingScope
                // encodes it the same way, so both sides must match. A null or empty user reads
                // the shared DEFAULT_USER entry.
                String userKey = URLEncoder.encode(user);
                return get(SUPPRESS_DINGSCOPE + SEPARATOR + userKey);
            }
            return get(SUPPRESS_DINGSCOPE + SEPARATOR + DEFAULT_USER);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getSuppressDingScope returns null"); }
        return null;
    }


    /**
     * Retrieve the flag indicating whether DingScope should be suppressed for
     * the current user at client startup.
     *
     * @return the suppression flag, else null
     */
    public String getSuppressDingScope() {
        // The current user comes from Main.getUserName(). A null or empty name falls back to the
        // DEFAULT_USER entry.
        return getSuppressDingScope(Main.getUserName());
    }


    /**
     * Sets the DingScope suppression flag for a user.
     *
     * @param user the profile for which flag has been set
     * @param value true if suppressing this user, else false
     */
    public void setSuppressDingScope(String user, String value) {
        try {
            if ((user != null) && (!user.equals(""))) {
                String userKey = URLEncoder.encode(user);
                put(SUPPRESS_DINGSCOPE + SEPARATOR + userKey, value);
            } else {
                put(SUPPRESS_DINGSCOPE + SEPARATOR + DEFAULT_USER, value);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("IGNORED"); }
    }

    /**
     * Get the registration URL.
     *
     * @return the registration URL
     */
    public String getRegistrationURL() {
        try {
            return get(REGISTRATION_URL_PATH);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getRegistrationURL returns null"); }
        return null;
    }


    /**
     * Set the registration URL.
     *
     * @param registrationURL the new registration URL.
     */
    public void setRegistrationURL(String registrationURL) {
        try {
            if ((registrationURL == null) || (registrationURL.equals(""))) {
                put(REGISTRATION_URL_PATH, DEFAULT_REGISTRATION_URL);
            } else {
                put(REGISTRATION_URL_PATH, registrationURL);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("setRegistrationURL: bad config path"); }
    }

    /**
     * Get the login help URL.
     *
     * @return the login help URL
     */
    public String getLoginHelpURL() {
        try {
            return get(LOGIN_HELP_PATH);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getLoginHelpURL returns null"); }
        return null;
    }


    /**
     * Set the login help URL.
     *
     * @param loginHelpURL the new login help URL.
     */
    public void setLoginHelpURL(String loginHelpURL) {
        try {
            if ((loginHelpURL == null) || (loginHelpURL.equals(""))) {
                put(LOGIN_HELP_PATH, DEFAULT_LOGIN_HELP_URL);
            } else {
                String loginHelpPathKey = loginHelpURL;
                put(LOGIN_HELP_PATH, loginHelpPathKey);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("setLoginHelpURL: bad config path"); }
    }


    /**
     * Get the javaVM help URL.
     *
     * @return the JavaVM help URL
     */
    public String getJavaVMHelpURL() {
        try {
            return get(JAVAVM_HELP_PATH);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getJavaVMHelpURL returns null"); }
        return null;
    }


    /**
     * Set the javaVM help URL.
     *
     * @param javaVMHelpURL the new javaVM help URL.
     */
    public void setJavaVMHelpURL(String javaVMHelpURL) {
        try {
            if ((javaVMHelpURL == null) || (javaVMHelpURL.equals(""))) {
                put(JAVAVM_HELP_PATH, DEFAULT_JAVAVM_HELP_URL);
            } else {
                String javaVMPathKey = javaVMHelpURL;
                put(JAVAVM_HELP_PATH, javaVMPathKey);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("setJavaVMHelpURL: bad config path"); }
    }


    /**
     * Get the user guide URL.
     *
     * @return the user guide URL
     */
    public String getUserGuideURL() {
        try {
            return get(USER_GUIDE_PATH);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getUserGuideURL returns null"); }
        return null;
    }


    /**
     * Set the user guide URL.
     *
     * @param userGuideURL the new user guide URL.
     */
    public void setUserGuideURL(String userGuideURL) {
        try {
            if ((userGuideURL == null) || (userGuideURL.equals(""))) {
                put(USER_GUIDE_PATH, DEFAULT_USER_GUIDE_URL);
            } else {
                String userGuidePathKey = userGuideURL;
                put(USER_GUIDE_PATH, userGuidePathKey);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("setUserGuideURL: bad config path"); }
    }


    /**
     * Get the Ding Scope help URL.
     *
     * @return the Ding Scope help URL
     */
    public String getDingScopeHelpURL() {
        try {
            return get(DING_SCOPE_HELP_PATH);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getDingScopeHelpURL returns null"); }
        return null;
    }


    /**
     * Set the DingScope help URL.
     *
     * @param dingScopeURL the new DingScope help URL.
     */
    public void setDingScopeHelpURL(String dingScopeURL) {
        try {
            if ((dingScopeURL == null) || (dingScopeURL.equals(""))) {
                put(DING_SCOPE_HELP_PATH, DEFAULT_DING_SCOPE_HELP_URL);
            } else {
                String scopeHelpPathKey = dingScopeURL;
                put(DING_SCOPE_HELP_PATH, scopeHelpPathKey);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("setDingScopeHelpURL: bad config path"); }
    }


    /**
     * Get the last login for the specified user.
     *
     * @param user the user to fetch the last login for. May be null.
     * @return the last login for the specified user, else null if not found.
     */
    public String getLastLogin(String user) {
        try {
            if ((user != null) && (!user.equals(""))) {
                // This uses the same encoding as setLastLogin. For example, "john doe" is looked
                // up as lastLogin + SEPARATOR + "john+doe".
                String userKey = URLEncoder.encode(user);
                return get(LAST_LOGIN + SEPARATOR + userKey);
            }
            return get(LAST_LOGIN + SEPARATOR + DEFAULT_USER);
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("getLastLogin returns null"); }
        return null;
    }


    /**
     * Get the last login for the current user.
     *
     * @return the last login for the current user, else null if not found.
     */
    public String getLastLogin() {
        return getLastLogin(Main.getUserName());
    }


    /**
     * Set the last login for the specified user.
     *
     * @param user the user to remember the last login for. May be null for defaulting.
     * @param lastLogin the last login for the specified user.
     */
    public void setLastLogin(String user, String lastLogin) {
        try {
            if ((user != null) && (!user.equals(""))) {
                String userKey = URLEncoder.encode(user);
                put(LAST_LOGIN + SEPARATOR + userKey, lastLogin);
            } else {
                // A null or empty user shares the single DEFAULT_USER entry with every other
                // unnamed caller.
                put(LAST_LOGIN + SEPARATOR + DEFAULT_USER, lastLogin);
            }
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("IGNORED"); }
    }


    /**
     * Set the last login for the current user.
     *
     * @param lastLogin the last login for the current user.
     */
    public void setLastLogin(String lastLogin) {
        setLastLogin(Main.getUserName(), lastLogin);
    }


    /**
     * Return enumeration of all registered logins.
     *
     * @return Enumeration of all registered logins, else null
     */
    public Enumeration getAllLogins() {
        try {
            // ALL_LOGINS must hold a Phrame. Any other stored object makes this cast throw
            // ClassCastException, which is not caught here.
            return ((Phrame)getObject(ALL_LOGINS)).elements();
        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("Returning null"); }
        return null;
    }


    /**
     * Register a login if it is not already registered.
     *
     * @param user the login name
     */
    public void addLogin(String user) {
        boolean userFound = false;
        // This is a linear scan with case-sensitive equals, so a login already present is not
        // added twice. The user must be non-null whenever any login is registered, since equals is
        // called on it. Logins are kept as given, not URL-encoded, unlike the lastLogin keys.
        for (Enumeration e = getAllLogins(); e.hasMoreElements();) {
            if (user.equals((String)e.nextElement())) {
                userFound = true;
                break;
            }
        }
        if (!userFound) {
            try {
                add(ALL_LOGINS, user);
            } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("IGNORED"); }
        }
    }


    /**
     * Retrieve registered product.
     *
     * @return registered product
     */
    public String getProductKey() {
        try {
            // A missing product key is an expected state. The bad path is logged as not an error,
            // and null is returned.
            return get(PRODUCT_KEY);

        } catch (ConfigBadPathException e) { Debug.printException(e); Debug.debugln("This is not an error."); }
        return null;
    }


    /**
     * Modify product key.
     *
     * @param productKey the new product key
     */
    public void setProductKey(String productKey) {
        try {
            // The value is stored as given, without the null or empty defaulting that the other
            // setters apply.
            put(PRODUCT_KEY, productKey);

        } catch (ConfigBadPathException e) { Debug.printException(e, true); Debug.debugln("IGNORED"); }
    }
}
