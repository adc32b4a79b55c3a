/*
 * Shows a notice about a newly encountered peer held by a NewPeerDinglet and lets the user allow
 * or deny it, optionally adding it to the permanent peer list. constructContent lays out the
 * sender, a read-only HTML message with the add-to-list checkbox, and OK, Allow and Deny buttons.
 * It enables only the action opposite to the peer's current allowed state and disables every
 * action for a reconstituted dinglet. performCommand passes the choice on to the dinglet.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.NewPeerDinglet;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingHtmlView;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.TextView;

public class NewPeerDisplayer extends EventDisplayer {

  public static final String ALLOW_CMD = "Allow";
  public static final String DENY_CMD = "Deny";

  private DingButton _addToPeerListButton;
  
  public NewPeerDisplayer() {
    super();
    setResizable(false);
  }
  
  public NewPeerDisplayer(NewPeerDinglet dinglet) {
    super(dinglet);
    setResizable(false);
  }
  
  public void postShow() {
    super.postShow();
    String title = dinglet.primaryPeerCard().getLocalName();
    setAddressee(title);
  }

  /**
   * This override uses an HTML view and adds the checkbox on the next row. constructContent and
   * performCommand both read _addToPeerListButton, so this method must run first.
   */
  public void addMessageArea() {
    messageArea = new DingHtmlView(0, 0, 300, 125);
     if (dinglet != null && dinglet.messageText() != null) {
        messageArea.setString(dinglet.messageText());
     }
    messageArea.sizeToMinSize();
    addComponent(messageArea);
    messageArea.setBackgroundColor(backgroundColor());
    messageArea.setEditable(false);
    
    newComponentRow();
    _addToPeerListButton = (DingButton) DingButton.createCheckButton(0, 0, 172, 16);
    _addToPeerListButton.setTitle("Add to permanent peer list");
    addComponent(_addToPeerListButton);
  }

  public String getTitle() {
    return "Newly Encountered Peer...";
  }

  public Bitmap getIcon() {
    return Bitmap.bitmapNamed(DingPrefs.watcherImage());
  }

  protected boolean defaultKeepState() {
    return DingPrefs.inboxKeepIMs();
  }
  
  public void constructContent() {
    startComponents();
    addFromField();
    addPad(105);
    newComponentRow();
    addMessageArea();
    endComponents();
    
    Button allowButton;
    Button denyButton;
    
    // For an allowed peer, Allow is greyed out and Deny stays active. For a disallowed peer, it is
    // the reverse.
    if (((NewPeerDinglet) dinglet).wasAllowed()) {
      // Allowed, just advise
      setDefaultButton(addButton("OK"));
      allowButton = addButton(ALLOW_CMD);
      allowButton.setEnabled(false);
      denyButton = addButton(DENY_CMD);
    } else {
      // Disallowed, requires choice
      setDefaultButton(addButton("OK"));
      allowButton = addButton(ALLOW_CMD);
      denyButton = addButton(DENY_CMD);
      denyButton.setEnabled(false);
    }  
    if (dinglet.isReconstituted()) {
      allowButton.setEnabled(false);
      denyButton.setEnabled(false);
      _addToPeerListButton.setEnabled(false);
    }
  }

  public void performCommand(String cmd, Object arg) {
    if ("OK".equals(cmd)) {
      // OK adds the peer to the list only when the checkbox is ticked and the peer was already
      // allowed, then closes through the superclass.
      if (_addToPeerListButton.state()) {
        if (((NewPeerDinglet) dinglet).wasAllowed()) {
          ((NewPeerDinglet) dinglet).addAsPeer();
        }
      }
      super.performCommand(cmd, arg);
    } else if (ALLOW_CMD.equals(cmd)) {
      ((NewPeerDinglet) dinglet).allowAssociatedPeer(_addToPeerListButton.state());
      dispose();
    } else if (DENY_CMD.equals(cmd)) {
      ((NewPeerDinglet) dinglet).denyAssociatedPeer();
      dispose();
    } else {
      super.performCommand(cmd, arg);
    }
  }

}
