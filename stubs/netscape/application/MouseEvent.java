// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** A mouse event; x and y are in the coordinates of the view that receives it. */
public class MouseEvent extends Event {
    public static final int MOUSE_DOWN = -1;
    public static final int MOUSE_DRAGGED = -2;
    public static final int MOUSE_UP = -3;
    public static final int MOUSE_MOVED = -4;
    public static final int MOUSE_ENTERED = -5;
    public static final int MOUSE_EXITED = -6;

    public static final int SHIFT_MASK = KeyEvent.SHIFT_MASK;
    public static final int CONTROL_MASK = KeyEvent.CTRL_MASK;
    public static final int META_MASK = KeyEvent.META_MASK;
    public static final int ALT_MASK = KeyEvent.ALT_MASK;

    public int x;
    public int y;
    protected int modifiers;
    protected int clickCount = 1;

    public MouseEvent() {
        super();
    }

    public MouseEvent(long when, int type, int x, int y, int modifiers) {
        super(when, type);
        this.x = x;
        this.y = y;
        this.modifiers = modifiers;
    }

    public int clickCount() { return clickCount; }
    public void setClickCount(int n) { clickCount = n; }
    public int modifiers() { return modifiers; }
    public void setModifiers(int m) { modifiers = m; }
    public boolean isShiftKeyDown() { return (modifiers & SHIFT_MASK) != 0; }
    public boolean isControlKeyDown() { return (modifiers & CONTROL_MASK) != 0; }
    public boolean isMetaKeyDown() { return (modifiers & META_MASK) != 0; }
    public boolean isAltKeyDown() { return (modifiers & ALT_MASK) != 0; }

    public String toString() {
        return "MouseEvent[type=" + type + ", x=" + x + ", y=" + y
            + ", mods=" + modifiers + ", clicks=" + clickCount + "]";
    }
}
