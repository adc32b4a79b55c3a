/*
 * Layout manager that hands all layout of a SplitView to the view's own layoutSubviews and ignores
 * subview additions and removals.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.LayoutManager;
import netscape.application.View;

class SplitViewLayout implements LayoutManager {
    public void addSubview(View subview) {
    }

    public void removeSubview(View subview) {
    }

    /**
     * The cast assumes this manager is installed only on a SplitView.
     */
    public void layoutView(View view, int oldWidth, int oldHeight) {
        ((SplitView)view).layoutSubviews();
    }
}
