package welrovik.util;

/** ScheduledItem
  Pushed onto a SchedulingQueue, eventually are made available to subscribers.
  */
public class ScheduledItem {

  /** ScheduledItem constructor
    Initializes item and time fields
    */
  public ScheduledItem(Object item, long time) {
    this.item = item;
    this.time = time;
  }

  /** ready
    Called immediately before the item is pushed into the SchedulingQueue's
    FIFO; returns this item.
    */
  public ScheduledItem ready() {
    return this;
  }

  /** aboutToDo
    Marks the item done; called by the SchedulingQueue as the item is popped.
    */
  public ScheduledItem aboutToDo() {
    done = true;
    return this;
  }

  public long time;
  public Object item;
  public boolean done = false;
}
