/*
 * Lets a manager decide whether a top-level popup menu may close.
 */
package welrovik.ding.ui2;

public interface PopupMenuManagerI {
    public boolean mayPopdown (PopupMenu topMenu);
}
