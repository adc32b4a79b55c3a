package welrovik.util;

import netscape.application.KeyEvent;

/**
 * Turns idle sensing on, where UnixPlatform turns it off.
 */
public class SolarisPlatform extends UnixPlatform {
	public static long _nativeDingFrameHandle;
	private int _pasteKey2;

	private boolean _trayIconEnabled=false;
	private boolean _nativeWindowCreated=false;
	private Thread _nativeWindowThread;

	public SolarisPlatform() {
		// let's try to load the solaris native ding library
		try {
			// A failed load is only printed. Later calls to initializeX or isUserIdle would then
			// throw UnsatisfiedLinkError.
			System.loadLibrary("ding");
		} catch (Exception e) {
			System.out.println("###EXCEPTION Solaris: " + e);
		}
		catch (Error e) {
			System.out.println("###ERROR Solaris: " + e);
		}

		// Control character codes: 3 is ctrl-c.
		setCopyKey(3);
		setPasteKey(22);  // ctrl-v
		setCutKey(24);  // ctrl-x
		setIsIdleSensingSupported(true);
	}

	/**
	 * Initialize the platform and the native X support.
	 */
	public void initialize(WelrovikApp anWelrovikApp) {
		super.initialize(anWelrovikApp);

		// A failed X initialization is only logged. The superclass initialization has already run.
		if (!initializeX()) {
			Debug.println("X Initialization failed");
			return;
		} else {
			Debug.println("X Initialization succeeded");
		}
	}

	public native boolean initializeX();

	public native boolean isUserIdle();

	/**
	 * Display the specified payload URL in the browser named by the
	 * DING_BROWSER property.  Always reports success.
	 * @param aURL - The document URL as a String.
	 */
	public boolean displayURL(String aURL) {
        // Never changes, so this reports success even with no DING_BROWSER set or when exec fails.
        boolean aResult=true;
        
		java.util.Properties aProperties = System.getProperties();
		String aBrowserProperty = aProperties.getProperty("DING_BROWSER");
		if (aBrowserProperty != null && !aBrowserProperty.equals("")) {
			try {
				java.util.StringTokenizer aTokenizer =
						new java.util.StringTokenizer(aBrowserProperty);
				// One extra slot so the URL goes last. Example: "mybrowser --new" runs
				// {"mybrowser","--new",aURL}. Splitting is on whitespace only.
				String[] aCommand = new String[aTokenizer.countTokens() + 1];
				int i = 0;
				while (aTokenizer.hasMoreTokens()) {
					aCommand[i++] = aTokenizer.nextToken();
				}
				aCommand[i] = aURL;
				Runtime.getRuntime().exec(aCommand);
			} catch (Exception e) {
			}
		}
		return aResult;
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
	  
	    Debug.debugln("End Session Callback1 ");
        getMainApp().endSession();
        Debug.debugln("End Session Callback2");
	}
	
	/**
	 * Only logs the call; there is no tray icon to clean up here.
	 */
	public void endSession() {
	         Debug.debugln("SolarisPlatform`endSession(...)");
	}

	/**
	 * Handle the platform-specific key actions.
	 */
	public char getActionChar(KeyEvent anEvent) {
		// Turns a control code into its lowercase letter: 3 becomes 'c', 22 becomes 'v'.
		if (isActionKeyEvent(anEvent))
			return (char)(anEvent.key + 96);  // HACK
		else
			return '\0';
	}

	/**
	 * _pasteKey2 is 0 here unless setPasteKey2 is called.
	 */
	public boolean isPasteKey(KeyEvent anEvent) {
		if (isActionKeyEvent(anEvent))
			if ((anEvent.key == getPasteKey()) || (anEvent.key == getPasteKey2()))
				return(true);

		return(false);
	}

	public void setPasteKey2(int aPasteKey2) { _pasteKey2 = aPasteKey2; }

	public int getPasteKey2() { return(_pasteKey2); }

	public boolean supportsResizableModals() {
		return false;
	}
}
