package welrovik.util;

import java.awt.event.KeyEvent;

/** @file MacOSPlatform.java
  * interface to platform specific code.
  */

public class MacOSPlatform extends Platform
{
  public MacOSPlatform()
  {
    super();
    
    // These keys combine with the Command key, which is set below as the action modifier.
    setSelectAllKey((int) 'a');
    setCopyKey((int) 'c');
    setPasteKey((int) 'v');
    setCutKey((int) 'x');
    setUndoKey((int) 'z');
    setActionMod(KeyEvent.META_MASK);
    setIsIdleSensingSupported(false);
  }

  /**
   * Keeps the last path segment, cut so that it and ext fit in 22 chars, then adds "_" and the
   * URL's hex hash. With ext ".gif", at most 18 chars are kept.
   */
  public String fileNameForWhoDPURL(String url, String ext)
  {
    // create a short file name for the url that ends with ext.
    String fn = url.substring(url.lastIndexOf("/") + 1);
    
    if (fn.length() + ext.length() > 22)
    {
      fn = fn.substring(0, 22 - ext.length());
    }
    
	fn = fn + "_" + Integer.toHexString(url.hashCode()) + ext;
	
    return fn;
  }
}
