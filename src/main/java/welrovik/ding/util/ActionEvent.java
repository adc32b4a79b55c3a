package welrovik.ding.util;

import netscape.application.Event;
import netscape.application.EventProcessor;

/** A netscape.application Event that runs a QueuedAction when processed.
  */
public class ActionEvent
extends Event
implements EventProcessor {
  QueuedAction action;

  /**
   * The event is its own processor, so processing it calls the action's doIt.
   */
  public ActionEvent(QueuedAction action) {
    this.action = action;
    setProcessor(this);
  }

  public void processEvent(Event event) {
    action.doIt();
  }
}
