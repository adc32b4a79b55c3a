package welrovik.util;

import java.io.File;

import netscape.application.KeyEvent;

/**
 * The instance itself is the body of the native window thread; see run.
 */
public abstract class Win32Platform extends Platform implements Runnable {
	public static volatile long _nativeDingFrameHandle;
	private int _pasteKey2;

	private boolean _trayIconEnabled=false;
	private boolean _nativeWindowCreated=false;
	private Thread _nativeWindowThread;
	private boolean _nativeWindowThreadEnded=false;

	public Win32Platform() {
		// let's try to load the win32 native ding library
		try {
			// A failed load is only printed. The native methods below would then throw
			// UnsatisfiedLinkError.
			System.loadLibrary("bin/win32/ding");  // assume always in bin subdir
		} catch (Exception e) {
			System.out.println("###EXCEPTION Win32: " + e);
		}
		catch (Error e) {
			System.out.println("###ERROR Win32: " + e);
		}

		// Control character codes: 1 ctrl-a, 3 ctrl-c, 22 ctrl-v, 24 ctrl-x, 26 ctrl-z.
		setSelectAllKey(1);
		setCopyKey(3);
		setPasteKey(22);
		setPasteKey2(1025);
		setCutKey(24);
		setUndoKey(26);
		setActionMod(2);  // ctrl-key (2) for win32
		setIsIdleSensingSupported(true);
	}

	/**
	 * Display the specified payload URL in a browser.
	 * @param aURL - The document URL as a String.
	 */
	public native boolean displayURL(String aURL);

    public native void noteDingPort(int aPort);
	public native void setTrayIconFrameNative(long aNativeDingFrameHangle, int aFrame);
	public native void setTrayIconTipNative(final long aNativeDingFrameHangle, final String aTip);
	public native void setMainWindowAlwaysOnTop(boolean alwaysOnTop);

	private native void createAndRunNativeDingFrameWindow();
	private native void enableTrayIconNative(long aNativeDingFrameHangle);
	private native void disableTrayIconNative(long aNativeDingFrameHangle);

	/**
	 * The field is static, so this handle is shared by every instance.
	 */
	public void setNativeDingFrameHandle(long aNativeHandle) {
		synchronized (Win32Platform.class) {
			_nativeDingFrameHandle = aNativeHandle;
			Win32Platform.class.notifyAll();
		}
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
	 * Platform-specific initialization; starts the native window thread.
	 *
	 * @param anWelrovikApp ding application.
	 */
	public void initialize(WelrovikApp anWelrovikApp) {
		super.initialize(anWelrovikApp);
		
		_createNativeWindow();
	}

	/**
	 * Cleanup the visual components of tray icon.
	 */
	public void endSession() {
        disableTrayIcon();
	}

	private void _createNativeWindow() {
		final String aThreadName = getClass().getName() + " Thread";

		// Stops a second call from starting another native window thread.
		if (!_nativeWindowCreated && (_nativeWindowThread == null)) {
			_nativeWindowThread = new Thread(this, aThreadName);
			// Daemon, so this thread alone does not keep the VM running.
			_nativeWindowThread.setDaemon(true);
			_nativeWindowThread.start();
			// Set as soon as the thread starts, which may be before the native window exists.
			_nativeWindowCreated=true;
		}
	}

	/**
	 * Enable the Win32DingFrame tray icon.
	 */
	public void enableTrayIcon() {
		if (!_nativeWindowCreated) 
			_createNativeWindow();

		// wait until the native window thread has set the handle or has ended
		try {
			synchronized (Win32Platform.class) {
				while (_nativeDingFrameHandle == 0 && !_nativeWindowThreadEnded)
					Win32Platform.class.wait();
			}
		} catch(Exception e) { Debug.debugln("Exception: "+e); }

		if (_nativeDingFrameHandle == 0)
			return;

		try {
	    	enableTrayIconNative(_nativeDingFrameHandle);
		}
		catch (Error e) {
			System.out.println("###ERROR: " + e);
		}
		catch (Exception e) {
			System.out.println("###EXCEPTION: " + e);
		}

		// Set whether or not the native call succeeded, so disableTrayIcon will still try.
		_trayIconEnabled=true;
	}

	/**
	 * Disable the Win32DingFrame tray icon.
	 * 
	 * This call is ignored if the icon is already disabled.
	 */
	public void disableTrayIcon() {
		try {
			// The flag is cleared only after the native call returns normally, so a disable that
			// threw can be tried again.
			if (!_trayIconEnabled) return;

	    	disableTrayIconNative(_nativeDingFrameHandle);
			_trayIconEnabled=false;
		}
		catch (Error e) {
			System.out.println("###ERROR: " + e);
		}
		catch (Exception e) {
			System.out.println("###EXCEPTION: " + e);
		}
	}

	/**
	 * Set the current frame of the Win32DingFrame tray icon.
	 */
	public void setTrayIconFrame(int aFrame) {
		try {
	    	setTrayIconFrameNative(_nativeDingFrameHandle, aFrame);
		}
		catch (Error e) {
			System.out.println("###ERROR: " + e);
		}
		catch (Exception e) {
			System.out.println("###EXCEPTION: " + e);
		}
	}

	/**
	 * Set the current TIP of the Win32DingFrame tray icon.
	 */
	public void setTrayIconTip(String aTip) {
		try {
	    	setTrayIconTipNative(_nativeDingFrameHandle, aTip);
		}
		catch (Error e) {
			System.out.println("###ERROR: " + e);
		}
		catch (Exception e) {
			System.out.println("###EXCEPTION: " + e);
		}
	}

	/**
	 * Handle the platform-specific key actions.
	 */
	public char getActionChar(KeyEvent anEvent) {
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

	/** 
	 * Thread run method to create and run the native ding window.
	 */
	public void run() {
		try {
	    	// Any failure here is printed and the thread ends.
	    	this.createAndRunNativeDingFrameWindow();
		}
		catch (Exception e) {
			System.out.println("###EXCEPTION Win32: " + e);
		}
		catch (Error e) {
			System.out.println("###ERROR Win32: " + e);
		}
		finally {
			synchronized (Win32Platform.class) {
				_nativeWindowThreadEnded = true;
				Win32Platform.class.notifyAll();
			}
		}
	}

	/**
	 * Builds a file name from the URL without its "whodp://" scheme,
	 * followed by the given suffix.
	 */
	public String fileNameForWhoDPURL(String anURL, String aSuffix) {
		String aRoot = anURL;

		if (aRoot.startsWith("whodp://")) aRoot = aRoot.substring(8);
		aRoot += aSuffix;
		aRoot = aRoot.replace(':','+');
		return(aRoot.replace('/','_'));
	}
	
	public String getFileNameAsURL(String filename) {
		// "C:\dir\f" becomes "file:/C:/dir/f".
		return "file:/" + filename.replace(File.separatorChar,'/');
	}
    
	/**
	 * Also turns '|' into ':', so both "file:/C|/dir/f" and "file:/C:/dir/f" give "C:\dir\f".
	 */
	public String getURLAsFileName(String url) {
		// remove "file:/" 
		return ((url.substring("file:/".length(),url.length())).replace('|',':')).replace('/',File.separatorChar);
	}
}
