package welrovik.ding.ui2.widgets;

import welrovik.util.ScreenUtils;

import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Range;
import netscape.application.TextField;
import netscape.application.View;

/**
 * The Ding implementation of TextField.
 * The class deals both with special tooltip handling, and with certain edge
 * behavior in the base class, particularly in how select-all operations
 * are handled if it receives focus through a mouse click.
 */
public class DingTextField extends TextField {
    /**
     * Reset to 0 when the field is selected or loses focus; mouseDown treats 0 as the first click
     * of that focus.
     */
    private int _clickCount;
    private String _tip;

    /**
     * If <code>SELECT_ALL</code> is the setSingleClickSelectionPolicy, then select all of the text
     * in the receiver when a single click occurs while the click count is zero.  Otherwise, for
     * <code>SELECT_NONE</code>, do not select anything when a single click occurs.
     */
    public static final int SELECT_NONE = 0;
    public static final int SELECT_ALL = 1;

    private int _singleClickSelectionPolicy = SELECT_NONE;

    /**
     * Creates a new receiver with the specified corner, width and height.
     */
    public DingTextField(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * Creates a new DingTextField.
     */
    public DingTextField() {
    }

    /**
     * @param policy one of SELECT_NONE or SELECT_ALL.
     * @see getSingleClickSelectionPolicy
     */
    public void setSingleClickSelectionPolicy(int policy) {
        _singleClickSelectionPolicy = policy;
    }

    /**
     * Returns SELECT_NONE or SELECT_ALL, depending upon the receiver's behavior when a single click
     * occurs.
     *
     * @see setSingleClickSelectionPolicy
     */
    public int getSingleClickSelectionPolicy() {
        return _singleClickSelectionPolicy;
    }

    /**
     * Sets the click count to the specified value.
     */
    protected void setClickCount(int clicks) {
        _clickCount = clicks;
    }

    /**
     * Increments the click count.
     */
    protected void incrementClickCount() {
        _clickCount++;
    }

    /**
     * Returns the current click count.
     */
    protected int getClickCount() {
        return _clickCount;
    }

    /**
     * Turns key codes 1002 and 1004 into a back tab and 1003 and 1005 into a tab;
     * other keys are passed on if the filter accepts them.
     */
    public void keyDown(KeyEvent ev) {
        // Handle certain keys
        if (ev.key == 1002 || ev.key == 1004) {
            // Key 9 with modifier bit 1 set is passed on as a back tab; the branch below leaves
            // modifiers alone, giving a plain tab.
            ev.key = 9;
            ev.modifiers |= 1;
            super.keyDown(ev);
        } else if (ev.key == 1003 || ev.key == 1005) {
            ev.key = 9;
            super.keyDown(ev);
        } else {
            // Only when no filter is set does the default Unicode filter get to drop a key; with a
            // filter set the key goes straight to the superclass.
            if (filter() == null
                    && !UnicodeTextFilter.defaultFilter.acceptsEvent(this, ev, null)) {
                return;
            }
            super.keyDown(ev);
        }
    }

    /**
     * Gets the help text used by this component.
     */
    public String getTip() {
        return _tip;

    }

    /**
     * Sets the help text used by this component to <i>tip</i>.
     */
    public void setTip(String tip) {
        _tip = tip;
    }

    /**
     * Reached through the "showTip" command; shows nothing while the window is hidden, while a
     * caret can be shown, or while another tip is up.
     */
    private void _showTip() {
        Point aP = null;

        // Don't print a tip if we are no longer visible.
        if (rootView() == null || rootView().externalWindow() == null || !rootView().externalWindow()
                .isVisible())
            return;
        // Don't show a tip if we can display an insertion point.
        if (hasInsertionPoint())
            return;

        // Check that we currently have no tip showing.
        if (_tip != null && !TextTip.isTipShowing()) {
            try {
                // Bottom-left corner of the field in screen coordinates, so the tip appears just
                // below it; a NullPointerException is treated as no position and closes any tip.
                aP = ScreenUtils.convertToAbsolute(0, height(), this);
            } catch (NullPointerException e) {
                // The tip probably should not be displayed.
                aP = null;
            }

            if (aP != null) {
                TextTip.display(aP.x, aP.y, _tip);
            } else {
                _cancelTip();
            }
        }
    }

    private void _cancelTip() {
        TextTip.close();
    }

    /**
     * Only "showTip" is handled here; every other command goes to the superclass.
     */
    public void performCommand(String cmd, Object argument) {
        if (cmd.equals("showTip")) {
            _showTip();
        } else {
            super.performCommand(cmd, argument);
        }
    }

    public boolean mouseDown(MouseEvent ev) {
        // Any tip is closed before the superclass handles the click.
        _cancelTip();
        boolean answer = super.mouseDown(ev);

        // Runs after the superclass so its click selection is replaced by select-all.
        if (getSingleClickSelectionPolicy() == SELECT_ALL && getClickCount() == 0) {
            selectText();
        }
        incrementClickCount();

        return answer;
    }

    public void willBecomeSelected() {
        super.willBecomeSelected();
        setClickCount(0);
    }

    public void stopFocus() {
        super.stopFocus();
        setClickCount(0);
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

    /**
     * While editing, the text is replaced in place instead of through the superclass setter; null
     * becomes empty, and an equal value causes no replacement.
     */
    public void setStringValue(String string) {
        if (isBeingEdited()) {
            if (string == null) {
                string = "";
            }
            if (!(stringValue().equals(string))) {
                replaceRangeWithString(new Range(0, charCount()), string);
            }
        } else {
            super.setStringValue(string);
        }
    }

}
