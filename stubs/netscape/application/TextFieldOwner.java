// Stand-in for the Netscape IFC library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * Told about the editing of a TextField. The int passed to the end calls
 * is how editing ended: TextField.TAB_KEY, BACKTAB_KEY, RETURN_KEY,
 * LOST_FOCUS or COMPLETED (see TextField).
 */
public interface TextFieldOwner {
    void textEditingDidBegin(TextField textField);
    void textWasModified(TextField textField);
    boolean textEditingWillEnd(TextField textField, int endCode, boolean accepted);
    void textEditingDidEnd(TextField textField, int endCode, boolean accepted);
}
