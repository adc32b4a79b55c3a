package welrovik.ding.ui2;

/**
 * Notified when the user cancels a progress operation before it has completed.
 */
public interface ProgressAdmirer {

    /// gets called when the user cancels the action
    public void actionCancelled();

}
