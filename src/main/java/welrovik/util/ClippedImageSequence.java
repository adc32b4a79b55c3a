package welrovik.util;

import netscape.application.Graphics;
import netscape.application.ImageSequence;
import netscape.application.Rect;

/**
 * An <code>ImageSequence</code> subclass that allows the clip
 * rect to be set.
 *
 */
public class ClippedImageSequence extends ImageSequence {

	Rect clipRect;
	
	/**
	 * Sets the clip rect applied by <code>drawAt()</code> before drawing.
	 */
	public void setClipRect( Rect r ) {
		clipRect = r;
	}
	
	/**
	 * The clip is set on the caller's Graphics and not restored afterwards. A null clipRect leaves
	 * the existing clip unchanged.
	 */
	public void drawAt( Graphics g, int x, int y ) {
		if (clipRect != null)
			g.setClipRect( clipRect );
		super.drawAt( g, x, y );
	}
}
