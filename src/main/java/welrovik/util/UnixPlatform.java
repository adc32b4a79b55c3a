package welrovik.util;

import java.io.File;

import netscape.application.KeyEvent;

/**
 * Idle sensing is off by default; subclasses may turn it on.
 */
public abstract class UnixPlatform extends Platform { 
	public static long _nativeDingFrameHandle;
	private int _pasteKey2;

	private boolean _trayIconEnabled=false;
	private boolean _nativeWindowCreated=false;
	private Thread _nativeWindowThread;

	public UnixPlatform() {
		setIsIdleSensingSupported(false);
	}

	/**
	 * Ask if session may end now.
	 * Delegate to the main window.
	 */
	public boolean sessionMayEndCallback() {  // Return false to block end.
       if(getMainApp().sessionMayEnd()) {
	     System.out.println("Session May End");
	     return(true);
	   } else {
	   System.out.println("Session May Not End");
	   return(false);
	 }
	}
	
    /**
     * Respond to system shutdown notification by ending the main
     * application's session.
     */
	public void endSessionCallback() {
        getMainApp().endSession();
	}
	
	/**
	 * Platform-specific initialization.
	 */
	public void initialize(WelrovikApp anWelrovikApp) {
		super.initialize(anWelrovikApp);
	}

	/**
	 * Nothing to clean up on this platform.
	 */
	public void endSession() {}

	/**
	 * Handle the platform-specific key actions.
	 */
	public char getActionChar(KeyEvent anEvent) {
		// Turns a control code into its lowercase letter, e.g. 22 becomes 'v'.
		if (isActionKeyEvent(anEvent))
			return (char)(anEvent.key + 96);  // HACK
		else
			return '\0';
	}

	public boolean isPasteKey(KeyEvent anEvent) {
		if (isActionKeyEvent(anEvent))
			if ((anEvent.key == getPasteKey()) || (anEvent.key == getPasteKey2()))
				return(true);

		return(false);
	}

	public void setPasteKey2(int aPasteKey2) { _pasteKey2 = aPasteKey2; }

	public int getPasteKey2() { return(_pasteKey2); }

	public String getFileBase() {
		// Example: a user.home of "/home/u" gives "/home/u/.ding".
		return System.getProperty("user.home") + File.separator + ".ding";
	}

	public String getFileNameAsURL(String filename) {
		// An absolute path "/tmp/a" becomes "file:/tmp/a". getURLAsFileName undoes this.
		return "file:" + filename;
	}
    
	/**
	 * The URL must start with "file:". A string shorter than five characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getURLAsFileName(String url) {
		// remove "file:" 
		return url.substring("file:".length(),url.length());
	}
}
