/*
 * Reads directory service definitions from preferences into two tables keyed by each service's
 * configured name: one holds every service and the other only the enabled ones. For each entry in
 * the directory list, the config keys are built from the entry and the field name. Logo and URL
 * are optional, and any other missing or malformed field skips only that service. The lookup
 * methods run init on first use, and the watcher created at class load runs init again whenever
 * prefs change, rebuilding both tables.
 */
package welrovik.ding.ldap;

import welrovik.ding.client.DingPrefs;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

import netscape.application.Bitmap;

/** Read-only class for Directory information.
 */
public abstract class Directory {

	/** The standard port for an LDAP directory service. */
	public final static int LDAP_PORT = 389;
	
	/**
	 * First segment of every config path; for a list entry x, the host key is "directory",
	 * SEPARATOR, x, SEPARATOR, "host".
	 */
	private final static String CFG_ROOT = "directory";
	
	public final static String CFG_NAME = "name";			// required
	public final static String CFG_HOST = "host";			// required
	public final static String CFG_PORT = "port";			// required
	public final static String CFG_SEARCHBASE = "searchbase";	// required
	public final static String CFG_ACTIVE = "enabled";		// required
	public final static String CFG_LOGO_IMAGE = "logoImage";	// optional
	public final static String CFG_URL = "url";			// recommended

	/**
	 * Holds every defined service, enabled or not, and is replaced on each init.
	 */
	private static Hashtable _services = null;
	/** List of enabled services.  Both lists use the service name as keys. */
	private static Hashtable _activeServices = null;
	
	/**
	 * Becomes true only after init completes; the lookups check it so the first call triggers a
	 * load.
	 */
	private static boolean _inited = false;

	/** watches for changes to prefs. */
	private static DirectoryChangeWatcher _watcher = null;
	
	static {
		// Set up here so a change to prefs reloads both tables without a caller asking.
		_watcher = new DirectoryChangeWatcher();
	}

	/** loads up initial configuration from prefs
	 */
	public static synchronized void init()
	{
		Config cfg = DingPrefs.getDingPrefs();
		// Fresh tables mean a service removed from prefs disappears on reload.
		_services = new Hashtable(17);
		_activeServices = new Hashtable(17);

		for (Enumeration e = DingPrefs.directoryList();
		     e.hasMoreElements();) {
			// Placeholder shown in the error message if reading the name itself fails.
			String group = "(Unknown directory service)";
			try {
				String name = (String)e.nextElement();
				String root = new StringBuffer(CFG_ROOT).append(Config.SEPARATOR).append(name).append(Config.SEPARATOR).
					toString();
				
				group = cfg.get(new StringBuffer(root).append(CFG_NAME).toString());
				
				Debug.println(new StringBuffer("Adding directory service ").append(group).toString());
				
				String host = cfg.get(new StringBuffer(root).append(CFG_HOST).toString());
				
				String searchbase = cfg.get(new StringBuffer(root).append(CFG_SEARCHBASE).toString());

				// A non-numeric port throws NumberFormatException, which skips this service.
				int port = Integer.parseInt(cfg.get(new StringBuffer(root).append(CFG_PORT).toString()));

				String enabled = cfg.get(new StringBuffer(root).append(CFG_ACTIVE).toString());

				DirectoryService s = new DirectoryService(host, port, searchbase);
				try {
					// A missing logo key only clears the logo; the service is still added.
					s.setLogo(Bitmap.bitmapNamed(cfg.get(new StringBuffer(root).append(CFG_LOGO_IMAGE).toString())));
				} catch (ConfigBadPathException cbpe) {
					s.setLogo(null);
				}
				try {
					s.setURL(cfg.get(new StringBuffer(root).append(CFG_URL).toString()));
				} catch (ConfigBadPathException cbpe) {
					s.setURL(null);
				}
				
				// Two entries with the same name leave only the later one.
				_services.put(group, s);
				// Only the exact string "yes" enables a service; any other value leaves it defined
				// but inactive.
				if ("yes".equals(enabled))
					_activeServices.put(group, s);
				
			} catch (ConfigBadPathException cbpe) {
				System.err.println(new StringBuffer(
					"Malformed config data for directory service ")
					.append(group).toString());
			} catch (NumberFormatException nfe) {
				System.err.println(new StringBuffer(
					"Malformed config data for directory service ")
					.append(group).toString());
			}
		}

		_inited = true;
	}//init

	/** lists all defined service groups
	 */
	public static synchronized Enumeration listDirectoryServices()
	{
		if (!_inited)
			init();
		
		return _services.keys();
	}//listDirectoryServices

	/** lists active service group names
	 * use getDirectoryService to get an actual DirectoryService object
	 */
	public static synchronized Enumeration listActiveDirectoryServices()
	{
		if (!_inited)
			init();
		return _activeServices.keys();
	}//listActiveDirectoryServices

	/** gets a named service */
	public static synchronized DirectoryService getDirectoryService(String name)
	{
		if (!_inited)
			init();

		// Looks only among enabled services, so a disabled or unknown name yields null.
		return (DirectoryService)_activeServices.get(name);
	}//getDirectoryService
}//Directory
