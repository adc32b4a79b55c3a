/*
 * Asks the user where to obtain a WhoDP URL and, when registration is needed, opens that page in a
 * browser. obtainWhoDPURL shows the dialog modally and reads chosenURL. A null value means cancel
 * or no configured registrationURL, the HAVE_ONE instance means the user already has a URL, and
 * any other value is a registration page to display, followed by a WebRegistrationWindow.
 * doPositive picks the URL from the radio buttons and validates a typed location through
 * _constructURL, which also saves it. Typing in the location field selects the elsewhere option
 * through the TextFieldOwner callbacks.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.SiteUserInfo;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.util.PlatformUtils;

import java.net.MalformedURLException;
import java.net.URL;

import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.View;

/**
 * A "getting started" dialog for users needing or wanting a WhoDP URL.
 */
public class NeedWhoDPWindow extends Dialog implements TextFieldOwner {
  /**
   * _constructURL appends this port and the path below only to a location that contains no '/'.
   */
  static final String DEFAULT_CREATEUSER_PORT = ":9090";
  static final String DEFAULT_CREATEUSER_PATH = "/htdocs/createuser.html";

  /**
   * This serves as a marker and is compared by reference, so only this exact instance counts as
   * "already have one".
   */
  static final String HAVE_ONE = "";
  static final String WELCOME_EXPLAIN =
    "To use Ding!, you need a personal Ding! WhoDP URL.";

  EtchedLabel _explainLabel;
  String _chosenURL;
  SiteUserInfo siteUserInfo;
  DingButton _needOneFromDefault;
  DingButton _needOneFromElsewhere;
  DingButton _haveOne;
  DingTextField _elsewhereField;

  /*
   * Launch a dialog to ask for registration location and take
   * the user to a browser for registration if necessary. Return
   * true if the user _might_ have a WhoDP URL; false otherwise.
   */

  public static boolean obtainWhoDPURL(boolean initialStartup,
				       SiteUserInfo siteUserInfo) {
    NeedWhoDPWindow window = new NeedWhoDPWindow(initialStartup, siteUserInfo);
    window.showModally();
    String chosenURL = window.chosenURL();
    if (chosenURL == null)
      return false;
    else if (chosenURL == HAVE_ONE)
      return true;
    // The browser page is opened first, then a modal WebRegistrationWindow blocks until it is
    // closed, and only then does the method return true.
    PlatformUtils.displayURL(chosenURL);
    new WebRegistrationWindow(chosenURL).showModally();
    return true;
  }

  public NeedWhoDPWindow(boolean initialStartup, SiteUserInfo siteUserInfo) {
    this.siteUserInfo = siteUserInfo;
    startComponents();
    // On initial startup the dialog adds the welcome text and the "already have" radio. Otherwise
    // _haveOne stays null, which doPositive checks for.
    if (initialStartup) {
      setTitle("Welcome to Ding!");
      _explainLabel = new EtchedLabel(WELCOME_EXPLAIN);
      _explainLabel.setFont(Font.fontNamed(_explainLabel.font().name(), 0, 14));
      newComponentRow();
      addComponent(_explainLabel);
      addYPad(5); }
    else setTitle("New WhoDP User");
    newComponentRow();
    addPad(25);
    _needOneFromDefault = (DingButton) DingButton.createRadioButton(
      0, 0, 300, 16);
    _needOneFromDefault.setTitle(" I need a WhoDP URL from " +
			 siteUserInfo.get("registrationURLName", "(unnamed)"));
    // The default-site option starts out selected.
    _needOneFromDefault.setState(true);
    addComponent(_needOneFromDefault);
    newComponentRow();
    addPad(45);
    // A negative vertical pad pulls the description line up under its radio button.
    addYPad(-4);
    addComponent(new EtchedLabel(siteUserInfo.get("registrationURLInfo",
						   "(no info)")));
    newComponentRow();
    addYPad(5);
    addPad(25);
    _needOneFromElsewhere = (DingButton) DingButton.createRadioButton(
      0, 0, 300, 16);
    _needOneFromElsewhere.setTitle(" I need a WhoDP URL from elsewhere");
    _needOneFromElsewhere.setState(false);
    addComponent(_needOneFromElsewhere);
    newComponentRow();
    addPad(45);
    addYPad(-4);
    addComponent(new EtchedLabel("Register at:"));
    _elsewhereField = new DingTextField();	
    _elsewhereField.sizeTo(200, 18);
    // The field is prefilled with the last saved alternate location, or left empty if none was
    // saved.
    _elsewhereField.setStringValue(this.siteUserInfo.get("alternateRegistration", ""));
    _elsewhereField.setOwner(this);
    addComponent(_elsewhereField);
    if (initialStartup) {
      newComponentRow();
      addYPad(5);
      addPad(25);
      _haveOne = (DingButton) DingButton.createRadioButton(0, 0, 300, 16);
      _haveOne.setTitle(" I already have a personal WhoDP URL");
      _haveOne.setState(false);
      addComponent(_haveOne); }
    newComponentRow();
    addYPad(25);
    endComponents();
    addButton("Continue", "OK");
    addButton("Cancel", "Cancel"); }

  public void doPositive() {
    // The options are checked in a fixed order: "have one", then the default site, then the typed
    // location.
    if (_haveOne != null && _haveOne.state()) {
      _chosenURL = HAVE_ONE;
      super.doPositive(); }
    else if (_needOneFromDefault.state()) {
      // When no registrationURL is configured, this is null, and obtainWhoDPURL then returns false
      // as if the user had cancelled.
      _chosenURL = siteUserInfo.get("registrationURL", null);
      super.doPositive(); }
    else {
      // On an invalid entry the user is alerted and super.doPositive is not called, so the dialog
      // stays open for correction.
      if (!_constructURL())
        Alert.notify("Registration location invalid.\n" +
		     "Please check your entry and try again.");
      else super.doPositive(); } }

  private boolean _constructURL() {
    URL url = null;
    String name = _elsewhereField.stringValue();
    try {
      url = new URL(name); }
    catch (MalformedURLException e) { }
    if (url == null) {
      // Fill in the default port, path and scheme for a bare host name
      if (name.indexOf('/') == -1) {
	if (name.indexOf(':') == -1)
	  name = name + DEFAULT_CREATEUSER_PORT;
	name = name + DEFAULT_CREATEUSER_PATH; }
      if (!name.startsWith("http://"))
	name = "http://" + name;
      try {
	url = new URL(name); }
      catch (MalformedURLException e) { } }
    if (url == null)
      return false;
    // The text is saved exactly as typed, not in its expanded form, and only once it has produced
    // a valid URL.
    siteUserInfo.putQuiet("alternateRegistration", _elsewhereField.stringValue());
    siteUserInfo.writeData();
    _chosenURL = url.toString();
    return true; }

  public String chosenURL() {
    return _chosenURL; }

  /***  TEXT FIELD OWNER  ***/

  public void textEditingDidBegin(TextField textField) {
    // Starting to edit the location selects the "elsewhere" radio.
    _needOneFromElsewhere.setState(true); }

  public void textEditingDidEnd(TextField textField, int endCode,
				boolean modified) { }

  public boolean textEditingWillEnd(TextField textField, int endCode,
				    boolean modified) {
    // Editing may always end; the entry is validated only when Continue is pressed.
    return true; }

  public void textWasModified(TextField textField) {
    _needOneFromElsewhere.setState(true); } }
