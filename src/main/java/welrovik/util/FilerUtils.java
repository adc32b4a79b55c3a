/*
 * Splits and rewrites '/'-separated path strings with static methods only.
 */
package welrovik.util;

import java.io.File;

/** A collection of static methods for manipulating file and directory pathnames (i.e., strings.)
*/
public class FilerUtils
{
    private FilerUtils()
    {
	
    }

    /**
     * strip("a/b", "a/") gives "b"; strip("b", "a/") gives "b" unchanged.
     */
    public static String strip(String s, String prefix)
    {
	String strippedS = s;
	if (s.startsWith(prefix))
	    strippedS = s.substring(prefix.length(), s.length());
	return strippedS;
    }
    
    public static String getName(String filename)
    {
	String name = filename;
	
	// Keeps the text after the last '/', so "x/y.txt" gives "y.txt"; a name without '/' is
	// returned whole.
	int i = filename.lastIndexOf('/');
	if (i !=-1)
	    name = filename.substring(i+1, filename.length());
	
	return name;
    }
    
    /**
     * Get path from a filename
     */
    public static String getPath(String filename)
    {
	// With no '/' the result is "."; otherwise the trailing '/' is kept, so "x/y.txt" gives "x/".
	String path = ".";
	int i = filename.lastIndexOf('/');
	if (i !=-1)
	    path = filename.substring(0, i + 1);
	return path;
    }

    public static String toLocalPath(String filename)
    {
	if (File.separatorChar == '/') {
	    return filename;
	} else {
	    StringBuffer sb = new StringBuffer(filename);
	    int len = sb.length();
	    // Each '/' becomes the platform separator, so "a/b" turns into "a\b" where that separator
	    // is '\'.
	    for (int i=0; i<len; i++) {
		if (sb.charAt(i) == '/') {
		    sb.setCharAt(i, File.separatorChar);
		}
	    }
	    return sb.toString();
	}
    }
}
