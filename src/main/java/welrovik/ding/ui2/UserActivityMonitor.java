/*
 * Polls the platform for user idleness on a daemon thread and tells watchers, under the STATE
 * kind, when the user's status should change to available, busy or offline. The constructor
 * creates the thread but does not run it; start() launches it only while the monitor is enabled
 * and the thread is not alive. Every three seconds run() measures continuous idle seconds and
 * hands them to _doTransition, which compares them with the timeouts and the revert state under
 * the instance lock. The monitor also watches DingPrefs, so preference changes update the enabled
 * flag and both timeouts while it runs.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.util.Watchable;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

/**
	Watches for user idleness and informs watchers when the state should
	change between available, busy and offline.
*/
public class UserActivityMonitor extends Watchable implements Runnable, WatcherI
{
	public static final String AVAILABLE = "available";
	public static final String BUSY = "busy";
	public static final String OFFLINE = "offline";
	public static final String STATE = "state";
	
	public static final int NOT_IDLE = -1;
	public static final int DEFAULT_BUSY_TIMEOUT = 20;
	public static final int DEFAULT_OFFLINE_TIMEOUT = 7200; // 2 hrs

	private static final int MESSAGE_BYTES = 0xa;
	private String _revertState = AVAILABLE;
	private String _systemState = AVAILABLE;
	/**
	 * Both timeouts are in seconds, since _doTransition compares them directly with idle seconds.
	 */
	private int _busyTimeout = DEFAULT_BUSY_TIMEOUT;
	private int _offlineTimeout = DEFAULT_OFFLINE_TIMEOUT;
	private MainWindow _app;
	private Thread _thread;
	private boolean _enabled = false;
	
	private static final int CONNECTION_TIMEOUT = 50000;

	public UserActivityMonitor(MainWindow app, int busyTimeout, int offlineTimeout)
	{
		_app = app;
		_busyTimeout = busyTimeout;
		_offlineTimeout = offlineTimeout;
		setEnabled(DingPrefs.idleSensing() &&
				   PlatformUtils.isIdleSensingSupported());
		watch(DingPrefs.getDingPrefs());
		_thread = new Thread(this, getClass().getName() + " Thread");
		_thread.setDaemon(true);

		// The most recently constructed monitor becomes the default that other classes fetch
		// through defaultUserActivityMonitor().
		_defaultInstance = this;
	}
	
	private static UserActivityMonitor _defaultInstance = null;
	
	public UserActivityMonitor(MainWindow app)
	{
		this(app, DingPrefs.busyTimeout(), DingPrefs.offlineTimeout());
	}
	
	public void start()
	{
		if (isEnabled() && !_thread.isAlive())
		{
			Debug.debugln("Starting idle sensor.");
			_thread.start();
		}
	}
	
	public boolean isRunning()
	{
		if (isEnabled() && _thread.isAlive())
			return true;
		return false;
	}
	
	public static UserActivityMonitor defaultUserActivityMonitor()
	{
		return _defaultInstance;
	}
	
	public synchronized boolean isEnabled()
	{
		return _enabled;
	}
	
	public synchronized void setEnabled(boolean val)
	{
		_enabled = val;
	}
	
	public synchronized int getBusyTimeout()
	{
		return _busyTimeout;
	}

	public synchronized void setBusyTimeout(int busyTimeout)
	{
		_busyTimeout = busyTimeout;
	}

	public synchronized int getOfflineTimeout()
	{
		return _offlineTimeout;
	}
	
	public synchronized void setOfflineTimeout(int offlineTimeout)
	{
		_offlineTimeout = offlineTimeout;
	}
	
	/**
	 * Any value other than the three state names is ignored, and a null argument throws
	 * NullPointerException from equals.
	 */
	public synchronized void setRevertState(String revertState)
	{
		if (revertState.equals(AVAILABLE) ||
		    revertState.equals(BUSY) ||
		    revertState.equals(OFFLINE))
			_revertState = revertState;
	}
	
	public synchronized String getRevertState()
	{
		return _revertState;
	}
	
	/**
	 * Example with timeouts 20 and 7200: at 30 idle seconds an AVAILABLE system state becomes BUSY
	 * and watchers hear BUSY only if the revert state is AVAILABLE. When the user returns
	 * (NOT_IDLE, -1, is below any non-negative timeout) watchers hear the revert state, except
	 * OFFLINE, which stays silent.
	 */
	private synchronized void _doTransition(int idleSec)
	{
		if (!isEnabled())
			return;
		
		if (idleSec >= _offlineTimeout)
		{
			if (!_systemState.equals(OFFLINE))
			{
				_systemState = OFFLINE;
				// Watchers are not told OFFLINE when the user has already chosen offline.
				if (!_revertState.equals(OFFLINE))
					inform(STATE, OFFLINE);
			}
		}
		else if (idleSec >= _busyTimeout)
		{
			if (_systemState.equals(AVAILABLE))
			{
				_systemState = BUSY;
				if (_revertState.equals(AVAILABLE))
					inform(STATE, BUSY);
			}
		}
		else
		{
			if (!_systemState.equals(AVAILABLE))
			{
				_systemState = AVAILABLE;
				if (_revertState.equals(AVAILABLE))
					inform(STATE, AVAILABLE);
				else if (_revertState.equals(BUSY))
					inform(STATE, BUSY);
			}
		}
	}
	
	public void run()
	{	
		int idleSec = NOT_IDLE;
		long startMs = -1;

		while (true) {
			boolean isIdle = PlatformUtils.isUserIdle();
			if (isIdle) {
				// The idle clock starts at the first poll that sees idleness, so the measured time
				// can lag the real idle start by up to one poll interval.
				if (idleSec == NOT_IDLE)
					startMs = System.currentTimeMillis();
				idleSec = (int)((System.currentTimeMillis() - startMs) / 1000);
			}
			else {
				idleSec = NOT_IDLE;
				startMs = -1;
			}
			_doTransition(idleSec);
			try {
				Thread.sleep(3000);
			}
			catch (Exception e) {
				Debug.debugln("Exception: " + e);
			}
		}
	}
	
	public void notice(WatchableI watched) {
		Debug.debugln("Stub method UserActivityMonitor.notice called.");
	}
	
	public void notice(WatchableI watched, String kind) {
		notice(watched);
	}
	
	public void notice(WatchableI watched, String kind, Object ob) {
		// Only preference changes are acted on; other watched objects are ignored.
		if (watched == DingPrefs.getDingPrefs())  {
			// update enabled flag and launch the thread if needed
			boolean enabled = DingPrefs.idleSensing() && PlatformUtils.isIdleSensingSupported();
			if (this.isEnabled() != enabled) {
				// Disabling leaves the thread polling, but _doTransition returns early;
				// re-enabling calls start(), which does nothing while the thread is alive.
				this.setEnabled(enabled);
				this.start();
			}
			// pick up changed timeout parameters
			if (this.getBusyTimeout() != DingPrefs.busyTimeout())
				this.setBusyTimeout(DingPrefs.busyTimeout());
			if (this.getOfflineTimeout() != DingPrefs.offlineTimeout())
				this.setOfflineTimeout(DingPrefs.offlineTimeout());
		}
	}	

	public void wiseNotice(WatchableI watched, String kind, Object ob) {
		this.notice(watched, kind);
	}


	public void watch(WatchableI watched) {
		watched.addWatcher(this);
	}

	public void ignore(WatchableI watched) {
		watched.removeWatcher(this);
	}
}
