package welrovik.ding.util;

/** An Observer implementation of WatcherI.
  * A Watcher responds to these messages:
  *    notice(WatchableI w);
  *    notice(WatchableI w, String s);
  *    notice(WatchableI w, String s, Object o);
  *    wiseNotice(WatchableI w, String s, Object o);
  *    watch(WatchableI w);
  *    ignore(WatchableI w);
  */
public class Watcher
implements WatcherI {


  // WatcherI implementation

  public void notice(WatchableI t) {
    // Subclasses override this to handle events.
  }

  /**
   * Each richer notice falls back to a simpler one, so a subclass may override only notice(t).
   */
  public void notice(WatchableI t, String str) {
    notice(t);
  }
  

  public void notice(WatchableI t, String str, Object info) {
    notice(t, str);
  }

  
  /**
   * A wise notice is handled as a plain notice, and its info is dropped.
   */
  public void wiseNotice(WatchableI t, String str, Object info) {
    notice(t, str);
  }
  

  public void watch(WatchableI t) {
    t.addWatcher(this);
  }


  public void ignore(WatchableI t) {
    t.removeWatcher(this);
  }


}
