package welrovik.ding.util;

/** The Observer side of WatchableI.
  * A Watcher responds to these messages:
  *    notice(WatchableI w);
  *    notice(WatchableI w, String s);
  *    notice(WatchableI w, String s, Object o);
  *    wiseNotice(WatchableI w, String s, Object o);
  *    watch(WatchableI w);
  *    ignore(WatchableI w);
  */
public interface WatcherI {

  public void notice(WatchableI t);

  public void notice(WatchableI t, String str);
  
  public void notice(WatchableI t, String str, Object info );
  
  /**
   * Called by wiseInform. ReplicatedDict casts info here to a RepliDelta.
   */
  public void wiseNotice( WatchableI t, String str, Object info );
  
  /**
   * watch and ignore register and unregister this watcher with t.
   */
  public void watch(WatchableI t);

  public void ignore(WatchableI t);

}
