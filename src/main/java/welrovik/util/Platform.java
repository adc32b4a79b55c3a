/*
 * Supplies default, platform-neutral behaviour that platform-specific subclasses can override:
 * stub commands that report false or do nothing, keyboard shortcut tests, a feature flag, and
 * conversions between WhoDP URLs, file names and file URLs. Each shortcut test first requires the
 * action modifier mask, then compares the key code with a binding stored through the setters.
 */
package welrovik.util;

import java.io.File;

import netscape.application.KeyEvent;

public class Platform {
  /**
   * Bindings start at -1, so a test matches only an event whose key code is -1 until a setter
   * stores a real code.
   */
  private int _copyKey = -1;
  private int _selectAllKey = -1;
  private int _pasteKey = -1;
  private int _cutKey = -1;
  private int _undoKey = -1;
  /**
   * Defaults to the Control modifier; isActionKeyEvent tests each event's modifier bits against
   * this mask.
   */
  private int _actionMod = KeyEvent.CTRL_MASK;

  private boolean _isIdleSensingSupported = false;

  WelrovikApp _mainApp;

  public static final int CR = '\r';
  public static final int LF = '\n';

  /**
   *  Platform commands
   */
  public boolean isUserIdle() { return false; }
  /**
   * Stub defaults: displayURL reports false and the void commands below do nothing, as isUserIdle
   * above reports false.
   */
  public boolean displayURL(String url) { return false; }
  public void noteDingPort(int port) { return; }
  public void setMainWindowAlwaysOnTop(boolean onTop) { return; }
  public void endSession() { return; }
  public void initialize(WelrovikApp mainApp) {
    setMainApp(mainApp);
  }

  /**
   *  Key events
   */
  public char getActionChar(KeyEvent keyEvent) {
    // Ctrl turns a letter into its control code (19 for s); adding 96 gives the letter back.
    if (isActionKeyEvent(keyEvent))
      return (char) (keyEvent.key < 32 ? keyEvent.key + 96 : keyEvent.key);
    return (char) 0;
  }
  public boolean isCopyKey(KeyEvent keyEvent) {
    if (isActionKeyEvent(keyEvent) && (keyEvent.key == getCopyKey()))
      return true;
    return false;
  }
  public boolean isSelectAllKey(KeyEvent keyEvent) {
    if (isActionKeyEvent(keyEvent) && (keyEvent.key == getSelectAllKey()))
      return true;
    return false;
  }
  public boolean isPasteKey(KeyEvent keyEvent) {
    if (isActionKeyEvent(keyEvent) && (keyEvent.key == getPasteKey()))
      return true;
    return false;
  }
  public boolean isCutKey(KeyEvent keyEvent) {
    if (isActionKeyEvent(keyEvent) && (keyEvent.key == getCutKey()))
      return true;
    return false;
  }
  public boolean isUndoKey(KeyEvent keyEvent) {
    if (isActionKeyEvent(keyEvent) && (keyEvent.key == getUndoKey()))
      return true;
    return false;
  }

  // we accept either CR or LF as return key
  public boolean isReturnKey(KeyEvent keyEvent) {
    if (keyEvent.key == CR || keyEvent.key == LF)
      return true;
    else
      return false;
  }

  protected boolean isActionKeyEvent(KeyEvent keyEvent) {
    // The event qualifies when its modifier bits share a set bit with the action mask and the
    // masked value is positive, so with a mask of several modifiers holding any one of them is
    // enough.
    if ((keyEvent.modifiers & getActionMod()) > 0)
      return true;
    return false;
  }

  public void setCopyKey(int key) { _copyKey = key; }
  public int getCopyKey() { return _copyKey; }
  public void setSelectAllKey(int key) { _selectAllKey = key; }
  public int getSelectAllKey() { return _selectAllKey; }
  public void setPasteKey(int key) { _pasteKey = key; }
  public int getPasteKey() { return _pasteKey; }
  public void setCutKey(int key) { _cutKey = key; }
  public int getCutKey() { return _cutKey; }
  public void setUndoKey(int key) { _undoKey = key; }
  public int getUndoKey() { return _undoKey; }
  public void setActionMod(int mod) { _actionMod = mod; }
  public int getActionMod() { return _actionMod; }

  /**
   *  Feature support
   */
  public void setIsIdleSensingSupported(boolean sup) {
    _isIdleSensingSupported = sup;
  }
  public boolean getIsIdleSensingSupported() {
    return _isIdleSensingSupported;
  }

  /**
   *  Application access
   */
  public void setMainApp(WelrovikApp app) { _mainApp = app; }
  public WelrovikApp getMainApp() { return _mainApp; }

  /**
   *  WhoDP file naming
   */
  public String getFileBase() { return System.getProperty("user.dir"); }

  public String fileNameForWhoDPURL(String whoDPURL, String discriminant) {
    // strips the protocol name at the beginning of the URL so we don't
    // get so many _'s in the file name.
    // !!! we need a better algorithm for this that
    // !!! deals better with long file names
    String sourceString = whoDPURL;
    if (sourceString.startsWith("whodp://"))
      sourceString =
        sourceString.substring("whodp://".length());
    return (sourceString + discriminant).replace(File.separatorChar, '_');
  }

  public String getFileNameAsURL(String filename) {
    return "file://" +
           filename.replace(File.separatorChar, '/');
  }

  public String getURLAsFileName(String urlString) {
    return urlString.substring("file:".length(),
			       urlString.length());
  }

  public boolean supportsResizableModals() {
    return true;
  }
}
