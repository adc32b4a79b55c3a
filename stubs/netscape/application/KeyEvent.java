// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * A key event with AWT 1.0 codes: printable characters as themselves, Return 10
 * (13 also counts), Tab 9, Backspace 8, Esc 27, Delete 127, Ctrl+letter 1..26,
 * HOME 1000, END 1001, PGUP 1002, PGDN 1003, UP 1004, DOWN 1005, LEFT 1006,
 * RIGHT 1007, F1..F12 1008..1019, INSERT 1025.
 */
public class KeyEvent extends Event {
    public static final int KEY_DOWN = -11;
    public static final int KEY_UP = -12;

    public static final int SHIFT_MASK = 1;
    public static final int CTRL_MASK = 2;
    public static final int META_MASK = 4;
    public static final int ALT_MASK = 8;

    public static final int RETURN_KEY = 10;
    public static final int BACKSPACE_KEY = 8;
    public static final int TAB_KEY = 9;
    public static final int ESCAPE_KEY = 27;
    public static final int DELETE_KEY = 127;
    public static final int HOME = 1000;
    public static final int END = 1001;
    public static final int PGUP = 1002;
    public static final int PGDN = 1003;
    public static final int UP_ARROW = 1004;
    public static final int DOWN_ARROW = 1005;
    public static final int LEFT_ARROW = 1006;
    public static final int RIGHT_ARROW = 1007;
    public static final int F1 = 1008;
    public static final int F12 = 1019;
    public static final int INSERT = 1025;

    public int key;
    public int modifiers;

    public KeyEvent() {
        super();
    }

    public KeyEvent(long when, int key, int modifiers, boolean keyDown) {
        super(when, keyDown ? KEY_DOWN : KEY_UP);
        this.key = key;
        this.modifiers = modifiers;
    }

    public int modifiers() { return modifiers; }
    public boolean isShiftKeyDown() { return (modifiers & SHIFT_MASK) != 0; }
    public boolean isControlKeyDown() { return (modifiers & CTRL_MASK) != 0; }
    public boolean isMetaKeyDown() { return (modifiers & META_MASK) != 0; }
    public boolean isAltKeyDown() { return (modifiers & ALT_MASK) != 0; }

    public boolean isReturnKey() { return key == 10 || key == 13; }
    public boolean isTabKey() { return key == TAB_KEY && !isShiftKeyDown(); }
    public boolean isBackTabKey() { return key == TAB_KEY && isShiftKeyDown(); }
    public boolean isBackspaceKey() { return key == BACKSPACE_KEY; }
    public boolean isDeleteKey() { return key == DELETE_KEY; }
    public boolean isEscapeKey() { return key == ESCAPE_KEY; }
    public boolean isHomeKey() { return key == HOME; }
    public boolean isEndKey() { return key == END; }
    public boolean isPageUpKey() { return key == PGUP; }
    public boolean isPageDownKey() { return key == PGDN; }
    public boolean isUpArrowKey() { return key == UP_ARROW; }
    public boolean isDownArrowKey() { return key == DOWN_ARROW; }
    public boolean isLeftArrowKey() { return key == LEFT_ARROW; }
    public boolean isRightArrowKey() { return key == RIGHT_ARROW; }
    public boolean isArrowKey() { return key >= UP_ARROW && key <= RIGHT_ARROW; }
    public boolean isFunctionKey() { return key >= F1 && key <= F12; }
    public boolean isInsertKey() { return key == INSERT; }

    /** A character that draws: space and up, not Delete, below the special codes. */
    public boolean isPrintableKey() {
        return key >= 32 && key != DELETE_KEY && key < 1000 || key > 1025 && key < 0x10000;
    }

    public String toString() {
        return "KeyEvent[type=" + type + ", key=" + key + ", mods=" + modifiers + "]";
    }
}
