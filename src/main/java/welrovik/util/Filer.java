package welrovik.util;

import java.io.FileNotFoundException;

/**
 * Handles I/O requests for the framework.
 * Filer is a Singleton.  It delegates external services to a BaseFiler,
 * to which sub-filers can be attached.
 */
public class Filer
{
    /**
     * Always '/', whatever the platform. FilerUtils.toLocalPath converts to the local separator.
     */
    public final static char SEPARATOR_CHAR = '/';
    public final static String SEPARATOR = "/";
    
    /**
     * One BaseFiler, created at class load. Every static method here delegates to it, so attached
     * sub-filers are global.
     */
    private static BaseFiler _instance = new BaseFiler();
    
    // since this class is a singleton, disallow all
    // constructors and non-static methods.
    private Filer() {}
    
    /**
     * Delegates to sub-filers.
     */
    public static Pfile get(String name)
	throws FileNotFoundException, FilerException
    {
	return _instance.get(name);
    }
    
    /**
     * Delegates to sub-filers.
     */
    public static Pfile create(String name, boolean append)
	throws FilerException
    {
	return _instance.create(name, append);
    }
    
    /**
     * Delegates to sub-filers.
     */
    public static Pfile move(String srcName, String dstName, boolean overwrite)
	throws FileNotFoundException, FilerException
    {
	return _instance.move(srcName, dstName, overwrite);
    }
    
    /**
     * Delegates to sub-filers.
     */
    public static Pfile copy(String srcName, String dstName, boolean overwrite)
	throws FileNotFoundException, FilerException
    {
	return _instance.copy(srcName, dstName, overwrite);
    }
    
    /**
     * Delegates to sub-filers.
     */
    public static Pfile copy(Pfile srcFile, String dstName, boolean overwrite)
	throws FileNotFoundException, FilerException
    {
	return _instance.copy(srcFile, dstName, overwrite);
    }
    
    /**
     * Delegates to sub-filers.
     */
    public static boolean exists(String name)
    {
	return _instance.exists(name);
    }
    
    /**
     * Delegates to sub-filers.
     */
    public static void remove(String name)
	throws FileNotFoundException, FilerException
    {
	_instance.remove(name);
    }
    
    /**
     * Delegates extension filers at configuration time.
     */
    public static FilerInterface attach(String ext, FilerInterface fi)
    {
	// Registers fi under ext on the shared BaseFiler; the return value is whatever BaseFiler
	// returns.
	return _instance.attach(ext, fi);
    }
    
    public static FilerInterface detach(String ext)
    {
	return _instance.detach(ext);
    }
    
    /**
     * Accesses the filer object itself for attaching extension filers.
     */
    public static FilerInterface getFiler()
    {
	// Exposes the shared BaseFiler itself, so attach/detach on it affect every Filer call.
	return _instance;
    }
    
}
