/*
 * Carries the modal flag, a target point and a center-on-point choice from Dialog's show methods
 * to preshow.
 */
package welrovik.ding.ui2;

class DialogShowOptions {
    boolean modal = false;
    boolean center = false;
    /**
     * The -1 values make preshow keep the window's current coordinates.
     */
    int x = -1;
    int y = -1;
    DialogShowOptions(){}
    DialogShowOptions(boolean isModal) { modal = isModal; }
    DialogShowOptions(int X, int Y, boolean isModal)
    { this(isModal); x = X; y = Y; }
    DialogShowOptions(int X, int Y, boolean isModal, boolean oughtToCenter)
    { this(X, Y, isModal); center = oughtToCenter; }
    public String toString() {
        return "[x="+x+", y="+y+", modal:"+modal+", center:"+center+"]";
    }
}
