package welrovik.ding.ui2.widgets;

import welrovik.ding.ui2.Alert;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import netscape.application.Application;
import netscape.application.Target;

/**
 * This is internal ui class to privately thrown a URL in a separate thread.
 */

class _DingHtmlViewURLThrower implements Runnable, Target {

	private static final String SHOW_ALERT_CMD = "showAlert";

	private String _url;

	/**
 	 * Constructor for Html view URL thrower
	 */
	public _DingHtmlViewURLThrower() {
	}
	
	/**
 	 * Constructor for Html view URL thrower
	 */
	public _DingHtmlViewURLThrower(String url) {
		_url = url;
	}
	
	public void throwURL(String url) {
		_url = url;
		new _DingHtmlViewURLThrower(url).throwURL();
	}
	
	public void throwURL() {
		// Each call starts a new thread so displaying the URL does not block the caller.
		Thread thread = new Thread(this, "DingHtmlViewURLThread");
		thread.start();
	}
	
	public void performCommand (String command, Object value) {
		// "showAlert" raises an error alert; other commands are ignored.
		if (command == SHOW_ALERT_CMD) {
			Alert.error("Couldn't spawn external browser");
		}
	}
	
	public void run() {
		try {
			// displayURL reports a browser that can't be spawned by returning false.
			if (!PlatformUtils.displayURL(_url))
				Application.application().performCommandLater(this, SHOW_ALERT_CMD, null);
		}
		catch (Exception e) {
			Debug.debugln("### _DingHtmlViewURLThread exception: " + e);
		}
	}
}
