package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;

import netscape.application.KeyEvent;
import netscape.application.Target;
import netscape.application.TextView;

public class DingTextView extends TextView {

    /**
     * Command sent to the target when tab is pressed.
     */
    public static final String NEXT_VIEW_COMMAND = "nextView";

    /**
     * Command sent to the target when back tab is pressed.
     */
    public static final String PREVIOUS_VIEW_COMMAND = "previousView";

    public static final String RETURN_KEY_PRESSED = "returnKey";

    public static final int TAB = 9;

    private Target _target;
    /**
     * Set by a q or Q action key; the next key then goes to the superclass with no filtering or
     * tab handling, and the flag is cleared.
     */
    private boolean _quoteNextChar = false;
    private boolean _suppressReturnKey = false;

    public DingTextView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public Target getTarget() {
        return _target;
    }

    public void setTarget(Target target) {
        _target = target;
    }

    public void keyDown(KeyEvent ev) {
        // Action character of the event; 'q' or 'Q' quotes the next key
        char c = PlatformUtils.getActionChar(ev);

        // Handle certain keys
        if (_suppressReturnKey && ev.isReturnKey()) {
            // Do nothing
        } else if (_quoteNextChar) {
            super.keyDown(ev);
            _quoteNextChar = false;
        } else if (ev.key == TAB) {
            if (ev.isBackTabKey()) {
                if (_target != null) {
                    _target.performCommand(PREVIOUS_VIEW_COMMAND, this);
                }
            } else {
                if (_target != null) {
                    _target.performCommand(NEXT_VIEW_COMMAND, this);
                }
            }
        } else if (c > 0 && (c == 'q' || c == 'Q')) {
            _quoteNextChar = true;
        } else if (filter() != null
                || UnicodeTextFilter.defaultFilter.acceptsEvent(this, ev, null)) {
            super.keyDown(ev);
        }

        // Runs after every branch, so a quoted Return also notifies the target.
        if (ev.isReturnKey() && _target != null) {
            _target.performCommand(RETURN_KEY_PRESSED, this);
        }
    }

    /**
     * If set to true, the view will not insert a newline for Return key presses.
     * The target is still sent the return-key command.
     */
    public void setSuppressReturnKey(boolean suppress) {
        _suppressReturnKey = suppress;
    }

    public boolean getSuppressReturnKey() {
        return _suppressReturnKey;
    }
}
