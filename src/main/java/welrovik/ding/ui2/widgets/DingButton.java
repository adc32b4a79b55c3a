/*
 * Button subclass with factories for check, radio, push, shuttle and popup buttons. It draws
 * disabled buttons with a gray background and a disabled image, and draws etched titles that may
 * span several lines. It shows tool tips through TextTip on the "showTip" command and filters
 * mouse presses by a sensitivity bit mask. A push button can also send its command on mouse-down:
 * _commandSent is set then, blocks sendCommand until mouseUp clears it, and so links mouseDown,
 * sendCommand and mouseUp. Toggle buttons selected inside a DialogView register themselves as its
 * active toggle.
 */
package welrovik.ding.ui2.widgets;

import welrovik.ding.ui2.DialogView;
import welrovik.ding.ui2.DisabledBitmap;
import welrovik.util.ScreenUtils;

import netscape.application.BezelBorder;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.Image;
import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.View;

public class DingButton extends Button {

    public DingButton(int left, int top, int width, int height) {
        super(left, top, width, height);
    }

    //--------------------------------------------------
    // Factory methods
    //--------------------------------------------------

    public static Button createCheckButton(int left, int top, int width, int height) {
        Button b;
        b = new DingButton(left, top, width, height);
        // Type 1 is what keyDown and the selection hooks treat as a toggle; the alt image shows
        // the checked state.
        b.setType(1);
        b.setTransparent(true);
        b.setAltImage(Bitmap.bitmapNamed("style/checkbox-on.gif"));
        b.setImage(Bitmap.bitmapNamed("style/checkbox-off.gif"));
        b.setImagePosition(0);
        b.setBordered(false);
        return b;
    }

    public static Button createRadioButton(int left, int top, int width, int height) {
        DingButton b;
        b = new DingButton(left, top, width, height);
        b.setType(2);
        b.setTransparent(true);
        b.setImage(Bitmap.bitmapNamed("style/radio-clear.gif"));
        b.setAltImage(Bitmap.bitmapNamed("style/radio.gif"));
        // An explicit disabled image takes precedence over the DisabledBitmap that
        // drawViewInterior would otherwise derive.
        b.setDisabledImage(Bitmap.bitmapNamed("style/radio-gray.gif"));
        b.setImagePosition(0);
        b.setBordered(false);
        return b;
    }

    public static Button createPushButton(int left, int top, int width, int height) {
        Button b;
        b = new DingButton(left, top, width, height);
        // Type 0 is the only type that can send on mouse-down and on Return in keyDown.
        b.setType(0);
        b.setRaisedBorder(BezelBorder.raisedBezel());
        b.setLoweredBorder(BezelBorder.loweredBezel());
        return b;
    }

    public static ShuttleButton createShuttleButton(int left, int top,
					int width, int height) {
	return new ShuttleButton(left,top,width,height);
    }

    public static DingPopup createPopup(int left, int top,
					int width, int height) {
	return new DingPopup(left,top,width,height);
    }

    //--------------------------------------------------
    // DingButton-specific methods
    //--------------------------------------------------

    public Image disabledImage() {
        return _disabledImage;
    }

    public void setDisabledImage(Image image) {
        _disabledImage = image;
    }

    public String getTip() {
        return _tip;
    }

    public void setTip(String text) {
        _tip = text;
    }

    public int getSensitivity() {
        return _sensitivity;
    }

    /**
     * The value is a bit mask of LEFT_CLICK_SENSITIVE and RIGHT_CLICK_SENSITIVE; 0 makes the
     * button ignore every press, and 3 accepts both kinds.
     */
    public void setSensitivity(int sens) {
        _sensitivity = sens;
    }

    public Point getMouseDownPoint()
    {
	// Null until a press the button is sensitive to, and reset to null on mouse enter and exit.
	return _mouseDownPoint;
    }

    public boolean getSendCommandOnMouseDown()
    {
        return _sendCommandOnMouseDown;
    }

    // If set, send a command immediately on mouse-down.
    public void setSendCommandOnMouseDown(boolean value)
    {
        _sendCommandOnMouseDown = value;
    }

    protected boolean getCommandSent()
    {
        return _commandSent;
    }

    protected void setCommandSent(boolean value)
    {
        _commandSent = value;
    }

    public void setDefaultTabbing(boolean value)
    {
	_defaultTabbing = value;
    }
    
    public boolean getDefaultTabbing()
    {
	return _defaultTabbing;
    }

    public boolean canBecomeSelectedView()
    {
	// When default tabbing is off, the button can never become the selected view, whatever Button
	// allows.
	if (getDefaultTabbing()) {
	    if (super.canBecomeSelectedView()) {
		return true;
	    }
	}
	
	return false;
    }
        
    //--------------------------------------------------
    // Overridden View/Button methods
    //--------------------------------------------------

    public void drawViewBackground(Graphics g, Rect clip, boolean dirty) {
        // The raised colour is swapped to light gray only for the superclass paint and then
        // restored, so enabled drawing keeps the original colour.
        if (!isEnabled()) {
            Color rc = raisedColor();
            setRaisedColor(Color.lightGray);
            super.drawViewBackground(g, clip, dirty);
            setRaisedColor(rc);
        } else {
            super.drawViewBackground(g, clip, dirty);
        }
    }

    public void drawViewInterior(Graphics g, String title, Image image,
                                 Rect clip) {
        // Applies only when there is an image; without a preset disabled image, a DisabledBitmap
        // is built from it on each draw, which requires the image to be a Bitmap.
        if (!isEnabled() && image != null) {
            Image b = null;
            if (_disabledImage != null) {
                b = _disabledImage;
            } else {
                b = new DisabledBitmap((Bitmap)image);
            }
            super.drawViewInterior(g, title, b, clip);
        } else {
            super.drawViewInterior(g, title, image, clip);
        }
    }

    public void drawViewTitleInRect(Graphics g, String title, Font font,
                                    Rect clip, int position) {

        // A null or empty title draws nothing and leaves the font unset.
        if (title == null || title.length() == 0)
            return;

        Color color;
        if (isEnabled())
            color = titleColor();
        else
            color = disabledTitleColor();
        g.setFont(font);

        int pos = title.indexOf('\n');
        if (pos == -1) {
            // No newline
            _drawEtchedTitle(g, title, color, clip, position);
            return;
        }

        // Otherwise, draw line by line
        Rect localclip = new Rect(clip);
        // Each line takes the height of the button's own font and works on a new Rect. For
        // "OK\nCancel", "OK" is drawn at clip.y and "Cancel" one line-height lower.
        localclip.height = font().fontMetrics().stringHeight();
        String string = title;

        while (pos != -1) {
            _drawEtchedTitle(g, string.substring(0, pos), color, localclip, position);
            localclip.y += localclip.height;
            string = string.substring(pos + 1);
            pos = string.indexOf('\n');
        }
        // The text after the last newline is drawn last; a trailing newline draws an empty final
        // line.
        _drawEtchedTitle(g, string, color, localclip, position);
    }

    private void _drawEtchedTitle(Graphics g, String title, Color color, Rect localclip, int position) {
	// When bordered, white text is drawn one pixel down and right and then coloured text at the
	// original place, giving the etched look. The decrement runs in both cases, so unbordered text
	// lands one pixel up and left, and the rect passed in stays shifted.
	if (isBordered()) {
	    g.setColor(Color.white);
	    localclip.x++;
	    localclip.y++;
	    g.drawStringInRect(title, localclip, position);
	}
	g.setColor(color);
	localclip.x--;
	localclip.y--;
	g.drawStringInRect(title, localclip, position);
    }    

    public void setEmphasis(boolean flag) {
        // Intentionally does nothing.
    }

    private void _showTip() {
        // If we have no rootView, it has been removed already.  Stop the show.
        if (rootView() == null || rootView().externalWindow() == null || 
            !rootView().externalWindow().isVisible()) 
            return;

        // Display a tool tip.
        if (_tip != null && !TextTip.isTipShowing()) {
            Point loc = null;
            try {
                // The tip is anchored at the button's left edge, one button-height down, converted
                // to screen coordinates; if conversion throws, any pending tip is cancelled.
                loc = ScreenUtils.convertToAbsolute(0, height(), this);
            } catch (NullPointerException npe) {
                // Leave loc null if the position can't be converted.
            }
            if (loc != null)
                TextTip.display(loc.x, loc.y, _tip);
            else
                _cancelTip();
        }
    }

    private void _cancelTip() {
        // Cancel any outstanding tool tips.
        TextTip.close();
    }

    public void performCommand(String command, Object arg) {
        // Only "showTip" is handled here; every other command goes to Button.
        if (command.equals("showTip")) {
            _showTip();
        } else {
            super.performCommand(command, arg);
        }
    }

    private boolean _isSensitiveToEvent(MouseEvent e)
    {
        // A plain press needs the left bit and a meta press needs the right bit; any other
        // modifier combination, such as shift alone, is always rejected.
        if (e.modifiers() == 0) {
            if ((_sensitivity & LEFT_CLICK_SENSITIVE) == 0) {
                // not sensitive
                return false;
            }
        } else if (e.isMetaKeyDown()) {
            if ((_sensitivity & RIGHT_CLICK_SENSITIVE) == 0) {
                // not sensitive
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean mouseDown(MouseEvent e) {

        // Cancel any outstanding tool tips.
        _cancelTip();

        // A rejected press returns false without calling the superclass, so the button does not
        // track or highlight it.
        if (_isSensitiveToEvent(e)) {
            // Only set the mouse down point on clicks we are sensitive to.
            _mouseDownPoint = new Point(e.x, e.y);

            // Marking the command as sent makes any sendCommand call before mouseUp a no-op, so a
            // single press sends only once.
            if (type() == 0 &&
                getSendCommandOnMouseDown()) {
                // Send the action command now.
                sendCommand();
                setCommandSent(true);
            }
            return super.mouseDown(e);
        } else {
            return false;
        }
    }

    public void mouseUp(MouseEvent e) {
        super.mouseUp(e);
        // Clearing after the superclass release keeps sends during the release suppressed and lets
        // the next press start fresh.
        setCommandSent(false);
    }

    public void sendCommand() {
        // Skips sending while a command sent on mouse-down is still marked sent.
        if (!getCommandSent()) {
            super.sendCommand();
        }
    }

    public void mouseMoved(MouseEvent e) {
        // Every move and every entry asks TextTip to start its timer for this button; leaving or
        // pressing cancels the tip instead.
        TextTip.startTimerForTarget(this);
        super.mouseMoved(e);
    }

    public void mouseEntered(MouseEvent e) {
        _mouseDownPoint = null;
        TextTip.startTimerForTarget(this);
        super.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        _mouseDownPoint = null;
        _cancelTip();
        super.mouseExited(e);
    }

    public void keyDown(KeyEvent e) {

        if (type() == 0) {

            // Handle return key commands.
            // A key press sends each time; no mouseUp follows it to clear a sent flag.
            if (e.isReturnKey()) {
                // Return sends the command of a push button; other keys go to Button.
                sendCommand();
            } else {
                super.keyDown(e);
            }

        } else if (type() == 1) {

            // Space flips a toggle and sends at once, each time it is pressed.
            if (e.key == ' ') {
                // Toggle our state.
                setState(!state());
                // The state is flipped before sending, so the receiver sees the new state.
                sendCommand();
            } else {
                super.keyDown(e);
            }

        } else {
            super.keyDown(e);
        }
    }

    protected DialogView getDialogView()
    {
	DialogView dview = null;
	
	View p = superview();
	
	// Walks up the superview chain to the nearest DialogView, returning null when there is none.
	while (p != null && !(p instanceof DialogView)) {
	    p = p.superview();
	}
	
	if (p != null) {
	    dview = (DialogView)p;
	}
	
	return dview;
    }

    public void willBecomeSelected() {
        if (type() == 1) {
            // A toggle that becomes selected in a DialogView becomes
            // its active toggle button.
            DialogView dview = getDialogView();
            if (dview != null) {
                dview.setActiveToggleButton(this);
            }

        }
        super.willBecomeSelected();
    }

    public void willBecomeUnselected() {
        if (type() == 1) {
            // A toggle that's un-selected is no longer the active
            // toggle button of its DialogView.
            DialogView dview = getDialogView();
            // The active toggle is cleared only if it is still this button, so another toggle's
            // registration survives.
            if (dview != null &&
                dview.getActiveToggleButton() == this) {
                dview.setActiveToggleButton(null);
            }
        }
        super.willBecomeUnselected();
    }

    public static final int LEFT_CLICK_SENSITIVE  = 0x0001;
    public static final int RIGHT_CLICK_SENSITIVE = 0x0002;

    //--------------------------------------------------
    // Instance variables
    //--------------------------------------------------

    private Point _mouseDownPoint;
    /**
     * By default only plain left presses are accepted.
     */
    private int _sensitivity = LEFT_CLICK_SENSITIVE;
    private Image _disabledImage;
    private String _tip;
    private boolean _sendCommandOnMouseDown = false;
    /**
     * True only between a mouse-down send and the end of the following mouseUp.
     */
    private boolean _commandSent = false;
    private boolean _defaultTabbing = true;
}
