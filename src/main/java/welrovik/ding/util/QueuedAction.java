/*
 * An abstract task whose doIt is run by ActionEvent processing.
 */
package welrovik.ding.util;

public abstract class QueuedAction {

  abstract public void doIt();

  public boolean cancelled() { return false; }

}
