package welrovik.ding.ui2.widgets;

/**
 * A filter that accepts Unicode text input in a TextView. This uses the inverse
 * of the rejectedTypes array to accept a character. That is, a character is
 * accepted unless its Unicode type is one of the rejected types.
 */
public class UnicodeTextFilter extends DingTextFilter {

    /**
     * The default types to reject (in this case unassigned, format, line and
     * paragraph separators, private use and surrogates).
     */
    public static final int[] DEFAULT_REJECTED = { Character.UNASSIGNED,
	    Character.FORMAT, Character.LINE_SEPARATOR,
	    Character.PARAGRAPH_SEPARATOR, Character.PRIVATE_USE,
	    Character.SURROGATE };

    /**
     * The default Unicode text filter.
     */
    public static final UnicodeTextFilter defaultFilter = new UnicodeTextFilter();

    /* The types of characters we are rejecting. */
    private int[] _rejectedTypes = DEFAULT_REJECTED;

    /**
     * Make a new character filter which uses the default modes.
     */
    public UnicodeTextFilter() {
	// Keeps the shared DEFAULT_REJECTED array rather than a copy.
	super();
    }

    /**
     * Make a new character filter which uses the passed modes.
     * 
     * @param modes the modes to use
     */
    public UnicodeTextFilter(int modes) {
	super(modes);
    }

    /**
     * Make a new character filter which uses the specified types and the
     * default modes.
     * 
     * @param rejectedTypes the types to use
     */
    public UnicodeTextFilter(int rejectedTypes[]) {
	super();
	setRejectedTypes(rejectedTypes);
    }

    /**
     * Make a new character filter which uses the specified types and the
     * passed modes.
     * 
     * @param modes the modes to use
     * @param rejectedTypes the types to use
     */
    public UnicodeTextFilter(int modes, int rejectedTypes[]) {
	super(modes);
	setRejectedTypes(rejectedTypes);
    }

    /**
     * Get the types of characters that are being rejected.
     * 
     * @return the types of characters being rejected
     */
    public int[] getRejectedTypes() {
	// Returns a copy so callers cannot change the filter's list.
	return (int[]) _rejectedTypes.clone();
    }

    /**
     * Set the rejected types of Unicode characters
     * 
     * @param rejectedTypes the types of Unicode characters to reject
     */
    public void setRejectedTypes(int rejectedTypes[]) {
	// Stores a copy, so later changes to the caller's array have no effect; a null array throws
	// NullPointerException.
	_rejectedTypes = (int[]) rejectedTypes.clone();
    }

    // the string is valid if every character in it is valid
    protected boolean isValidString(String string) {

	// An empty string is valid.
	for (int i = 0; i < string.length(); i++) {
	    if (isValidCharacter(string.charAt(i)) == false) {
		return false;
	    }
	}
	return true;
    }

    // the character is valid if it is not a rejected character
    protected boolean isValidCharacter(int ch) {
	// ch is cast to char, so only its low 16 bits are typed; each half of a surrogate pair has
	// type SURROGATE, so the default list rejects supplementary characters.
	int type = Character.getType((char) ch);

	for (int i = 0; i < _rejectedTypes.length; i++) {
	    if (type == _rejectedTypes[i]) {
		return false;
	    }
	}
	return true;
    }
}
