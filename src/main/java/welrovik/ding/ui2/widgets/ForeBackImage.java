package welrovik.ding.ui2.widgets;

import netscape.application.Graphics;
import netscape.application.Image;

/**
 * A class to create an image from a foreground image and background
 * image. Note that it is not a subclass of Bitmap/BitMappable.
 * 
 * The overall bounds are the maximum heights/widths of the two images.
 * 
 */

public class ForeBackImage extends Image {
	
	Image foreground, background;

	/**
	 * Both images are needed; every size query dereferences them.
	 */
	public ForeBackImage(Image fore, Image back){
		foreground = fore;
		background = back;
	}

	/**
	 * The overall size is the larger of the two images in each dimension.
	 */
	public int height(){
		if (foreground.height() > background.height()) return foreground.height();
		else return background.height();
		}
	
	public int width(){
		if (foreground.width() > background.width()) return foreground.width();
		else return background.width();
		}
	
	/**
	 * Offsets come from the background size. Example: background 40x40, foreground 16x16 gives fl
	 * = l and ft = t + 24. A larger foreground gets negative offsets and extends above or left of
	 * (l, t).
	 */
	public void drawAt(Graphics g, int l, int t){
		// find the coordinate for the foregound. 
		// by default it is centered in both dimensions...
		int fl,ft;
		if (anchorLeft()) fl=l;
		else fl=l+(background.width()-foreground.width())/2;
		if (anchorBottom()) ft=t+(background.height()-foreground.height());
		else ft =t+ (background.height()-foreground.height())/2;
		// The background is drawn first so the foreground sits on top; it is skipped when both
		// sides are 20 or less.
		if (drawBackground()) background.drawAt(g,l,t);
		foreground.drawAt(g,fl,ft);
	}

	/*******************************************************************
	 * Size heuristics for placing the foreground.
	 *******************************************************************/
	private boolean drawBackground(){
		// if the background image is below a certain size, don't draw it
		if (background.width() <= 20 && background.height() <=20) return false;
		return true;
	}
	private boolean anchorLeft(){
		// anchor left on backgrounds wider than 30
	    if (background.width() <=30) return false;
		else return true;
	}
	private boolean anchorBottom(){
		// anchor at the bottom on backgrounds taller than 30
		if (background.height() <=30) return false;
		return true;
	}

}
