/*
 * Builds a bitmap from another bitmap's pixels, or from a given pixel array, after ANDing every
 * pixel with one fixed mask. The static helpers run inside the super call, so the superclass only
 * ever receives the filtered copy.
 */
package welrovik.ding.ui2;

import netscape.application.Bitmap;

/**
 * Fixup the transparency of a Bitmap.
 */
public class DisabledBitmap extends Bitmap {
  
  private static int [] _filterPixels (int [] pixels) {
    // The result goes into a new array, so the caller's pixel array is left unchanged.
    int [] newPixels = new int [pixels.length];
    for (int i = 0;  i < pixels.length;  i++) 
      newPixels [i] = pixels [i] & 0x80FFFFFF;
    return newPixels;
  }
  
  private static int [] _filterPixels (Bitmap bitmap) {
    int [] pixels = new int [bitmap.width() * bitmap.height()];
    bitmap.grabPixels(pixels);
    return _filterPixels (pixels);
  }
  
  public DisabledBitmap (Bitmap bitmap) {
    super (_filterPixels (bitmap), bitmap.width(), bitmap.height());
  }
  
  public DisabledBitmap (int [] pixels, int width, int height) {
    super (_filterPixels (pixels), width, height);
  }
}
