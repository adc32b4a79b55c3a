package welrovik.util;

import jgl.PriorityQueue;

/** SchedulingQueue
  SharedQueue that makes items available to potential subscribers only at or
  after the time for which they are scheduled.  Push with schedule() passing
  the item to be queued and the dispatch time, extract with pop().
  */
public class SchedulingQueue extends SharedQueue implements Runnable {

  // SchedulingQueue thread management
  public SchedulingQueue() {
    super();
    schedulingThread.start();
  }
  Thread schedulingThread = new Thread(this);
  PriorityQueue scheduledItems = new PriorityQueue(new ScheduledAfterPredicate());

  /** run
    Dispatches items to the head of the queue at the appropriate time.
    */
  public synchronized void run() {
    long delay;	// time until next item is due
    try {
      for (;;) {
	if (!(scheduledItems.isEmpty())) {
	  // are we still waiting for the first item to mature?
	  delay = topScheduledItem().time - System.currentTimeMillis();
	  while (delay > 0) {
	    wait(delay);
	    // to receive new items, etc.
	    delay = topScheduledItem().time - System.currentTimeMillis();
	  }
	  // got to release the due component, if it hasn't changed.
	  // could have been an item further down the queue, in which
	  // case we get it back in the next iteration of the for loop.
	  releaseNextUp();
	} else {
	  wait();
	}
      }
    } catch (InterruptedException e) {}
  }

  private synchronized void releaseNextUp() {
    ScheduledItem next = popScheduledItem();
    next.ready();
    super.push(next);
  }

  /** pop
    Pops items from front of queue.
    */
  public synchronized Object pop() {
    ScheduledItem next = (ScheduledItem) super.pop();
    next.aboutToDo();
    return next.item;
  }

  /** push
    Overridden to bypass schedule and just add to indicated position in
    regular FIFO queue.
    */
  public synchronized void push(Object toPush) {
    super.push(new ScheduledItem(toPush, 0).ready());
  }

  /* scheduledItems accessor methods */
  public synchronized ScheduledItem topScheduledItem() {
    if (scheduledItems.isEmpty())
      return null;
    else
      return (ScheduledItem) scheduledItems.top();
  }
  public synchronized ScheduledItem popScheduledItem() {
    return (ScheduledItem) scheduledItems.pop();
  }

  /** schedule
    Schedule takes an argument of an object to queue, plus a time of release.
    */
  public synchronized void schedule(ScheduledItem toSchedule) {
    // reset in case the item is being scheduled again
    toSchedule.done = false;

    // protect against library calls with 0 time.
    if (toSchedule.time < System.currentTimeMillis()) {
      super.push(toSchedule.ready());
      // short-circuit direct to subscribers
      return;
    }
    if (topScheduledItem() == null) {
      scheduledItems.push(toSchedule);
      notifyAll();
      // might be waiting for no more than the scheduling thread
    } else if (toSchedule.time < topScheduledItem().time) {
      scheduledItems.push(toSchedule);
      notifyAll();
      // received a new item to place before current first one
    } else {
      scheduledItems.push(toSchedule);
      // just queued until items immediately preceeding it mature
    }
  }

  public synchronized void schedule(Object toQueue, long time) {
    schedule(new ScheduledItem(toQueue, time));
  }

  public synchronized void scheduleFromNow(Object toQueue, int msecOffset) {
    schedule(new ScheduledItem(toQueue, System.currentTimeMillis() + msecOffset));
  }

  public synchronized void cleanup() {
    clear();
    scheduledItems.clear();
    schedulingThread.stop();
  }
}
