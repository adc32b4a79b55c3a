/*
 * Text field that, once made clickable, shows its text in blue, turns red while pressed, and on a
 * release near the press point passes its click value to PlatformUtils.displayURL. Press, drag and
 * release share the press origin and the in-threshold flag. _textColor keeps the caller's colour
 * so that it can be restored when clickability is turned off.
 */
package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;

import netscape.application.Color;
import netscape.application.MouseEvent;
import netscape.application.TextField;

public class ClickableTextField extends DingTextField {

    public ClickableTextField(int left, int top, int width, int height) {
        super(left, top, width, height);
    }

    //--------------------------------------------------
    // Class-specific methods
    //--------------------------------------------------

    public void setTextColor(Color color) {
        // The colour is always stored, but it is applied only when the field is not clickable;
        // otherwise it waits until setClickable(false).
        _textColor = color;

        // Use the default text color if we *aren't* clickable.
        if (!_clickable) {
            super.setTextColor(color);
        }
    }

    public Color textColor() {
        return super.textColor();
    }

    public void setClickable(boolean clickable) {
        _clickable = clickable;
        if (_clickable) {
            super.setTextColor(CLICKABLE_COLOR);
        } else {
            super.setTextColor(_textColor);
        }
    }

    public boolean mouseDown(MouseEvent e) {
        if (_clickable) {
            // The press origin is the reference point for every later drag and release check.
            _clx = e.x;
            _cly = e.y;
            super.setTextColor(CLICKED_COLOR);
            _wasInThreshold = true;
        }
        return super.mouseDown(e);
    }

    public void mouseDragged(MouseEvent e) {
        if (_clickable) {
            boolean within = _withinThreshold(e);
            if (within && !_wasInThreshold) {
                super.setTextColor(CLICKED_COLOR);
            } else if (!within && _wasInThreshold) {
                super.setTextColor(CLICKABLE_COLOR);
            }
            // Remembering the last state means the colour changes only when the pointer crosses
            // the threshold boundary, not on every drag event.
            _wasInThreshold = within;
        }
        super.mouseDragged(e);
    }

    public void mouseUp(MouseEvent e) {
        if (_clickable) {
            if (_withinThreshold(e)) {
                _doClick();
            }
            // The colour returns to blue after any release, whether or not a click fired.
            super.setTextColor(CLICKABLE_COLOR);
        }
        super.mouseUp(e);
    }

    //--------------------------------------------------

    private boolean _withinThreshold(MouseEvent e) {
        // The bounds are strict, so with a threshold of 3 only offsets from -2 to 2 on each axis
        // count. With a press at (10,10), a release at (12,8) fires and a release at (13,10) does
        // not.
        if (e.x < _clx + LOCALITY_THRESHOLD &&
            e.x > _clx - LOCALITY_THRESHOLD &&
            e.y < _cly + LOCALITY_THRESHOLD &&
            e.y > _cly - LOCALITY_THRESHOLD) {
            return true;
        }
        return false;
    }

    private void _doClick() {
        // A null or empty value does nothing, so a field with no text and no click value is inert.
        if (clickValue() == null || clickValue().length() == 0)
            return;

        // Display our string as a URL
        PlatformUtils.displayURL(clickValue());
    }

    public void setClickValue(String value) {
        _clickValue = value;
    }

    private String clickValue() {
        // Without an explicit click value, the field's own text is used.
        if (_clickValue == null) {
            return stringValue();
        }
        return _clickValue;
    }

    public static final Color CLICKABLE_COLOR = Color.blue;
    public static final Color CLICKED_COLOR   = Color.red;

    private boolean _clickable = false;
    private Color _textColor = Color.black;
    private String _clickValue;
    
    private boolean _wasInThreshold;
    private int _clx, _cly;

    // When "clicking", the mouse must stay within this many pixels of
    // the origin of the mouse-down to fire.
    private static final int LOCALITY_THRESHOLD = 3;
}
