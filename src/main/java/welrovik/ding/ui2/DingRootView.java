/*
 * Root view that enforces a minimum size during resizes. When nothing has focus, it routes Return
 * and space key-downs to the first dialog subview's default or active toggle button, and it
 * records whether the current event is a tab or back-tab navigation. didSizeBy inflates a resize
 * delta that would leave the view below its minimum, then asks the enclosing DingWindow to recheck
 * its own size later.
 */
package welrovik.ding.ui2;

import netscape.application.Event;
import netscape.application.KeyEvent;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.View;
import netscape.util.Vector;

public class DingRootView extends RootView {

    private Size _minSize = new Size(0, 0);
    private Size _oldMinSize = new Size(0, 0);

    public static final int NAVIGATION_NONE = 0;
    public static final int NAVIGATION_TAB = 1;
    public static final int NAVIGATION_BACKTAB = 2;
    private int _navigation;

    protected void setNavigation(int nav) {
        _navigation = nav;
    }

    public int getNavigation() {
	return _navigation;
    }

    /**
     * Minimum size is the requested minimum size, clamped at zero.
     */
    public void setMinSize(int width, int height) {
        _minSize.width = Math.max(width, 0);
        _minSize.height = Math.max(height, 0);
        super.setMinSize(_minSize.width, _minSize.height);
    }

    /** The minimum size of the view. */
    public Size minSize() {
        // Returns the stored Size object itself, so changing its fields changes the stored
        // minimum.
        return _minSize;
    }

    /**
     * Override didSizeBy() to keep the view from getting smaller than its
     * minimum size.
     */
    public void didSizeBy(int width, int height) {
        Size minSize = minSize();
        int thisWidth = bounds().width;
        int thisHeight = bounds().height;
        int newWidth = width;
        int newHeight = height;

        // Example: with a minimum width of 300 and a bounds width of 250, a delta of 10 is passed
        // on as 10 + 50 = 60, and 300 is remembered. On a later call where the width has reached
        // 300, the delta becomes 300 - 300 = 0, the memory is cleared and the view is marked
        // dirty. Until then every width delta is 0.
        if (_oldMinSize.width != 0) {
            if (minSize.width <= thisWidth) {
                newWidth = thisWidth - _oldMinSize.width;
                _oldMinSize.width = 0;
                setDirty(true);
            } else {
                newWidth = 0;
            }
        } else if (minSize.width > thisWidth) {
            newWidth = width + (minSize.width - thisWidth);
            _oldMinSize.width = minSize.width;
        }

        if (_oldMinSize.height != 0) {
            if (minSize.height <= thisHeight) {
                newHeight = thisHeight - _oldMinSize.height;
                _oldMinSize.height = 0;
                setDirty(true);
            } else {
                newHeight = 0;
            }
        } else if (minSize.height > thisHeight) {
            newHeight = height + (minSize.height - thisHeight);
            _oldMinSize.height = minSize.height;
        }

        super.didSizeBy(newWidth, newHeight);

        // Tell the window to check my size
        DingWindow dw = (DingWindow) externalWindow();
        // Requires the hosting external window to be a DingWindow. The size check is queued rather
        // than run inside this resize.
        dw.checkSizeLater();
    }

    public void processEvent(Event event) {
	setNavigation(NAVIGATION_NONE);// cleared for every event; set again below for tab keys
	// -11 is the key-down event type
	if (focusedView() == null && event.type() == -11) {
	    KeyEvent kev = (KeyEvent)event;

	    // Return and space are handled here and never passed to super; with no DialogView subview
	    // they are dropped.
	    if (kev.isReturnKey()) {
		DialogView dv = _getDialogView();

		if (dv != null && dv.getDefaultButton() != null)
		    dv.getDefaultButton().keyDown(kev);
	    } else if (kev.isTabKey()) {
		setNavigation(NAVIGATION_TAB);
		super.processEvent(event);
	    } else if (kev.isBackTabKey()) {
		setNavigation(NAVIGATION_BACKTAB);
		super.processEvent(event);
	    } else if (kev.key == 32) {
		DialogView dv = _getDialogView();
		if (dv != null && dv.getActiveToggleButton() != null)
		    dv.getActiveToggleButton().keyDown(kev);
	    } else {
		super.processEvent(event);
	    }
	} else {
	    super.processEvent(event);
	}
    }

    /**
     * Returns the first direct subview that is a DialogView, or null if there is none.
     */
    private DialogView _getDialogView() {
	Vector svs = subviews();

	for (int i=0; i<svs.size(); i++) {
	    if (svs.elementAt(i) instanceof DialogView)
		return (DialogView)svs.elementAt(i);
	}
   
	return null;
    }

}
