package welrovik.ding.util;

import java.util.Enumeration;

import jgl.HashSet;

/** A Set object that informs Watchers when changes to the set occur.
  */
public class WatchableSet
extends HashSet
implements WatchableI {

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


	/** Watch me change.
	  * inform("added",o)
	  */
	public synchronized Object add(Object o) {
		// Announced every time, even when o was already in the set. The messages are "added" and
		// "removed", not WatchableArray's "add" and "remove".
		Object result = super.add(o);
    inform("added", o);
		return result;
	}


	/** Watch me change.
	  * inform("removed",o)
	  */
	public synchronized Object remove(Object o) {
		// Announced even when o was absent.
		Object result = super.remove(o);
    inform("removed", o);
		return result;
	}

}
