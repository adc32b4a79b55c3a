/*
 * Builds the composer window for inviting someone to an external application: a To field, keep
 * selector, a popup of the user's app shortcuts and a message area, with Invite, Clear and Cancel
 * buttons. addAppPopup fills the popup from AppDinglet.appIDs() and records which AppShortcut each
 * list item stands for in appForListItem. Invite is passed to the superclass as Send;
 * validateDingletData refuses an empty selection, and setDingletData copies the message and the
 * selected app's ID into the dinglet. When appIDs() returns null, an error alert is shown and the
 * window hides itself.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.dinglet.AppDinglet;
import welrovik.ding.dinglet.AppShortcut;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingPopup;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.util.Enumeration;

import netscape.application.Bitmap;
import netscape.application.Font;
import netscape.application.ListItem;
import netscape.application.Size;
import netscape.util.Hashtable;

public class AppComposer extends EventComposer 
{
  public static final String PICKED_APP_CMD = "picked app";
  public static final String INVITE_CMD = "invite";

  public static Size MIN_SIZE = new Size(280, 180);

  HostedVizCard owner;
  DingletHarness parent;
  DingPopup appPopup;
  Hashtable appForListItem;
  AppShortcut _appShortcut;
  /**
   * Set when appIDs() returns null; constructContent and show both hide the window while it is
   * true.
   */
  boolean noApps = false;

  public AppComposer() {
    super();
  }
  
  public AppComposer(AppDinglet dinglet) 
  {
    super(dinglet);
  }

  public AppComposer(DingletHarness parent, AppDinglet dinglet) {
    super(dinglet);
    this.parent = parent;
  }

  protected boolean validateDingletData() 
  {
    // An empty app list leaves nothing selected, so there is no app to invite to.
    if (appPopup.selectedItem() == null) {
      Alert.error("You have no external apps in your Preferences.");
      return false;
    }
    return true;
  }

  public void setDingletData() 
  {
    if (dinglet!=null) {
      ((AppDinglet) dinglet).setMessageText(message());
      // Looks up the shortcut for the popup's selected item, so it expects a selection, which
      // validateDingletData checks.
      String titleString = ((AppShortcut) (appForListItem.get(appPopup.selectedItem()))).appID();
      ((AppDinglet) dinglet).setAppID(titleString);
    }
  }

  protected String getTitle() 
  {
    return "External Application";
  }

  protected Bitmap getIcon() 
  {
    return Bitmap.bitmapNamed(DingPrefs.appImage());
  }

  protected boolean defaultKeepState() {return false;}

  public void show() {
    super.show();
    // Hiding after super.show keeps a composer with no apps off screen even when show is called
    // after construction.
    if (noApps==true) hide();
  }

  void addAppPopup() {
    EtchedLabel plafLabel = new EtchedLabel();
    plafLabel.setFont(Font.fontNamed((plafLabel.font().name()), Font.BOLD, 14));
    plafLabel.setStringValue("App:");
    plafLabel.sizeToMinSize();
    addComponent(plafLabel);
	
    // The width is 230 less the label's width, so label and popup together span 230.
    appPopup = new DingPopup(0, 0, 230-plafLabel.bounds.width, 18);
    appPopup.setTarget(this);
    appPopup.setHorizResizeInstruction(2);
    appPopup.setCommand(PICKED_APP_CMD);
    appForListItem = new Hashtable();
    Enumeration appKeys = AppDinglet.appIDs();
    // A non-null but empty enumeration leaves the popup empty without setting noApps;
    // validateDingletData catches that case.
    if (appKeys!=null) {
    	 while (appKeys.hasMoreElements()) {
		      AppShortcut aShortcut = AppShortcut.shortcutForID((String) appKeys.nextElement());
		      ListItem allIt = appPopup.addItem(aShortcut.logicalName(), null);
		      appForListItem.put(allIt, aShortcut);
		 }
	}
    else {
         Alert.error("You have no external apps in your Preferences.");
         noApps = true;
    }

    addComponent(appPopup);
  }

  protected void constructContent() 
  {
    setMinSize(MIN_SIZE.width, MIN_SIZE.height);
    startComponents();
    addToField();
    addPad(125);
    addKeepSelector();
    newComponentRow();
    addAppPopup();
    newComponentRow();
    addMessageArea();
    endComponents();

    DingButton invite = (DingButton) addButton(INVITE_CMD);
    invite.setTip("Send invitation");
    addButton("Clear");
    DingButton cancel = (DingButton) addButton("Cancel");
    cancel.setTip("Cancel invitation");
    if (noApps) hide();
  }

  public void performCommand(String command, Object arg) 
  {
    if (command == PICKED_APP_CMD) {
      // Records the pick in _appShortcut; setDingletData reads the popup directly instead.
      setAppShortcut((AppShortcut) appForListItem.get(appPopup.selectedItem()));
    }
    else if (INVITE_CMD.equals(command)) {
      super.performCommand("Send", arg);
    }
    else {
      super.performCommand(command, arg);
    }
  }

  public void setAppShortcut(AppShortcut s) {
    _appShortcut = s;
  }

  public AppShortcut appShortcut() {
    return _appShortcut;
  }
}
