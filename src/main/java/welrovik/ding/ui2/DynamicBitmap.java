package welrovik.ding.ui2;

import netscape.application.Bitmap;
import netscape.application.Graphics;
import netscape.util.Hashtable;

/**
 * This bitmap wrapper allows management and creation of dervived bitmaps, ie faded
 * Bitmaps, etc.
 *
 * This class is useful when you need to draw a regular Bitmap with an Alpha
 * channel, or when you need to draw the disabled version of Bitmap.
 */
public class DynamicBitmap {
  /**
   * Pass this to waitUntilValid to wait with no time limit.
   */
  public static final long INDEFINITELY = -1;
  private Bitmap _bitmap;
  private Bitmap _disabledBitmap;	

  /**
   * This is a static cache with one shared instance per name. Entries are never removed here.
   */
  private static Hashtable _dynamicBitmapByName = new Hashtable();

  public DynamicBitmap (Bitmap b)
    {
      setBitmap (b);
    }

  public static DynamicBitmap bitmapNamed (String s)
    {
      // A null or empty name yields null. A failed load is not cached, so a later call tries
      // again.
      if (s == null || s.equals (""))
	return null;
      else 
	{
	  DynamicBitmap newDB = (DynamicBitmap)_dynamicBitmapByName.get (s);
	  
	  if (newDB == null) {
	    Bitmap newBitmap = Bitmap.bitmapNamed(s);
	    if (newBitmap == null)
	      return null;
	    
	    newDB = new DynamicBitmap (newBitmap); 
	    _dynamicBitmapByName.put (s, newDB);			
	  }
	  return newDB;
	}
    }

  public Bitmap getBitmap ()
    {
      _bitmap.loadData();
      return _bitmap;
    }

  public void setBitmap (Bitmap bitmap)
    {
      _bitmap = bitmap;
    }

  public Bitmap getDisabledBitmap ()
    {
      // The disabled copy is built lazily from loaded pixels and kept. setBitmap does not clear
      // it.
      if (_disabledBitmap == null) 
	{
	  _bitmap.loadData();
	  _disabledBitmap = new DisabledBitmap (_bitmap);
	}         
      return _disabledBitmap;
    }

  public void draw (Graphics g, int x, int y, boolean isEnabled)
    {
      if (isEnabled) 
	getBitmap().drawAt (g, x, y);
      else
	getDisabledBitmap().drawAt (g, x, y);
    }
	
  public void drawScaled (Graphics g, int x, int y, int width, int height, boolean isEnabled)
    {
      if (isEnabled) 
	getBitmap().drawScaled (g, x, y, width, height);
      else
	getDisabledBitmap().drawScaled (g, x, y, width, height);
    }

  /**
   * Polls every 1 ms. An interrupt returns at once without building the disabled copy. Otherwise
   * the copy is built even if the wait timed out.
   */
  public void waitUntilValid (long timeoutVal) {
    long currentTime = System.currentTimeMillis();
    // a negative timeout waits indefinitely
    while (!_bitmap.isValid() && 
	   (timeoutVal < 0 || 
	    (System.currentTimeMillis() - currentTime) < timeoutVal)) {
      try {
	Thread.sleep(1);
      } catch (InterruptedException e) { return; }
    }
    getDisabledBitmap();
  }
}
