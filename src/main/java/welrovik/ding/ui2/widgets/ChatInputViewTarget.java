package welrovik.ding.ui2.widgets;

/**
 * Simple callback interface for clients of ChatInputView.
 */
public interface ChatInputViewTarget {
    /**
     * Receives the view's full text after Return has been handled.
     */
    public void inputLineCompleted(ChatInputView source, String line);
    public void inputBell(ChatInputView source);
}
