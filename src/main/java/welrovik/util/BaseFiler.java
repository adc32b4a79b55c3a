package welrovik.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;

import jgl.HashMap;

/**
 * The BaseFiler class implements the FilerInterface. See that
 * class for details about what specific operations the Filer
 * offers.
 *
 */
public class BaseFiler implements FilerInterface {

	public static final String LOG_SVC = "filer";
	private static final String CFG_BASE = "filer";
	public static final String CFG_BASE_DIR = "basedir";
	public static final String CFG_VERBOSE = "verbose";

	private static boolean _verbose = false;

	// Maps path to file.
	private HashMap _working = new HashMap();

	/**
	 * Redirects from this filer's superset of paths to those
	 * of a another filer.
	 */
	private HashMap _redirects = new HashMap();
	
	// Full path prefix inserted before the path passed in to any
	// of the get/move/copy operations.
	private String _baseDirectory = ".";
	
	/**
	 * BaseFilers should be obtained using the <code>FilerFactory</code>.
	 */
	protected BaseFiler() {
		initialize();
	}

	/**
	 * Opens an existing file at the passed in path and returns
	 * a <code>Pfile</code> object that can be used to access
	 * the file. Paths use a '/' separator and are relative - 
	 * unless the default "basedir" value has been changed
	 * in the config, the path argument is joined to "./" to
	 * produce a path relative to this application's launch
	 * directory. Access rights from that parent directory to the
	 * parent directories of the passed in path must exist.
	 * This may be enforced by system security policies.
	 * 
	 * @return a <code>Pfile</code> that can be used to read from the
	 * 	file, or <code>null</code>.
	 * @throws FileNotFoundException if the path does not
	 * 		 point to a Pfile.
	 * @throws FilerException for general access problems.
	 */
	public Pfile get( String path ) 
				throws FileNotFoundException, FilerException {
	   
		Pfile p = null;
		// First see if this is in the iternal working set.
		p = (Pfile)_working.get( path );
		// The working set is checked first, so a cached Pfile is returned even if its file has
		// since vanished from disk.
		if (p == null) {
			// See if this falls into a redirect path.
			String redPath = redirectedPath( path ); 
			if (redPath != null) {
				RedirectPfile redf = (RedirectPfile)_redirects.get( redPath );
				String subPath = FilerUtils.strip( path, redPath );
				// The redirect prefix is stripped, so the attached filer resolves the rest against
				// its own base directory.
				p = redf.getFiler().get( subPath );
			}
			else {
				// Now try to return the local Pfile.
				p = (Pfile)_working.get( path );
				if (p == null) {
					p = new Pfile( _makeLocalFile( path ) );
					// Only files that exist are cached. A miss throws and leaves the working set
					// unchanged.
					if (p.exists()) {
						_working.put( path, p );
					}
					else {
						throw new FileNotFoundException( _makeLocalPath( path ));
					}
				}
			}
		}
		
		if (p != null && _verbose)
			Logger.getLogger().log(LOG_SVC, "Got " + path);
		return p;
	}
	

	/**
	 * Creates the file specified by the pathname and returns
	 * a <code>Pfile</code> object that can be used to access
	 * the file. 
	 * 
	 * @return a <code>Pfile</code> that can be used to read from or 
	 * write to the file, or <code>null</code>.
	 * @throws FilerException if the file cannot be created.
	 */
	public Pfile create( String path, boolean makeDirs ) 
				throws FilerException {
	   
		Pfile p = null;
		// Is there a redirection involved?
		String redirectName = redirectedPath( path ); 
		if ( redirectName != null) {
			RedirectPfile redf = (RedirectPfile)_redirects.get( redirectName );
			String subPath = FilerUtils.strip( path, redirectName );
			p = redf.getFiler().create( subPath, makeDirs );
		}
		else {
			// For now, return a new Pfile every time.
			p = new Pfile( _makeLocalFile(path) );
			// Each call replaces any cached Pfile for this path with a fresh one.
			_working.put( path, p);
			
			// Now create the necessary subdirs.
			if (makeDirs)
				_mkdirs( path );
		}

		if (p != null && _verbose)
			Logger.getLogger().log(LOG_SVC, "Created " + path);

		return p;
	}
	

	/**
	 * Moves the file at the src path to the dest path. This
	 * is implemented as a copy, from src to dest, followed
	 * by a delete of the file at src.
	 * 
	 * @return a Pfile representing the moved file, or <code>null</code>
	 * @throws FileNotFoundException if src cannot be found
	 */
	public Pfile move( String src, String dest, boolean makeDirs ) 
				throws FileNotFoundException, FilerException {

		Pfile p = null;
		// Copy comes first, so a failed copy throws before the source is removed.
		p = copy( src, dest, makeDirs );
		if (p != null)
			remove( src );
			
		if (p != null && _verbose)
			Logger.getLogger().log(LOG_SVC, 
					"Moved " + src + " to " + dest);
		return p;
	}
	
	/**
	 * Copies the content of the file at the src path to the dest path.
	 * 
	 * @return a Pfile representing the copied file, or <code>null</code>
	 * @throws FileNotFoundException if src cannot be found
	 */
	public Pfile copy( String src, String dest, boolean makeDirs ) 
				throws FileNotFoundException, FilerException {
	   
		Pfile srcP = get( src );
		return copy( srcP, dest, makeDirs );
	}
	
	public Pfile copy( Pfile srcP, String dest, boolean makeDirs ) 
				throws FileNotFoundException, FilerException {
	   
		// The destination is created before the source is read, and is left in place if the copy
		// fails.
		Pfile p = create( dest, makeDirs );
		if (srcP != null && p != null ) {
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				in = new BufferedInputStream( srcP.getInputStream() );
				out = new BufferedOutputStream( p.getOutputStream() );
				int c;
				c = in.read();
				
				while (c != -1) {
					out.write( c );
					c = in.read();
				}
				out.flush();
				out.close();
				
			}
			catch (IOException ioe) {
				Logger.getLogger().log("filer", "### BaseFiler: file copy failed to " + dest);
				throw new FilerException("Pfile copy failed: to " + dest);
			}
			finally {
				// Flush before close. Each step swallows its own error, so one failure doesn't
				// skip the others.
				try { out.flush(); } catch (Exception e) { }
				try { in.close(); } catch (Exception e) { }
				try { out.close(); } catch (Exception e) { }
			}
		}
		if (p != null && _verbose)
			Logger.getLogger().log(LOG_SVC, 
					"Copied " + srcP.getFile() + " to " + dest);
		return p;
	}

	/**
	 * Any lookup failure counts as absent. A successful check also caches the Pfile as a side
	 * effect of get().
	 */
	public boolean exists( String fpath ) {
		boolean result = false;
		try {
			Pfile p = get( fpath );
			if (p != null)
				result = true;
		}
		catch (FileNotFoundException fnfe) { }
		catch (FilerException fe) { }

		return result;	
	}
	
	/**
	 * Attempts to delete the specified file. If the path names
	 * a directory, it will be deleted only if it is a empty. 
	 * All the path components must exist for the file to be deleted. 
	 */
	public void remove( String path ) throws FilerException, FileNotFoundException {
		// Is there a redirection involved?
		String redirectName = redirectedPath( path ); 
		if ( redirectName != null) {
			RedirectPfile redf = (RedirectPfile)_redirects.get( redirectName );
			String subPath = FilerUtils.strip( path, redirectName );
			redf.getFiler().remove( subPath );
		}
		else {
			// Only paths already in the working set are deleted. Any other path is skipped
			// quietly, and the delete() result is ignored.
			Pfile p = (Pfile)_working.remove( path );
			if (p != null) {
				p.getFile().delete();
				if (_verbose)
					Logger.getLogger().log(LOG_SVC, "Deleted " + path);
			}
		}
	}
	

	/**
	 * Declares that for the path <code>redirectPath</code> of this filer's
	 * path space, the equivalent is attached from the provided filer.
	 * For example, a mapping from "/music" to a music filer
	 * is made by calling <code>attach( "/music", musicFiler )</code> on this
	 * filer. The longest attached prefix matching a path wins.
	 * 
	 * @param redirectPath root of the logical filer disk to map to the filer.
	 * @param filer the filer to which path names with the <code>redirectPath</code>
	 * 		prefix will be redirected.
	 * @return the attached filer (same as the passed in filer)
	 */
	
	public FilerInterface attach( String redirectPath, FilerInterface filer ) {
		// Attaching the same path twice replaces the earlier filer.
		_redirects.put( redirectPath, new RedirectPfile( filer ) );
		return filer;
	}
	
	/**
	 * Removes an attached filer from this one, returning the
	 * FilerInterface of the removed filer, or null.
	 */
	public FilerInterface detach( String redirectPath ) {
		RedirectPfile redf = (RedirectPfile)_redirects.remove( redirectPath );
		if (redf == null)
			return null;
		return redf.getFiler();
	}

	/**
	 * Longest matching key wins, by plain string prefix rather than whole path component. With
	 * keys "/music" and "/music/jazz", "/music/jazz/a" picks "/music/jazz". An empty key never
	 * wins, and no match returns null.
	 */
	private String redirectedPath( String path ) {
		Enumeration pathsEnum = _redirects.keys();
		String subset = "";
		while (pathsEnum.hasMoreElements()) {
			String key = (String) pathsEnum.nextElement();
			if (path.startsWith(key) && key.length() > subset.length())
				subset = key;
		}
		
		if (subset.length() > 0)
			return subset;
		return null;
	}
	
	
	/**
	 * Loads initial config data from the default Config, the base 
	 * directoy and verbosity flag.
	 */
	private void initialize() {
		// Key is "filer" + Config.SEPARATOR + "basedir". A missing key keeps the "." default.
		Config c = Config.getConfig();
		try {
			_baseDirectory = c.get( CFG_BASE + Config.SEPARATOR + CFG_BASE_DIR );
		}
		catch (ConfigBadPathException cbpe) {
			System.err.println("BaseFiler: basedir not found in config data, using default " +
							_baseDirectory );
		}
		
		try {
			String value = c.get(CFG_BASE + Config.SEPARATOR + CFG_VERBOSE);
			// Only the exact strings "true" or "yes" switch verbosity on.
			if ("true".equals(value) || "yes".equals(value))
				_verbose = true;
		}
		catch (ConfigBadPathException cbpe) {
			System.err.println("BaseFiler: verbose flag not found in config data, using default " +
							_verbose );
		}
		
		if (Debug.on) {
			Debug.println("BaseFiler using base directory of " + _baseDirectory);
			Debug.println("BaseFiler verbose flag " + _verbose);
		}
	}
	
	private String _makeLocalPath( String origPath ) {
		// Turn the relative path into a full path relative to
		// the base directory.
		String fullPath = _makeFullPath( origPath );
		
		// Turn the path into an OS-specific path before
		// creating a File.
		String localPath = FilerUtils.toLocalPath( fullPath );
		return localPath;
	}
	
	/**
	 * With base "." and path "a/b", this gives "./a/b". With path "/a", no separator is added and
	 * the result is "./a".
	 */
	private String _makeFullPath( String origPath ) {
		String result = origPath;
		
		// Does the origPath already contain the baseDirectory?
		if (!_startsWithBase( origPath )) {
			// Requires a non-empty path and base directory, since charAt throws on an empty
			// string.
			char pathStart = origPath.charAt(0);
			char baseEnd = _baseDirectory.charAt( _baseDirectory.length() - 1 );
			// Insert a separator unless one side already provides it.
			if (pathStart != '/' &&
				pathStart != File.separatorChar &&
				baseEnd != '/' &&
				baseEnd != File.separatorChar)
					result = '/' + origPath;
			result = _baseDirectory + result;
		}
		return result;
	}
	
	private boolean _startsWithBase( String path ) {
		if (!path.startsWith( _baseDirectory ))
			return false;
		if (path.length() == _baseDirectory.length())
			return true;
		char baseEnd = _baseDirectory.charAt( _baseDirectory.length() - 1 );
		char next = path.charAt( _baseDirectory.length() );
		return baseEnd == '/' || baseEnd == File.separatorChar ||
			next == '/' || next == File.separatorChar;
	}
	
	private void _mkdirs( String path ) {
		String pathStub = FilerUtils.getPath( path ); 
		String localPath = _makeLocalPath( pathStub );
		File f = new File( localPath );
		// Creates every missing directory along the local path. A false result is ignored.
		f.mkdirs();
	}
	
	private File _makeLocalFile( String origPath ) {
		String localPath = _makeLocalPath( origPath );
		return new File( localPath );
	}
	
}
