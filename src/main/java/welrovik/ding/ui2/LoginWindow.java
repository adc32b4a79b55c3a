/*
 * Builds the modal login dialog that collects a WhoDP URL, a password and a save-password choice.
 * The constructor lays out the controls once and reads the login help URL from the site user info.
 * showModally(String, boolean) then seeds the fields and the focus before each showing.
 * performCommand handles the Register, Help, menu-post, new-user and menu-select commands, and the
 * down-arrow button posts a popup of known logins under the URL field. After the dialog closes,
 * callers read the values through the getters and check cancelPressed or registerPressed, which
 * compare the stored result code.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import java.util.Enumeration;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.TextField;
import netscape.application.View;

public class LoginWindow extends Dialog {
  // Title
  final String DIALOG_TITLE = "Ding! Login";

  // WhoDP Screenname Components
  final String WHODP_TIP = "Your whodp URL, i.e. - whodp://server.example/jdoe";
  final String WHODP_LABEL_TEXT = "WhoDP URL:";
  EtchedLabel _whodpLabel;
  DingTextField _whodpField;
  DingButton _whodpMenuButton;
  PopupMenu _whodpMenu;
  public static final String NEW_USER_CMD = "(New user)";
  public static final String WHODP_MENU_POST_CMD = "whodpMenuPost";
  public static final String WHODP_MENU_SELECT_CMD = "whodpMenuSelect";

  // Password Components
  final String PASSWORD_TIP = "Your login password";
  final String PASSWORD_LABEL_TEXT = "Password:";
  EtchedLabel _passwordLabel;
  DingTextField _passwordField;

  // Save Password Components
  final String PASSWORD_BUTTON_TIP = "Save your WhoDP URL and password to bypass this screen the next time you start Ding!.";
  final String PASSWORD_BUTTON_TEXT = "Save Password?";
  DingButton _savePasswordButton;

  // Register Components
  final String REGISTER_BUTTON_TIP = "Obtain a personal WhoDP URL if you do not already have one";
  final String REGISTER_BUTTON_TEXT = "Register";
  DingButton _registerButton;
  public static final String REGISTER_CMD = "Register";
  /**
   * doRegister stores this result code and registerPressed checks for it; it differs from 2, the
   * code cancelPressed tests for.
   */
  public static final int REGISTER_RESULT = 3;
  public static final String HELP_CMD = "Help";

  /**
   * Because this is static, each new LoginWindow overwrites the help URL that all instances share.
   */
  protected static String _loginHelpURL;

  protected Main mainApp;

  public LoginWindow(Main mainApp) {
    super();

    // The main program
    this.mainApp = mainApp;

    // *** Title
    setTitle(DIALOG_TITLE);

    // *** WhoDP Screenname Components
    _whodpLabel = new EtchedLabel(WHODP_LABEL_TEXT);
    _whodpLabel.setFont(Font.fontNamed(_whodpLabel.font().name(), 1,
        14));
    _whodpLabel.setTip(WHODP_TIP);

    _whodpField = new DingTextField(0, 0, 300, 20);

    _whodpMenuButton = (DingButton) DingButton.createPushButton(0, 0, 18, 18);
    _whodpMenuButton.setImage(Bitmap.bitmapNamed("style/downarrow.gif"));
    // The down-arrow button sends its command back to this dialog, and performCommand answers it
    // by building and posting the login menu.
    _whodpMenuButton.setCommand(WHODP_MENU_POST_CMD);
    _whodpMenuButton.setTarget(this);
    _whodpMenuButton.setDefaultTabbing(false);

    // *** Password Components
    _passwordLabel = new EtchedLabel(PASSWORD_LABEL_TEXT);
    _passwordLabel.setFont(Font.fontNamed(_passwordLabel.font().name(),
        1, 14));
    _passwordLabel.setTip(PASSWORD_TIP);

    _passwordField = new DingTextField(0, 0, 300, 20);
    // The field draws only '*' characters, but getPassword still returns the typed text.
    _passwordField.setDrawableCharacter('*');

    // *** Save Password Components
    _savePasswordButton = (DingButton) DingButton.createCheckButton(0, 0, 115,
        20);
    _savePasswordButton.setTitle(PASSWORD_BUTTON_TEXT);
    _savePasswordButton.sizeToMinSize();
    _savePasswordButton.setTip(PASSWORD_BUTTON_TIP);

    // *** Register Components
    _registerButton = (DingButton) DingButton.createPushButton(0, 0, 115, 20);
    _registerButton.setTitle(REGISTER_BUTTON_TEXT);
    _registerButton.sizeToMinSize();
    _registerButton.setTip(REGISTER_BUTTON_TIP);
    _registerButton.setCommand(REGISTER_CMD);
    _registerButton.setTarget(this);
    
    // The first row holds the URL label, the field and the arrow button. The password row is
    // indented by 14. Two row breaks leave a blank gap before the save-password checkbox, which is
    // indented by 20.
    startComponents();
    {
      // *** Lay out Text Field controls
      addComponent(_whodpLabel);
      addComponent(_whodpField);
      addComponent(_whodpMenuButton);
      newComponentRow();
      addPad(14);
      addComponent(_passwordLabel);
      addComponent(_passwordField);

      // *** Lay out additional controls
      newComponentRow();
      newComponentRow();
      addPad(20);
      addComponent(_savePasswordButton);
    }
    newComponentRow();
    endComponents();

    // The Login button carries the "OK" command and becomes the dialog's default button.
    setDefaultButton(addButton("Login", "OK")); 
    addButton("Cancel", "Cancel");
    addButton("Help", HELP_CMD);

    rootView().setBuffered(true);
    
    // Look up the help URL for the Help button
    _loginHelpURL = mainApp.getSiteUserInfo().getLoginHelpURL();
  }

  public void showModally(String whodp, boolean savePassword) {
    // if there is no WHODP value, then put default in the dialog
    if (whodp.equals("")) {
      whodp = "whodp://";
      setWhodp(whodp);
      _whodpField.setInsertionPoint(_whodpField.charCount());
    } else {
      setWhodp(whodp);
    }
    // The password is cleared on every showing and is never prefilled.
    setPassword(null);
    setSavePassword(savePassword);

    if (whodp.equals("whodp://")) {
      _whodpField.setFocusedView();
    } else {
      _passwordField.setFocusedView();
    }

    showModally();
  }

  public void performCommand(String cmd, Object arg) {
    if (REGISTER_CMD.equals(cmd)) {
      doRegister();
    } else if (HELP_CMD.equals(cmd)) {
        PlatformUtils.displayURL(_loginHelpURL);
    } else if (WHODP_MENU_POST_CMD.equals(cmd)) {
      _postWhodpMenu();
    } else if (NEW_USER_CMD.equals(cmd)) {
      // This opens the registration dialog without the "already have one" option. When it reports
      // the user might now have a URL, the URL field is reset to the bare prefix.
      if (NeedWhoDPWindow.obtainWhoDPURL(false, Main.getMain().getSiteUserInfo()))
        setWhodp("whodp://");
    } else if (WHODP_MENU_SELECT_CMD.equals(cmd)) {
      // The menu item passed as arg has a login string as its label, and that string is copied
      // into the URL field.
      PopupMenuItem mi = (PopupMenuItem) arg;
      setWhodp(mi.getLabel());
      _passwordField.setFocusedView();
    } else {
      // All other commands, such as OK and Cancel, fall through to the Dialog handling.
      super.performCommand(cmd, arg);
    }
  }

  private void _postWhodpMenu() {
    // The menu is rebuilt on each post, so it reflects the current list of logins, with the
    // new-user item last.
    _whodpMenu = new PopupMenu();
    _whodpMenu.setFont(_whodpField.font());
    _whodpMenu.setEtched(false);
    Enumeration whodps = Main.getMain().getSiteUserInfo().getAllLogins();
    while (whodps.hasMoreElements()) {
      String whodp = (String) whodps.nextElement();
      new PopupMenuItem(_whodpMenu, null, whodp,
          WHODP_MENU_SELECT_CMD);
    }
    new PopupMenuItem(_whodpMenu, null, NEW_USER_CMD);
    _whodpMenu.setTarget(this);
    // Make sure menu is as big as the field plus button
    Rect rect = _whodpMenu.getBounds();
    // This is the width from the field's left edge to the button's right edge. For example, a
    // field at x=100 and a button at x=405 with width 18 give 423-100 = 323.
    int mw = (_whodpMenuButton.x() + _whodpMenuButton.width()) - _whodpField.x();
    if (rect.width < mw) {
      _whodpMenu.setMinWidth(mw);
    }
    // Let the menu appear like in a combo box
    Point pos = ScreenUtils.convertToAbsolute(_whodpMenuButton.width()
        - _whodpMenu.getBounds().width, _whodpMenuButton.height(),
        _whodpMenuButton);
    Main.getMain().modalPopupMenuSession(_whodpMenu, pos.x, pos.y);
  }

  public void doRegister() {
    // The result is set before hide so that registerPressed sees it once the modal showing
    // returns.
    setResult(REGISTER_RESULT);
    hide();
  }

  public String getWhodp() {
    // Surrounding spaces are trimmed from the URL, unlike the password.
    return _whodpField.stringValue().trim();
  }

  public void setWhodp(String s) {
    _whodpField.setStringValue(s);
  }

  public String getPassword() {
    // The password is returned as typed, so leading or trailing spaces are kept.
    return _passwordField.stringValue();
  }

  public void setPassword(String s) {
    _passwordField.setStringValue(s);
  }

  public boolean getSavePassword() {
    return _savePasswordButton.state();
  }

  public void setSavePassword(boolean savePassword) {
    _savePasswordButton.setState(savePassword);
  }

  public boolean cancelPressed() {
    // Only result code 2 yields true; OK and REGISTER_RESULT both give false.
    if (result() != 2)
      return false;
    return true;
  }

  public boolean registerPressed() {
    if (result() != REGISTER_RESULT)
      return false;
    return true;
  }
}
