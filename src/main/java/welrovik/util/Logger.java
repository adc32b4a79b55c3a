package welrovik.util;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Interface to system logging services (Returns file names, etc.).
 *
 * This is a singleton class.
 */
public class Logger implements Identified {
    
    public final static String CONFIG_ROOT = "logger";
    public final static String CONFIG_SVCS = "services";
    public final static String CONFIG_DIR = "dir";
    
    // Singleton instance.
    private static Logger _instance;
    
    // mapping from services names to logging services.
    private Hashtable _services;
    
    // the default service.
    private LoggerService _default;
    
    // top-level directory for logging services.
    private String _dir;
    
    // get Singleton instance.
    public static Logger getLogger() {
	// The constructor stores itself in _instance, so the result of new need not be kept.
	if (_instance == null) {
	    new Logger();
	}
	return _instance;
    }
    
    public String getLogBaseDir() {
	return _dir;
    }
    
    public OID getOID() {
	return OID.LOGGER;
    }
    
    // constructor for Singleton
    private Logger() {
	
	// Assigned first, so getLogger() returns this object even if config reading below fails
	// partway.
	_instance = this;
	
	_services = new Hashtable(20);
	
	Config config = null;
	/* getConfig.get() can throw an exception */
	try {
	    config = Config.getConfig();
	    // Reads "logger.dir". A missing or non-String value throws, leaving _dir null and no
	    // services created.
	    _dir = config.get(CONFIG_ROOT + Config.SEPARATOR + CONFIG_DIR);
	    // Guarantees a trailing '/', so a file name can be appended to _dir directly.
	    if (!_dir.endsWith("/"))
		_dir += "/";

	    Debug.debugln("Creating log services...");
	    
	    // Every key under "logger.services" names one service. A service that fails to build is
	    // reported and skipped; the rest are still created.
	    for (Enumeration e = config.list(CONFIG_ROOT+Config.SEPARATOR+CONFIG_SVCS); 
		 e.hasMoreElements() ; ) {
		
		String serviceName = (String)e.nextElement();
		
		Debug.debugln("Creating log service "+serviceName);
		
		try {
		    LoggerService ls = new LoggerService( serviceName, _dir );
		    
		    _services.put( serviceName, ls );
		    
		} catch (MalformedConfigDataException mcde) {
		    
		    System.err.println("### Logger: Config data for service "+serviceName
				       +" is bogus.  Config data follows " + mcde.getMessage());
		    
		} catch (IOException ioe) {
		    
		    System.err.println("### Logger: Couldn't open log file for service "+serviceName);
		    
		} catch (FilerException fe) {
		    
		    System.err.println("### Logger: Couldn't get log file for service "+serviceName);
		    
		}
		
	    }
	    Debug.debugln("");
	} catch (ConfigBadPathException e) {
	    System.err.println("### Logger: couldn't read my data from Config!");
	}
    }
    
    /**
     * Writes a simple log entry to the named service.
     */
    public void log( String serviceName, String logData ) {
	LoggerService svc = (LoggerService)_services.get(serviceName);
	if ( svc != null ) {
	    svc.log( logData );
	} else {
	    // Unknown or failed services don't throw. The entry goes to debug output with a timestamp.
	    Debug.debugln("(Uninitialized log service "+serviceName
			  +") msg: ["+new Date().toString()
			  +"] "+logData);
	}
    }
    
    
    /**
     * Just like a simple log entry, except allows easy logging
     * of exception types and stack traces.
     * header, exception type, message, stack trace, etc.
     */
    
    public void logException( String serviceName, Throwable t ) {
	LoggerService svc = (LoggerService)_services.get(serviceName);
	if ( svc != null ) {
	    svc.logException(t);
	}
	// Always echoed to stderr, even after a configured service has logged it.
	System.err.println("@"+serviceName
			   +(svc == null? " (Uninitialized)" : "")
			   +" ["+new Date().toString()
			   +"] "+" Exception: "+ t.getClass().getName()
			   +"\nmessage: "+ t.getMessage());
    }
    
}
