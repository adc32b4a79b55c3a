/*
 * Shows a received external-application invitation with the sender, the message and Accept and
 * Deny buttons; each of these buttons hands the answer to the AppDinglet's doAccept or doNotAccept
 * and hides the window, while other commands go to the superclass.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.AppDinglet;
import welrovik.ding.dinglet.AppShortcut;

import netscape.application.Bitmap;
import netscape.application.Button;

public class AppDisplayer extends EventDisplayer	
{
  Button acceptButton;
  Button denyButton;

  public static final String ACCEPT_CMD = "Accept";
  public static final String NOT_ACCEPT_CMD = "Deny";

  String appID;
  
  public AppDisplayer()
  { 
    super();
  }
  
  /**
   * The dinglet goes to the superclass constructor, which calls getTitle.
   */
  public AppDisplayer(AppDinglet dinglet) 
  {
    super(dinglet);
    appID = dinglet.appID();
  }

  public void performCommand(String command, Object arg)
  {
    if (command.equals(ACCEPT_CMD)) {
      ((AppDinglet) dinglet).doAccept();
      hide();
    }
    else if (command.equals(NOT_ACCEPT_CMD)) {
      ((AppDinglet) dinglet).doNotAccept();
      hide();
    }
    else {
      // else let the superclass handle it
      super.performCommand(command, arg);
    }
  }
  
  public void postShow()
  {
    super.postShow();

    String whoString = dinglet.primaryPeerCard().getLocalName();
    // Accept is disabled when the sender's peer card has no pcp entry; acceptButton must already
    // exist from constructContent.
    if (dinglet.primaryPeerCard().stringFor("pcp")==null) {
        acceptButton.setEnabled(false);    	
    }
    String message = (dinglet.messageText()!=null)?dinglet.messageText():"";
    setMessage(message);
    setAddressee(whoString);
  }
  
  public String getTitle() 
  {
    // Reads the ID from the dinglet rather than the appID field, which is still unset while the
    // superclass constructor runs.
    AppShortcut s = new AppShortcut(((AppDinglet) dinglet).appID());
    return s.logicalName() + " request";
  }

  public Bitmap getIcon()
  {
    return Bitmap.bitmapNamed(DingPrefs.appImage());
  }
  
  // LAYOUT
  
  protected boolean defaultKeepState() {return false;}

  public void constructContent()
  {
    startComponents();
    addFromField();
    addPad(105);
    newComponentRow();
    addMessageArea();
    endComponents();
    acceptButton = addButton(ACCEPT_CMD);
    addButton(NOT_ACCEPT_CMD);
  }
  
}
