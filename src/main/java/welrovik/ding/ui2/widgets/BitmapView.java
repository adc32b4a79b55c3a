/*
 * Draws one bitmap at the view's origin and sizes the view to that bitmap; a null bitmap leaves
 * the size unchanged and draws nothing.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.Bitmap;
import netscape.application.Graphics;
import netscape.application.View;

public class BitmapView extends View {

    public BitmapView(Bitmap bm) 
    {
        this.bm = bm;
        if (bm != null)
            sizeTo(bm.width(), bm.height());
    }

    public BitmapView(String name) 
    {
        this(Bitmap.bitmapNamed(name));
    }

    public void drawView(Graphics g)
    {
        if (bm!=null)
            bm.drawAt(g, 0, 0);
    }

    Bitmap bm;

}
