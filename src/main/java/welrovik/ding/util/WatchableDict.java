package welrovik.ding.util;

import java.util.Enumeration;

import jgl.HashMap;
import jgl.HashSet;
import jgl.Pair;

/**
 * A jgl HashMap that announces put, add and remove through dictInform, with a key and value Pair.
 */
class WatchableDict
extends HashMap implements WatchableI {

  public synchronized Object put(Object key, Object value) {
    Object val = super.put(key, value);
    // put is always announced, even when it stores the value already there.
    Pair p = new Pair(key, value);
    dictInform("put", p);
    return val;  
  }   

	public synchronized Object add(Object pair) {
		Object val = super.add(pair);
		// add announces only on a null return, which means the pair was stored.
		if (val == null) {
			dictInform("add", pair);
		}
		return val;
	}

  public synchronized Object add(Object key, Object value) {
    Object val = super.add(key,value);
    if (val == null) {
      Pair p = new Pair(key, value);
      dictInform("add", p);
		}
    return val;
  }


  /** Watch me go!
    */
    public synchronized Object remove(Object key) {
      Object val = super.remove(key);

      // Removing a missing key sends nothing. The Pair carries the removed value.
      if (val != null) {
        Pair p = new Pair(key, val);
        dictInform("remove", p);
      }
      return val;
    }


  /**
   * The single hook for dict changes. ReplicatedDict overrides it to also send repli deltas.
   */
  public void dictInform(String message, Object info) {
    inform(message, info);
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
