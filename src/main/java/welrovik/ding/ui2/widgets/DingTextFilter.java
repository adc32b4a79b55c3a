package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;

import netscape.application.Application;
import netscape.application.ExtendedTarget;
import netscape.application.KeyEvent;
import netscape.application.Range;
import netscape.application.TextField;
import netscape.application.TextFilter;
import netscape.application.TextView;
import netscape.util.Vector;

/**
 * The DingTextFilter class defines the key handling and event filtering
 * behavior for the DingTextField, DingTextView, and other components. By
 * default neither the characters nor the length are restricted. You can use
 * the setAllowableCharacters method to adjust the set of characters that can
 * be used in editable fields. You can fine-tune the character set by assigning
 * to the allowable characters any String object and by redefining the
 * isValidCharacter method.
 * <p>
 * You can also change the length of the input field using the setFieldLength
 * method. You can also redefine the isValidLength method to present a
 * specific set of values.
 */
public class DingTextFilter implements TextFilter {
    /**
     * Ready-made character sets for setAllowableCharacters; matching is case-sensitive, and
     * PRINTABLE ends with a space.
     */
    public static final String DECIMAL_DIGITS = "0123456789";
    public static final String HEXADECIMAL_DIGITS = "0123456789abcdefABCDEF";
    public static final String ALPHABETIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String ALPHA_NUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    public static final String PRINTABLE
            = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%^&*()_+`-={}|[]\\:\";'<>?,./ ";

    /**
     * Shared unrestricted instance; calling its setters changes filtering for every user of it.
     */
    public final static DingTextFilter defaultFilter = new DingTextFilter();

    String _allowableCharacters;
    /**
     * Any negative value turns length checking off.
     */
    int _fieldLength = -1;

    /**
     * Constructs a DingTextFilter. If this constructor is invoked, the field length is not
     * restricted, and the allowable characters is not defined, so all characters that the
     * system can display are allowed unless you udpate either the field length or the
     * allowable characters.
     */
    public DingTextFilter() {
    }

    /**
     * Constructs a DingTextFilter that allows at most the specified number
     * of characters. If this constructor is invoked, the allowable-characters
     * data is not set, so all characters that the target system can display
     * are allowed unless you update the allowable characters.
     */
    public DingTextFilter(int len) {
        setFieldLength(len);
    }

    /**
     * Constructs a DingTextFilter that allows any number of characters
     * (that is, no length limitations), but only the indicated characters.
     * <i>chars</i> is a String of allowable characters. If this
     * constructor is invoked, the field length is not restricted unless you
     * udpate the field length.
     */
    public DingTextFilter(String chars) {
        setAllowableCharacters(chars);
    }

    /**
     * Constructs a DingTextFilter that allows at most the specified number
     * of characters and only the indicated characters.
     * <i>chars</i> is a string of allowable characters.
     */
    public DingTextFilter(int len, String chars) {
        setAllowableCharacters(chars);
        setFieldLength(len);
    }

    /**
     * Returns true if the application allows pasting information from the
     * clipboard to the given TextField. By default, if any of the text does
     * not match the filter's rules, then no pasting is allowed. Pasting is
     * allowed if the range to be replaced and the length of the text on the
     * clipboard do not exceed the length of the text field, and all
     * characters in the string are acceptable by the filter.
     *
     * @see #isValidString
     * @see #isValidLength
     * @see #pasteAllowed(TextView)
     */
    public boolean pasteAllowed(TextField field) {
        // Read-only fields, a missing selection or an empty clipboard result (null) all refuse the
        // paste.
        if (!field.isEditable()) {
            return false;
        }

        Range range = field.selectedRange();
        String paste = Application.clipboardText();
        if (range == null || paste == null) {
            return false;
        }

        // Get the number of characters that will remain in the field
        int len = (field.stringValue().length() - field.selectedRange().length()) + paste.length();

        if (!isValidLength(len) || !isValidString(paste)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the application allows pasting information from the
     * clipboard to the given TextView. By default, if any of the text does
     * not match the filter's rules, then no pasting is allowed. Pasting is
     * allowed if the range to be replaced and the length of the text on the
     * clipboard do not exceed the length of the text field, and only if all
     * characters in the string are acceptable by the filter.
     *
     * @see #isValidString
     * @see #isValidLength
     * @see #pasteAllowed(TextField)
     */
    public boolean pasteAllowed(TextView textView) {
        if (!textView.isEditable()) {
            return false;
        }

        Range range = textView.selectedRange();
        String paste = Application.clipboardText();
        if (range == null || paste == null) {
            return false;
        }

        // Get the number of characters that will remain in the field
        int len = (textView.string().length() - textView.selectedRange().length()) + paste.length();

        if (!isValidLength(len) || !isValidString(paste)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the length of the field given the number of characters
     * is a field size the filter will allow.
     */
    protected boolean isValidLength(int l) {
        if (_usingLengthValidation()) {
            // The limit is inclusive: a length equal to the field length passes.
            if (getFieldLength() < l) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the text <i>s</i> is valid for the text field.
     */
    protected boolean isValidString(String s) {
        // An empty string always passes.
        if (_usingCharacterValidation()) {
            int i;
            for (i = 0; i < s.length(); ++i) {
                int key = s.charAt(i);
                if (!isValidCharacter(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if this character <i>key</i> is an allowable character.
     */
    protected boolean isValidCharacter(int key) {
        if (_usingCharacterValidation()) {
            // indexOf matches one UTF-16 code unit at a time.
            if (_allowableCharacters.indexOf(key) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the specified event is a control character. This is a key
     * used for editing commands, such as arrow keys.
     */
    private boolean _isEditKey(KeyEvent ev) {
        boolean ans;

        // Editing keys are accepted even when the field is full or the character set would refuse
        // them.
        ans = (ev.isBackspaceKey() ||
                ev.isHomeKey() ||
                ev.isEndKey() ||
                ev.isReturnKey() ||
                ev.isTabKey() ||
                ev.isDeleteKey() ||
                ev.isArrowKey() ||
                ev.isBackTabKey()
        );
        return ans;
    }

    /**
     * Returns true if checking for length.
     */
    private boolean _usingLengthValidation() {
        if (_fieldLength < 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if checking for characters.
     */
    private boolean _usingCharacterValidation() {
        if (_allowableCharacters == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the key associated with <i>ev</i> is a legal key. You should
     * implement this method when you are creating your own filter class. The
     * available target objects are a TextView or a TextField. Normally, you
     * would send a performCommand event to the text field or text view to
     * translate a key event to a command, and then check if <i>obj</i> can
     * perform the command, which is easily done using canPerformCommand.
     * However, you might not always want to use this approach.
     */
    public boolean acceptsEvent(Object obj, KeyEvent ev, Vector pendingEvents) {
        // Carriage return is turned into a line feed
        if (ev.key == 13) {
            // Carriage return becomes line feed; when a pendingEvents vector is given, the
            // converted event is appended to it and this call reports false instead of true.
            ev.key = 10;
            if (pendingEvents != null) {
                pendingEvents.addElement(ev);
                return false;
            }
            return true;
        }

        // Taking control of copy key
        if (PlatformUtils.isCopyKey(ev)) {
            if (((ExtendedTarget) obj).canPerformCommand("copy")) {
                ((ExtendedTarget) obj).performCommand("copy", null);
            }
            return false;
        }
        // Taking control of paste key
        if (PlatformUtils.isPasteKey(ev)) {
            // Let the field check if it's valid for the paste to happen.
            boolean allowed = (obj instanceof TextView) ? pasteAllowed((TextView) obj)
                    : pasteAllowed((TextField) obj);
            if (allowed) {
                ((ExtendedTarget) obj).performCommand("paste", null);
            }
            return false;
        }
        // Taking control of cut key
        if (PlatformUtils.isCutKey(ev)) {
            if (((ExtendedTarget) obj).canPerformCommand("cut")) {
                ((ExtendedTarget) obj).performCommand("cut", null);
            }
            return false;
        }

        if (obj instanceof TextField) {
            final TextField tf = (TextField) obj;
            // Taking control of select-all key
            if (PlatformUtils.isSelectAllKey(ev)) {
                if (tf.isSelectable()) {
                    tf.selectRange(new Range(0, tf.charCount()));
                }
                return false;
            }
            // Length is checked as the current count plus one, less any selected text it replaces.
            final Range tfSel = tf.selectedRange();
            if (isValidLength(tf.charCount() - (tfSel == null ? 0 : tfSel.length()) + 1)
                    && isValidCharacter(ev.key)) {
                return true;
            }
            return _isEditKey(ev);
        }
        // From here the target must be a TextView; other types throw ClassCastException.
        final TextView tv = (TextView) obj;
        // Taking control of select-all key
        if (PlatformUtils.isSelectAllKey(ev)) {
            if (tv.isSelectable()) {
                tv.selectRange(new Range(0, tv.length()));
            }
            return false;
        }
        final Range tvSel = tv.selectedRange();
        if (isValidLength(tv.length() - (tvSel == null ? 0 : tvSel.length()) + 1)
                && isValidCharacter(ev.key)) {
            return true;
        }
        return _isEditKey(ev);
    }

    /**
     * Sets to <i>length</i> the maximum length of the field that this filter allows.
     * <i>length</i> can be any integer value. A negative value sets the length to
     * unlimited.
     */
    public void setFieldLength(int length) {
        // Not checked: 0 refuses every new character, and any negative value removes the limit.
        _fieldLength = length;
    }

    /**
     * Returns the maximum length of the field that this filter allows, or -1.
     */
    public int getFieldLength() {
        return _fieldLength;
    }

    /**
     * Sets the characters allowed by this filter. If not invoked, or given
     * null, all characters are allowed.
     */
    public void setAllowableCharacters(String allowed) {
        _allowableCharacters = allowed;
    }

    /**
     * Returns a String of characters allowed by this filter.
     */
    public String getAllowableCharacters() {
        return _allowableCharacters;
    }
}
