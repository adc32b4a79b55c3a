package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;

import netscape.application.KeyEvent;
import netscape.application.Range;
import netscape.application.TextView;

public class ChatInputView extends DingTextView {
    public ChatInputView (int left, int top, int width, int height) {
        super(left, top, width, height);
    }

    //--------------------------------------------------
    // Class-specific methods
    //--------------------------------------------------

    public void setInputTarget(ChatInputViewTarget target) {
        _target = target;
    }

    public ChatInputViewTarget getInputTarget() {
        return _target;
    }

    //--------------------------------------------------
    // Overridden TextView methods
    //--------------------------------------------------

    public Object filterEvents(netscape.util.Vector events) {
        return null;
    }    

    public void keyDown(KeyEvent e) {
        if (e.key == BELL_KEY) {
            inputBell();
            return;
        }
        if (PlatformUtils.isReturnKey(e)) {
            // Move the insertion point to the end of the text before
            // the return key is handled and the line is reported.
            selectRange(new Range(length(), 0));
            super.keyDown(e);
            inputCompleted();
        } else {
            super.keyDown(e);
        }
    }

    private void inputCompleted() {
        if (_target != null)
            _target.inputLineCompleted(this, string());
    }

    private void inputBell() {
        if (_target != null)
            _target.inputBell(this);
    }
 
    public static final int BELL_KEY = (int)'\u0007';

    private ChatInputViewTarget _target;
}
