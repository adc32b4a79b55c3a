package welrovik.ding.util;

import java.util.Enumeration;

import jgl.Array;
import jgl.HashSet;

/**
 * An Array that informs watchers on add, insert and remove. Only these three are announced.
 */
public class WatchableArray extends Array
implements WatchableI {


  public static final String ADD = "add";
  public static final String REMOVE = "remove";


	/** Watch me go!
	  */
	public synchronized Object add(Object o) {
		Object result = super.add(o);
		inform(ADD, o);
		return result;
	}


  /** Watch me go!
    */
  public synchronized int remove(Object o) {
    // REMOVE is sent even when nothing matched.
    int result = super.remove(o);
    inform(REMOVE, o);
    return result;
  }

  /** Watch me go!
    */
	public synchronized void insert(int idx, Object o) {
		// An insert is announced as ADD, with no index, so watchers cannot tell it from an append.
		super.insert(idx,o);
		inform(ADD, o);
	}



  // These methods defined by WatchableI are copied and pasted
  // from Watchable.java - (hack, swipe, stolen, fine)

  HashSet watchers = Watchable.newWatcherSet();


  /** First I tell you I did something.
    */
  public void inform() {
    inform(null);
  }


  /** Then I tell you what I did.
    */
  public void inform(String message) {
    inform(message, null);
  }
  
  /** Then I tell you what I did and what you need to know.
    */
  public void inform(String message, Object info) {
    Enumeration es = watchers.elements();
    while (es.hasMoreElements()) {
      WatcherI w = (WatcherI)es.nextElement();
      w.notice(this, message, info);
    }
  }
  
  public void wiseInform(String message, Object info) {
    Enumeration es = watchers.elements();
    while (es.hasMoreElements()) {
      WatcherI w = (WatcherI)es.nextElement();
      w.wiseNotice(this, message, info);
    }
  }
  
  public void addWatcher(WatcherI w) {
    watchers.add(w);
  }

  
  public void removeWatcher(WatcherI w) {
    watchers.remove(w);
  }


}
