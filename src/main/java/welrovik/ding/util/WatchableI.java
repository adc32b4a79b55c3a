package welrovik.ding.util;

/*
*
* The event broadcast system uses the "Observer" pattern.
* Watchables broadcast "inform" messages, which Watcher objects receive as
* "notice" calls.  To become a Watcher of a Watchable use its "addWatcher" method.
*
*/

public interface WatchableI {

  /** First I tell you I did something.
    */
  public void inform();


  /** Then I tell you what I did.
    */
  public void inform(String message);
  
  /** Then I tell you what I did and what you need to know.
    */
  public void inform(String message, Object info);

  /**
   * Like inform, but reaches watchers through wiseNotice rather than notice.
   */
  public void wiseInform(String message, Object info);
  
  /**
   * The implementations shown match watchers by identity.
   */
  public void addWatcher(WatcherI w);
  
  public void removeWatcher(WatcherI w);

}
