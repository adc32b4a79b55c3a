/*
 * Shows a borderless, transparent, read-only string and resizes itself to fit that string whenever
 * the text or the font changes. It can also show a tool tip just below itself. Entering or moving
 * over the label starts a TextTip timer for it. The tip appears when performCommand receives
 * "showTip", and a mouse press or exit closes it.
 */
package welrovik.ding.ui2.widgets;

import welrovik.util.ScreenUtils;

import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Size;

/**
 * A transparent, non-editable text label that sizes itself to its text
 * and can show a tool tip.
 *
 */
public class EtchedLabel extends DingTextField {
	public EtchedLabel() {
		this("", null);
	}
	
	public EtchedLabel(String text) {
		this(text, null);
	}
	
	public EtchedLabel(String text, Font font) {
		// The label starts with zero bounds because setStringValue and setFont below each call
		// sizeToMinSize, which gives it its real size.
		super(0, 0, 0, 0);
		setBorder(null);
		setStringValue(text);
		setFont(font);
		setTransparent(true);
		setEditable(false);
		setSelectable(false);
	}
	
	 public EtchedLabel(int x, int y, int w, int h) {
	     super(x,y,w,h);
		 setBorder(null);
		 setStringValue("");
		 setFont(null);
		 setTransparent(true);
		 setEditable(false);
		 setSelectable(false);
	 }
	 
	 // MISCELLANEOUS
	 public void setStringValue(String value) {
		 super.setStringValue(value);
		 // Resizing after each text change keeps the bounds equal to minSize for the new string.
		 sizeToMinSize();
	 }
	 
	 public void setFont(Font theFont) {
		 super.setFont(theFont);
		 sizeToMinSize();
	 }
	 
	 /** Computes the view's natural minimum size from its text */
	 public Size minSize() {
		 // Both measurements use the current font, so a font change must be followed by a resize,
		 // as setFont does.
		 FontMetrics fm = font().fontMetrics();
		 int w = fm.stringWidth(stringValue());
		 int h = fm.stringHeight();
		 
		 return new Size(w, h);
	 }
	 
	 /** Draws the text for the label at the appropriate point */
	 public void drawViewStringAt(Graphics g, String theString, int x, int y) {
		 g.setColor(textColor());
		 g.drawString(theString, x, y);
	 }

	 // TOOL TIPS
	 private String _tip;
	 
	 public String getTip() { return _tip; }
	 public void setTip(String value) { _tip=value; }
	 private void _showTip() {
	 	// Skips when no tip text is set or a tip is already showing, so repeated showTip commands
	 	// do not stack tips.
	 	if ((_tip == null) || TextTip.isTipShowing()) return;
	 	// The label's bottom-left corner, (0, height), is converted to absolute coordinates so the
	 	// tip opens just under the label.
	 	Point p = ScreenUtils.convertToAbsolute(0, height(), this);
	 	TextTip.display(p.x, p.y, _tip);
	 }
	 private void _cancelTip() {
	 	TextTip.close();
	 }
		
	 public void performCommand(String name, Object value) {
	 	// name must not be null, since equals is called on it; any other command goes to the
	 	// superclass.
	 	if (name.equals("showTip")) {
	 		_showTip();
	 	}
	 	else {
	 		super.performCommand(name, value);
	 	}
	 }		
	 
	public boolean mouseDown(MouseEvent ev) {
		// The tip is closed before the press is handled, so it does not linger over a clicked
		// label.
		_cancelTip();
		return super.mouseDown(ev);
	}
	
	public void mouseMoved(MouseEvent ev) {
		TextTip.startTimerForTarget(this);
		super.mouseMoved(ev);
	}

	public void mouseEntered(MouseEvent ev) {
		TextTip.startTimerForTarget(this);
		super.mouseEntered(ev);
	}
	
	public void mouseExited(MouseEvent ev) {
		_cancelTip();
		super.mouseExited(ev);
	}
}
