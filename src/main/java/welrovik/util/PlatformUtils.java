/*
 * Picks one Platform implementation from the os.name system property when the class is first
 * loaded, and exposes it through static methods so callers never hold a Platform themselves. Most
 * methods forward to that shared instance, while the platform-name tests and the menu-bar check
 * read the stored property strings instead. Calls that reach platform commands are wrapped so any
 * Error or Exception is printed and becomes false or a silent return. Key tests, file-name
 * conversions and endSession let failures propagate.
 */
package welrovik.util;

import netscape.application.KeyEvent;

public abstract class PlatformUtils {
  public static final String SOLARIS_NAME = "Solaris";
  public static final String WINNT_NAME = "Windows NT";
  public static final String WIN95_NAME = "Windows 95";
  public static final String MACOS_NAME = "Mac OS";
  public static final String ALT_MACOS_NAME = "MacOS";
  public static final String OS2_NAME = "OS/2";

  private static String _platName = "unknown";
  private static String _platVers = "unknown";
  private static String _platArch = "unknown";
  private static Platform _platform;

  static {
    try {
      // getProperty can return null; the tests below call equals on the constants, so a null name
      // falls through to the plain Platform rather than throwing.
      _platName = System.getProperty("os.name");
      _platVers = System.getProperty("os.version");
      _platArch = System.getProperty("os.arch");

      // Names must match exactly, case included; anything unrecognised, another Unix for instance,
      // gets the default Platform.
      if (WINNT_NAME.equals(_platName))
	 _platform = new WinNTPlatform();
      else if (WIN95_NAME.equals(_platName))
	_platform = new Win95Platform();
      else if (MACOS_NAME.equals(_platName) || ALT_MACOS_NAME.equals(_platName))
        _platform = new MacOSPlatform();
      else if (SOLARIS_NAME.equals(_platName))
	_platform = new SolarisPlatform();
      else
	_platform = new Platform();
    } catch (Exception e) {
      // The exception goes to Debug.printException and class loading continues; _platform stays
      // null if nothing was assigned before the failure, so every forwarding method depends on
      // this selection having succeeded.
      Debug.printException(e, true);
    }
  }

  public static String getPlatformName() {
    return _platName;
  }

  public static String getPlatformVersion() {
    return _platVers;
  }

  public static String getPlatformArch() {
    return _platArch;
  }

  /* initializes platform-specific code */
  public static void initialize(WelrovikApp mainApp) {
    // Only hands the application to the selected platform; the platform object itself already
    // exists once the class has loaded.
    _platform.initialize(mainApp);
    return;
  }

  public static boolean isUnix() {
    return SOLARIS_NAME.equals(_platName);
  }

  public static boolean isWin32() {
    return (WINNT_NAME.equals(_platName) ||
	    WIN95_NAME.equals(_platName));
  }

  public static boolean isWin95() {
    return WIN95_NAME.equals(_platName);
  }

  public static boolean isCopyKey(KeyEvent keyEvent) {
    return _platform.isCopyKey(keyEvent);
  }

  public static boolean isSelectAllKey(KeyEvent keyEvent) {
    return _platform.isSelectAllKey(keyEvent);
  }

  public static boolean isPasteKey(KeyEvent keyEvent) {
    return _platform.isPasteKey(keyEvent);
  }

  public static boolean isCutKey(KeyEvent keyEvent) {
    return _platform.isCutKey(keyEvent);
  }

  public static boolean isUndoKey(KeyEvent keyEvent) {
    return _platform.isUndoKey(keyEvent);
  }

  public static boolean isReturnKey(KeyEvent keyEvent) {
    return _platform.isReturnKey(keyEvent);
  }

  public static char getActionChar(KeyEvent keyEvent) {
    return _platform.getActionChar(keyEvent);
  }

  public static boolean isIdleSensingSupported() {
    return _platform.getIsIdleSensingSupported();
  }

  public static boolean isUserIdle() {
    try {
      // Errors are caught as well as exceptions, so a failure inside the platform command reports
      // not idle instead of unwinding into the caller.
      return _platform.isUserIdle();
    } catch (Error e) {
      System.out.println("###ERROR: " + e);
      return false;
    } catch (Exception he) {
      System.out.println("###EXCEPTION: " + he);
      return false;
    }
  }

  public static boolean displayURL(String urlString) {
    try {
      return _platform.displayURL(urlString);
    } catch (Error e) {
      System.out.println("###ERROR: " + e);
      return false;
    } catch (Exception he) {
      System.out.println("###EXCEPTION: " + he);
      return false;
    }
  }

  /** noteDingPort
    Passes the Ding port to the platform-specific code.
    */
  public static void noteDingPort(int p){
    try {
      _platform.noteDingPort(p);
      return;
    } catch (Error e) {
      System.out.println("###ERROR: " + e);
      return;
    } catch (Exception he) {
      System.out.println("###EXCEPTION: " + he);
      return;
    }
  }

  /** setMainWindowAlwaysOnTop
    Remains always-on-top until reset to false.
    */
  public static void setMainWindowAlwaysOnTop(boolean value) {
    try {
      _platform.setMainWindowAlwaysOnTop(value);
      return;
    } catch (Error e) {
      System.out.println("###ERROR: " + e);
      return;
    } catch (Exception he) {
      System.out.println("###EXCEPTION: " + he);
      return;
    }
  }

  public static void win32EnableTrayIcon() {
    // The guard limits the cast to the two Windows names, for which the static initializer chose
    // WinNTPlatform or Win95Platform; on every other platform the call does nothing.
    if (!isWin32())
      return;
    ((Win32Platform) _platform).enableTrayIcon();
    return;
  }

  public static void win32SetTrayIconTip(String tip) {
    if (!isWin32())
      return;
    ((Win32Platform) _platform).setTrayIconTip(tip);
    return;
  }

  public static void win32SetTrayIconFrame(int frame) {
    if (!isWin32())
      return;
    ((Win32Platform) _platform).setTrayIconFrame(frame);
    return;
  }

  public static void endSession() {
    // Not wrapped like the commands above, so any failure from the platform reaches the caller.
    _platform.endSession();
    return;
  }

  public static boolean displaysMenuBarInWindow() {
    // Only the two Mac OS names return false; every other platform, unknown ones included, draws
    // the menu bar inside the window.
    if (MACOS_NAME.equals(_platName) || ALT_MACOS_NAME.equals(_platName))
      return false;
    else
      return true;
  }

  public static String getFileBase() {
    return _platform.getFileBase();
  }

  public static String fileNameForWhoDPURL(String whoDPURL,
					   String discriminant) {
    return _platform.fileNameForWhoDPURL(whoDPURL, discriminant);
  }

  public static String fileNameForWhoDPURL(String whoDPURL) {
    // this version of fileNameForWhoDPURL exists as a convenience for other
    // code that doesn't need the extra discriminant parameter
    return fileNameForWhoDPURL(whoDPURL, "");
  }


  public static String getFileNameAsURL(String filename) {
    return _platform.getFileNameAsURL(filename);
  }

  public static String getURLAsFileName(String urlString) {
    return _platform.getURLAsFileName(urlString);
  }

  public static boolean supportsResizableModals() {
    return _platform.supportsResizableModals();
  }
}
