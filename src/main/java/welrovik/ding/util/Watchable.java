package welrovik.ding.util;

import java.util.Enumeration;

import jgl.HashSet;
import jgl.IdenticalTo;

public class Watchable
implements WatchableI {


  /**
   * Watchers match by identity and duplicates are refused, so adding the same watcher twice
   * notifies it only once.
   */
  public static HashSet newWatcherSet() {
    // Watchers are compared by identity:
    HashSet set = new HashSet(new IdenticalTo(), false, 5, 0.9f);    
    return set;
  }


  HashSet watchers = newWatcherSet();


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
  
  /**
   * Reaches watchers through wiseNotice, which ReplicatedDict uses to build nest deltas from child
   * changes.
   */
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
