package welrovik.util;

import java.io.FileNotFoundException;

/**
 * The interface of all filers.
 */
public interface FilerInterface
{
    /**
     * Returns an instance (i.e., a facade) of a pre-existing file object. 
     */
    public Pfile get(String name) throws FileNotFoundException, FilerException;
    
    /**
     * Creates a new physical file (or other object).
     */
    public Pfile create(String name, boolean append) throws FilerException;
    
    /**
     * Takes names on both sides; overwrite is passed through from Filer unchanged.
     */
    public Pfile move(String srcName, String dstName, boolean overwrite)
	throws FileNotFoundException, FilerException;
    
    public Pfile copy(String srcName, String dstName, boolean overwrite)
	throws FileNotFoundException, FilerException;
    
    /**
     * Overload taking an already obtained Pfile as the source instead of a name.
     */
    public Pfile copy(Pfile srcName, String dstName, boolean overwrite)
	throws FileNotFoundException, FilerException;
    
    public boolean exists(String name);
    
    public void remove(String name) throws FileNotFoundException, FilerException;    
    
    /**
     * Filer's attach/detach delegate here, using ext as the key for a sub-filer.
     */
    public FilerInterface attach(String ext, FilerInterface fi);
    
    public FilerInterface detach(String ext);
    
}
