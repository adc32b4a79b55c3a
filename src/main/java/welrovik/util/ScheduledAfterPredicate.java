package welrovik.util;

import jgl.BinaryPredicate;

/** ScheduledAfterPredicate
  Works with jgl's PriorityQueue class to support sorting based on the time field
  of ScheduledItems.
  */
public final class ScheduledAfterPredicate implements BinaryPredicate {
  public boolean execute(Object x, Object y) {
    if (((ScheduledItem) x).time <= ((ScheduledItem) y).time)
      return false;
    else
      return true;
  }
}
