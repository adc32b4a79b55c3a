package welrovik.ding.ldap;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.util.Watchable;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.Watcher;
import welrovik.util.Debug;

/** Watches for changes to the prefs and re-initializes the directory
 * object when there are changes.
 */
 
public class DirectoryChangeWatcher extends Watcher {

	public DirectoryChangeWatcher()
	{
		super();
		Debug.println("DirectoryChangeWatcher created.");
		watch(DingPrefs.getDingPrefs());
	}//DirectoryChangeWatcher

	/** A Watchable has changed.*/
	public void notice(Watchable who)
	{
		Directory.init();
	}//notice(Watchable)
	
	
	/** One of the values of watched InstanceVariables has changed. */
	public void notice(WatchableI who, String key)
	{
		Directory.init();
	}//notice(WatchableI,String)


	/** One of the values of watched InstanceVariables has changed. */
	public void notice(WatchableI who, String key, Object value)
	{
		Directory.init();
	}//notice(WatchableI,String,Object)

	
	/** One of the values of watched InstanceVariables has been changed. */
	public void wiseNotice(WatchableI who, String key, Object value)
	{
		Directory.init();
	}//wiseNotice(WatchableI,String,Object)

}//DirectoryChangeWatcher
