/*
 * Draws a push button from a pair of end-cap images chosen by state, with a white and a black
 * frame line between the caps. The title is drawn twice, first in white one pixel right and down,
 * then in the title color, for an etched look. Selecting the button makes it its dialog's default
 * button. When it is unselected in navigation mode 1, the default passes to the next button.
 * setEmphasis switches the title between bold and plain.
 */
package welrovik.ding.ui2.widgets;

import welrovik.ding.ui2.DialogView;
import welrovik.ding.ui2.DingRootView;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.Image;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;

/**
 * Shuttle button. A button drawn with end caps and an etched title,
 * which becomes its dialog's default button when selected.
 */

public class ShuttleButton extends DingButton {

	public ShuttleButton(int x, int y, int w, int h){
		super(x,y,w,h);
		// Only the top copy of the title uses this color; the etched copy is always white.
		setTitleColor(Color.black);
	 }

	// End cap images
	private Image _leftEndCap = Bitmap.bitmapNamed("style/buttonCap-l.gif");
    /**
     * The Down pair is used while the button is pressed, and the Disabled pair whenever it is
     * disabled.
     */
    private Image _rightEndCap = Bitmap.bitmapNamed("style/buttonCap-r.gif");
	private Image _leftEndCapDown = Bitmap.bitmapNamed("style/buttonCap-cl.gif");
    private Image _rightEndCapDown = Bitmap.bitmapNamed("style/buttonCap-cr.gif");
    private Image _leftEndCapDisabled = Bitmap.bitmapNamed("style/buttonCap-gl.gif");
    private Image _rightEndCapDisabled = Bitmap.bitmapNamed("style/buttonCap-gr.gif");
    
    // MISCELLANEOUS
    /** The minimum size for this View */
    public Size minSize() {
        // The width is both caps plus the title width plus 4 pixels of padding, and the height is
        // the left cap's height. For example, 8-pixel caps and a 40-pixel title give 8+8+40+4 =
        // 60.
        FontMetrics fm = new FontMetrics(font());
        int w = _leftEndCap.width() + _rightEndCap.width()
               + fm.stringWidth(title()) + 4;
        int h = _leftEndCap.height();
        return new Size(w,h);
    }
 
    public void drawViewInterior(Graphics g, String title, Image image, Rect rect) {
        // Draw the background
        g.setColor(raisedColor());
        g.fillRect(rect);

        // Draw the contents, centered
        drawViewTitleInRect(g, title, font(), rect, 1);
    }    
            
    // DRAWING
    public void drawViewTitleInRect(Graphics g, String str, Font fnt, Rect rect,
                            int align) {
        if(str != null && str.length() != 0) {
            g.setColor(Color.white);
            g.setFont(fnt);
			// rect is shifted in place for the white copy, then shifted back before the coloured
			// copy is drawn, so the caller's rect ends unchanged.
			rect.x++;
			rect.y++;
            g.drawStringInRect(str, rect, align);
            // A disabled button uses disabledTitleColor for the top copy; the white copy is the
            // same in both states.
            if(isEnabled()) 
                g.setColor(titleColor());
            else
                g.setColor(disabledTitleColor());
            rect.x--;
            rect.y--;
            g.drawStringInRect(str, rect, align);
        }
    }
    
    /** Draws the background of the button */
    public void drawViewBackground(Graphics g, Rect rect, boolean pressed) {
        Image lec;
        Image rec;
        // Disabled is tested first, so a disabled button shows the disabled caps even while
        // pressed.
        if(!isEnabled()) {
            lec = _leftEndCapDisabled;
            rec = _rightEndCapDisabled;
		}
        else if(pressed) {
            lec = _leftEndCapDown;
            rec = _rightEndCapDown;
        }
        else {
            lec = _leftEndCap;
            rec = _rightEndCap;
        }
		
		// Force the standard button height.
		rect.sizeTo(rect.width, 16);
		
		// Draw the end caps
        lec.drawAt(g, rect.x, rect.y);
        // The right cap starts 8 pixels in from the right edge, and the frame below trims 8 from
        // each side to sit between the caps.
        rec.drawAt(g, rect.maxX() - 8, rect.y);

		// Draw the horizontal frame
		rect.width -= 16;
		// For example, a 100-wide rect at x 10 gives frame lines from x 18 to 18+84-1 = 101.
		rect.x += 8;

		g.setColor(Color.white);
		g.drawLine(rect.x, rect.y, rect.maxX() - 1, rect.y);
        g.setColor(Color.black);
		g.drawLine(rect.x, rect.maxY() - 1, rect.maxX() - 1, rect.maxY() -1);

		// rect is left shrunk to the band inside the frame lines, and the caller sees this change
		// because it is the same object.
		rect.y++;
		rect.height -= 2;
	}
 
	/**
	 * Shows the title in bold when emphasized, plain otherwise.
	 * 
	 * @param selected
	 */
	public void setEmphasis(boolean selected){
		// Keeps the family and size and changes only the style, then repaints at once.
		Font f = font();
		if (selected) { // boldify
			setFont(Font.fontNamed(f.family(),Font.BOLD,f.size()));
		} else { 
			 setFont(Font.fontNamed(f.family(),Font.PLAIN,f.size()));
		}
		draw();
	}
	public void willBecomeSelected() {
		// When there is no dialog view, only the superclass handling runs.
		DialogView d = getDialogView();
		if (d != null) d.setDefaultButton(this);  // this becomes the default button
		super.willBecomeSelected();
	}
	public void willBecomeUnselected() {
		RootView rv = rootView();
		// The default is handed on only for a DingRootView in navigation mode 1, and only if this
		// button is the current default. nextButton(this, true) picks the successor.
		if ((rv instanceof DingRootView) && 
				((DingRootView) rv).getNavigation() == 1) {
			DialogView d = getDialogView();
			if (d != null && d.getDefaultButton() == this) {
				d.setDefaultButton(d.nextButton(this, true));
			}
		} 
		super.willBecomeUnselected();
	}


}
