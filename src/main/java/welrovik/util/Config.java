package welrovik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Encapsulation of system configuration data as a persistent tree of
 * phrames (see Phrame for details.)
 * 
 * In order to maintain global uniqueness, the Config object contains
 * one root and therefore represents a single phrame.  Config data's
 * root merely represents trunk of the tree of configuration data; by
 * nature of the data's tree structure, the "root" node may contain
 * lists and pairs that may themselves be Config roots, because they
 * are in fact merely nodes in one large tree.  The individual systems
 * that use Config objects may thus be given a subtree of
 * configuration data that appears completely independent of the rest
 * of the system's configuration data.
 *
 * This Config object expects a "Key" object that can be
 * interpreted as a path to the desired node in the tree of Phrames.
 */
public class Config
{
    /** default name of Config file */
    public static final String DEFAULT_CONFIG_FILE = "config.data";

    /**
     * Source name and also the output target. reset() ends with setConfigOutput on this field, so
     * a null name becomes DEFAULT_CONFIG_FILE for writing.
     */
    private String _cfgFileOrURL = DEFAULT_CONFIG_FILE;
    /**
     * Non-null only when the current name parses as a URL. isReadable() and writeData() choose
     * between the URL and file branches by this field.
     */
    private URL _cfgURL;

    ConfigDefaultsI _factoryDefaults;
    
    // URL or name of file from which site default settings are read.
    String _siteDefaults;
    
    /** Separator between the keys of a config path */
    public static char SEPARATOR = '.';
    
    /**
     * Shared instance. Either setConfig overload replaces it, and getConfig() creates it lazily.
     */
    private static Config _instance;

    private Phrame _root;

    /** 
     * Factory to provide an interface for setting a default
     * config object. A subclass can implement an application
     * specific config object here.
     */
    public static Config setConfig(String readfilename) {
	_instance = new Config(readfilename);
	return _instance;
    }

    /** 
     * If you have implemented an application specific config,
     * put this code in the startup module to assign the application
     * specific config as the default.
     */
    public static Config setConfig(Config appconfig) {
	_instance = appconfig;
	return _instance;
    }

    /** Do not access config with 'new Config(file)'. */
    public static Config getConfig()
    {
	if (_instance == null) {
	    // A null name means no data file is read here. Output still defaults to
	    // DEFAULT_CONFIG_FILE.
	    _instance = new Config(null);
	}
	return _instance;
    }

    /** Creates an empty, untied Config object. */
    public Config()
    {
	this(null, null, null);
    }
    
    /**
     * Constructor.  Creates a new Config object and populates it
     * from the given external data source.
     * If the source does not exist,
     * then an empty Config is returned.
     */
    public Config(String fileName)
    {
	this(null, null, fileName);
    }

    /**
     * Creates a new Config object and attempts to populate
     * it from the following sources, in order (where later
     * data overrides earlier data.)
     * <br>1. Explicit default values set by the setDefaults() method.
     * <br>2. user file-based factory defaults from siteDefaults
     * file or URL.
     * <br>3. user file-based current config data from 'fileOrURL.'
     * <p>
     * If you want an empty config, call setDefaults() on the object.
     * <p>
     * If you want a simple file-based default mechanism:
     * <br>a. extend Config and override setDefaults().
     * <br>b. pass the name of your siteDefault file or URL when
     *        constructing for the first time.
     * @param factoryDefaultsSetter the object from which factory 
     * default values are set by calling factoryDefaultsSetter.setDefaults(this).
     */
    public Config(ConfigDefaultsI factoryDefaultsSetter,
		  String siteDefaults, String fileOrURL)
    {
	_factoryDefaults = factoryDefaultsSetter;
	_siteDefaults = siteDefaults;
	_cfgFileOrURL = fileOrURL;
	reset();
    }
    
    /**
     * Resets a Config object by clearing its data and 
     * reloading it from all of its possible data sources.
     * See the Config(df) constructor for details.
     */
    public void reset()
    {
	// The root is replaced first, so a reset starts empty. Each merge that follows overrides
	// values set before it.
	_root = new Phrame();
	if (_factoryDefaults == null) {
	    setDefaults();
	} else {
	    // A supplied ConfigDefaultsI is used in place of this object's own setDefaults().
	    _factoryDefaults.setDefaults(this);
	}
	// Empty and unreadable names are skipped, so a missing source leaves earlier values in place.
	if (_siteDefaults != null && !_siteDefaults.equals("") && _isReadable(_siteDefaults)) {
	    merge(_readPhrameFromPath(_siteDefaults));
	}
	if (_cfgFileOrURL != null && !_cfgFileOrURL.equals("")
	    && _isReadable(_cfgFileOrURL)) {
	    merge(_readPhrameFromPath(_cfgFileOrURL));
	}
	// Re-derives _cfgURL from whatever name _cfgFileOrURL holds now.
	setConfigOutput(_cfgFileOrURL);
    }

    /** Returns true if the global Config file or URL exists
     * and is readable.
     */
    public boolean isReadable()
    {
	if (_cfgURL !=null) {
	    return _isReadableURL(_cfgURL);
	}
	return _isReadableFile(_cfgFileOrURL);
    }

    /** Indicates whether the named file exists and is readable.
     * A file is considered readable if the following are true:
     * (1) it is not a null string, and (2) the file or URL
     * exists and is readable.
     */
    private boolean _isReadable(String fileOrURL)
    {
	// if a file...
	if (_isReadableFile(fileOrURL))
	    return true;

	// if a URL..."file" protocol handled above
	try {
	    // File check comes first. Any string the URL constructor accepts, including "file:" URLs,
	    // is tried as a URL next.
	    URL u = new URL(fileOrURL);
	    return _isReadableURL(u);
	} catch (MalformedURLException e) {
	    // not a URL! ...
	}
	return false;
    }

    private boolean _isReadableURL(URL url)
    {
	InputStream is = null;
	try {

	    // Opens a real connection to test readability; nothing is read. Any Throwable counts as
	    // unreadable.
	    URLConnection uc = url.openConnection();
	    uc.setAllowUserInteraction(true);
	    uc.setUseCaches(false);
	    is = uc.getInputStream();

	} catch (IOException e) {

	} catch (Throwable e) {}
	// Readable exactly when an input stream was obtained.
	if (is != null) {
	    try {
		is.close();
	    } catch (IOException e) {
		Debug.debugln("Config._isReadableURL() warning: unable to close input stream");
	    }
	    return true;
	}
	return false;	
    }

    private boolean _isReadableFile(String fileName)
    {
	File f = new File(fileName);
	return f.canRead();
    }


    /**
     * Reads the config table from a file or URL.
     * This does NOT modify the internal _phrame of the Config object.
     */
    private Phrame _readPhrameFromPath(String fileOrURL)
    {
	Phrame table = new Phrame();
	// The stored name and URL are left alone, so reading the site defaults doesn't change what
	// getName(), isReadable() and writeData() use.

	// QUERY: url or file?
	try {
	    // URL or file is decided only by whether the URL constructor accepts the string. A plain
	    // path like "config.data" has no protocol and falls to the file branch.
	    URL url = new URL(fileOrURL);

	    // a URL
	    table = _readPhrameFromURL(url);

	} catch (MalformedURLException e) {
	    // not a URL! ...
	    table = _readPhrameFromFile(fileOrURL);
	}
	return table;
    }

    private Phrame _readPhrameFromURL(URL url)
    {
	InputStream is = null;
	// On any read error an empty Phrame is returned, so merging it adds nothing. Errors are only
	// printed.
	Phrame table = new Phrame();

	Debug.println("Reading Config from URL "+url);

	try {

	    URLConnection uc = url.openConnection();
	    uc.setAllowUserInteraction(true);
	    uc.setUseCaches(false);
	    is = uc.getInputStream();
	    table = new Phrame(is);

	} catch (UnknownServiceException e) {
	    System.err.println("### Config: URL "+url+" does not support input");

	} catch (IOException e) {
	    System.err.println("### Config: Error reading from URL "+url);
	    if (Debug.on) {
		e.printStackTrace(System.err);
	    }
	} finally {
	    if (is != null) {
		try {
		    is.close();
		} catch (IOException e) {
		}
	    }
	}
	return table;
    }

    /** Returns the name of the data file used for this config. */
    public String getName()
    {
	return _cfgFileOrURL;
    }

    private Phrame _readPhrameFromFile(String fileName)
    {
	FileInputStream fis = null;
	// Same rule as the URL reader: a missing or unreadable file yields an empty Phrame.
	Phrame table = new Phrame();

	Debug.println("Reading Config file "+fileName);

	try {
	    fis = new FileInputStream(fileName);
	    table = new Phrame(fis);

	} catch (FileNotFoundException e) {
	    System.err.println("### Config: file "+fileName+" does not exist.");

	} catch (IOException e) {
	    System.err.println("### Config: couldn't read "+fileName);
	    if (Debug.on) {
		e.printStackTrace(System.err);
	    }
	} finally {
	    if (fis != null) {
		try {
		    fis.close();
		} catch (IOException e) {
		}
	    }
	}
	return table;
    }

    /* Default Configuration values are set in this method. 
     * This may be called to set up a Config object or to
     * reset it to the Factory default values.
     * This method should be overridden by Config subclasses.
     */
    public void setDefaults()
    {
	// override this method and call put() or add() to set
	// default values.
    }
    
    /** Allow clients access to phrame object,
     *  so that key locations in tree may be cached.
     */  
    public Phrame getRoot()
    {
	return _root;
    }

    /**
     * Merges a phrame (presumably from some other data source)
     * with this Config object.  The values from the source phrame 
     * override values in the local phrame.
     */
    public void merge(Phrame otherPhrame)
    {
	// On conflicting keys, values from otherPhrame win.
	_root.merge(otherPhrame);
    }
    
    /**
     * Retrieves a string value from the configuration data that
     * corresponds to the given key path.
     */
    public String get(String path) throws ConfigBadPathException
    {
	// A null path returns null instead of throwing.
	if (path==null) return (null);
	Object o = _locate(_split(path), false);

	// Throws when the path is missing and also when it leads to a Phrame or any other non-String
	// value.
	if (!(o instanceof String)) {
	    throw new ConfigBadPathException(path);
	}
	return (String) o;
    }

    /**
     * Retrieves a string value from the configuration data that
     * corresponds to the given key path.  If the data path
     * does not exist, then a default value (provided by the caller) 
     * is returned.
     */
    public String get(String path, String dval)
    {
	try {
	    return get(path);
	} catch (ConfigBadPathException e) {
	    // dval is also returned when the path exists but holds a non-String.
	    return dval;
	}
    }

    /**
     * Retrieves an arbitrary object from the configuration data that
     * corresponds to the given key path.
     */
    public Object getObject(String path) throws ConfigBadPathException
    {
	return _locate(_split(path), false);
    }

    

    /**
     * Retrieves an arbitrary object from the configuration data that
     * corresponds to the given key path.  If the key path
     * does not exist, then a default value (provided by the caller) 
     * is returned.
     */
    public Object getObject(String path, Object dval)
    {
	try {
	    return getObject(path);
	} catch (ConfigBadPathException e) {
	    return dval;
	}
    }

    /**
     * Same as put() but returns false on failure instead of throwing
     */
    public boolean putQuiet(String path, Object value)
    {
	try {
	    return put(path, value);
	} catch (ConfigBadPathException e) {
	    return false;
	}
    }

    /**
     * Inserts or modifies a value in the configuration data tree.
     *
     * @param path the pathname to the value relative to the root Phrame 
     *        for this Config object.
     * @param value the new value to be assigned to the data item identified
     *        by 'path'
     *
     * If Config:
     * "x.y.z" => [ a => (1 2 3) b => "p"], then
     *
     * put("x.y.c", "0") results in Config: "x.y.c" => "0"
     * put("x.y.z.b", "q") results in Config: "x.y.z.b" => "q" 
     *
     * The number of values in the phrame along the path changes
     * by a maximum of one.
     * However, if the key in the path does not exist, then that key is created
     * along with all internal Phrames along the path (if necessary).
     * The only exception to this occurs when a String value in the path is
     * superceded by a Phrame.  In such cases the original String value
     * is lost.
     */
    public boolean put(String path, Object value) throws ConfigBadPathException
    {
	if (path==null) return (false);
	Vector pv = _split(path);
	// The last segment is the key to set; the rest is the parent path. For "x.y.c", the parent is
	// [x, y] and the key is "c".
	int delI = pv.size()-1;
	String del = null;
	// An empty path, or one made only of separators, gives an empty vector. Index -1 then fails in
	// both blocks, del stays null, and the parent is whatever _locate returns for an empty path.
	try {
	    del = (String) pv.elementAt(delI);
	} catch (ArrayIndexOutOfBoundsException e) { }
	try {
	    pv.removeElementAt(delI);	
	} catch (ArrayIndexOutOfBoundsException e) { }
	// autoCreate is true, so a missing parent chain is created rather than reported.
	Object o = _locate(pv, true);
	if (o == null || !(o instanceof Phrame))
	    throw new ConfigBadPathException(path);
	// Phrame.set signals failure with a negative result.
	if (((Phrame)o).set(del,value) < 0)
	    return false;
	else
	    return true;
    }

    /**
     * Inserts or modifies a value in the configuration data tree.
     *
     * @param path the pathname to the value relative to the root Phrame 
     *        for this Config object.
     * @param value the new value to be assigned to the data item identified
     *        by 'path'
     *
     * If Config:
     * "x.y.z" => [ a => (1 2 3) b => "p"], then
     *
     * add("x.y.z","9") results in Config: "x.y.z" => [9 a => (1 2 3) b => "p"]
     *
     * The number of values in the phrame named by path changes by exactly one.
     */
    public boolean add(String path, Object value) throws ConfigBadPathException
    {
	if (path==null) return (false);
	Vector pv = _split(path);
	// Here the whole path names the Phrame to append to. The value is added without a key.
	Object o = _locate(pv, true);
	if (o == null || !(o instanceof Phrame))
	    throw new ConfigBadPathException(path);
	if (((Phrame)o).set(value) < 0)
	    return false;
	else
	    return true;
    }

    /**
     * Deletes a field in the configuration object tree.
     *
     * @param path the pathname to the data item relative to the root Phrame 
     * for this Config object.
     */
    public boolean remove(String path) throws ConfigBadPathException
    {
	if (path==null) return (false);
	Vector pv = _split(path);
	int delI = pv.size()-1;
	String del = null;
	try {
	    del = (String) pv.elementAt(delI);
	} catch (ArrayIndexOutOfBoundsException e) { }
	try {
	    pv.removeElementAt(delI);	
	} catch (ArrayIndexOutOfBoundsException e) { }
	// Uses autoCreate true like put(), so locating the parent of a missing entry goes through the
	// creating lookup.
	Object o = _locate(pv, true);
	if (o == null || !(o instanceof Phrame))
	    throw new ConfigBadPathException(path);
	((Phrame)o).remove(del);
	return true;
    }

    /**
     * Returns an enumeration of the identifiers in the data path.
     */
    public Enumeration list(String path) throws ConfigBadPathException
    {
	Object o = _locate(_split(path), false);
	if (!(o instanceof Phrame))
	    throw new ConfigBadPathException(path);
	return (((Phrame)o).keys());
    }

    /**
     * Returns an enumeration of the (key=value) pairs in the given data path.
     * The pairs are returned as strings containing the key, followed by '=',
     * followed by the value (if it is a string).
     */
    public Enumeration items(String path) throws ConfigBadPathException
    {
	Object o = _locate(_split(path), false);
	if (!(o instanceof Phrame))
	    throw new ConfigBadPathException(path);
	return (((Phrame)o).pairs());
    }

    /**
     * Returns an enumeration of the elements in the data path.
     * Unlike items(), the returned objects are not broken into 
     * the <key,value> pairs.
     */
    public Enumeration elements(String path) throws ConfigBadPathException
    {
	Object o = _locate(_split(path), false);
	if (!(o instanceof Phrame))
	    throw new ConfigBadPathException(path);
	return (((Phrame)o).elements());
    }

    /**
     * Returns the number of (key, value) pairs in this object.
     */
    public int length(String path) throws ConfigBadPathException
    {
	Object o = _locate(_split(path), false);
	if (!(o instanceof Phrame))
	    throw new ConfigBadPathException(path);
	return (((Phrame)o).length());
    }

    /**
     * Specifies an output file name (overriding value specified
     * during construction, if any).
     */
    public void setConfigOutput(String fileOrURL)
    {
	// A null name falls back to DEFAULT_CONFIG_FILE.
	if (fileOrURL==null) {
	    _cfgFileOrURL = DEFAULT_CONFIG_FILE;
	} else {
	    _cfgFileOrURL = fileOrURL;
	}
	// determine the nature of the path lexically...
	try {
	    // Lexical check only; no I/O happens here.
	    _cfgURL = new URL(_cfgFileOrURL);
	} catch (MalformedURLException e) {
	    _cfgURL = null;
	}
    }

    /**
     * Writes out the configuration data to file.
     */
    public boolean writeData()
    {
	boolean ok = true;
	OutputStream os = null;
	try {
	    // QUERY: url or file?
	    if (_cfgURL == null) {
		// file
		os = new FileOutputStream(_cfgFileOrURL);
	    } else {
		// URL output needs setDoOutput(true) before the output stream is requested.
		URLConnection uc = _cfgURL.openConnection();
		uc.setAllowUserInteraction(true);
		uc.setUseCaches(false);
		uc.setDoOutput(true);
		os = uc.getOutputStream();
	    }
	} catch (UnknownServiceException e) {
	    // it's possible we can do the IO using old-fashioned methods
	    if ("file".equals(_cfgURL.getProtocol())) {
		try {
		    os = new FileOutputStream(_cfgURL.getFile());
		    Debug.println("Config: writing directly to file "+_cfgURL.getFile());
		} catch (IOException ee) {
		    os = null;
		}
	    }
	    // ok becomes false only when no stream at all could be opened.
	    if (os == null) {
		ok = false;
		System.err.println("### Config: URL "+_cfgURL+" does not support output");
	    }
	} catch (IOException e) {
	    ok = false;
	    System.err.println("### Config: could not open "+_cfgFileOrURL);
	}
	if (os != null) {
	    try {
		_root.writeToStreamPretty(os);
	    } catch (IOException e) {
		ok = false;
		System.err.println("### Config: error writing to "+_cfgFileOrURL);
	    } finally {
		// Closed even when the write fails.
		try { os.close(); } catch (IOException e) { }
	    }
	}
	return ok;
    }

    /**
     * Debugging method to display the contents of
     * the Config.
     */
    public String toString() 
    {
	return _root.toString();                                                                          
    }

    private Object _locate(Vector path, boolean autoCreate)
    {
	return _root.locate(path, autoCreate);
    }

    /**
     * Takes a string key containing the path separator and 
     * returns a vector of tokens.
     */
    private Vector _split(String path)
    {
	if (path==null) return (null);
	Vector pv = new Vector();
	// StringTokenizer drops empty tokens: "a..b" gives [a, b], outer separators are ignored, and
	// "" gives an empty vector.
	StringTokenizer st = new StringTokenizer(path, String.valueOf(SEPARATOR));
	while (st.hasMoreTokens()) 
	    pv.addElement(st.nextToken());
	return pv;
    }
}
