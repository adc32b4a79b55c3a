/*
 * Base for read-only dialogs that show an incoming dinglet. addMessageArea writes the dinglet's
 * text into the message area as a quoted reply and then locks the area against editing. show()
 * runs the postShow hook for subclasses after the dialog is shown. performCommand handles Reply,
 * AddWhodp and hide, and passes other commands to the superclass.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.dinglet.IMDinglet;

import java.util.Vector;

import netscape.application.Bitmap;

/**
 * EventDisplayer.java
 *
 * Parent class for all displayer dialogs.
 * This is subclassed for all displayer dialogs.
 */
public abstract class EventDisplayer extends EventDialog {
	
	public static final String REPLY_CMD = "Reply";
	public static final String ADD_WHODP_CMD = "AddWhodp";
	
  public EventDisplayer() {
    super();
  }

  public EventDisplayer(Dinglet w) {
    super(w);
  }

  public void addFromField() {
    addAddressee("From:");
  }

  public void addMessageArea() {
    super.addMessageArea();

    if (dinglet != null) {
	// A null realName or the literal "(Unknown)" falls back to the card's local name, so the quote
	// header still shows a name when realName is unset.
	String replyer = dinglet.primaryPeerCard().stringFor("realName");	
	if(replyer == null || replyer.equals("(Unknown)"))
		replyer = dinglet.primaryPeerCard().getLocalName();
        messageArea.setReply(dinglet.getTimeStamp(),
		                replyer, 
                                dinglet.messageText());
       // Scrolls so the newest quoted message is in view.
       messageArea.scrollRangeToVisible(messageArea.getLastMessageRange());
    }

    // Runs whether or not a dinglet exists, so the area is read-only in both cases.
    messageArea.setEditable(false);

  }


  public void show() {
    super.show();
    // Runs after super.show(), so subclass setup happens once the dialog is on screen.
    postShow();
  }
  
  public void postShow() {} 

  
  public void performCommand(String cmdStr, Object obj) {
    	if (REPLY_CMD.equals(cmdStr))
		doReply();
	else if (ADD_WHODP_CMD.equals(cmdStr))
	{
       		Main m = Main.getMain();
	 	if (m != null)
	         	(new AddPeerDialog(m.getMainVizodex(), (String) obj, m.getMainAccessodex(), false)).show();
		return;
	}
	else if ("hide".equals(cmdStr))
       	{
           doCancel();
           saveHistory(false);

        }
	else
		super.performCommand(cmdStr, obj);
	
  }

  
  /**
   * Reply to this message.
   * Show the command to compose a response to this message.
   *
   */

  public void doReply() {
    dispose();
    updateHistory();

    if (dinglet != null) {
      // This dialog's message() text becomes the composer's starting text.
      String reply = message();

      IMDinglet imds = new IMDinglet();
      // The new IMDinglet goes to the same peer and sits under the same parent as the incoming
      // one.
      imds.setPrimaryPeer(dinglet.primaryPeerCard());
      imds.setParent(dinglet.parent());


      Vector v = new Vector();
      
      IMComposer dw = new IMComposer(imds);
      dw.setMessage(reply);
      dw.moveMessageAreaInsertionPointToEnd();
      // Moves the caret and scroll to the end, so the user types after the carried-over text.
      dw.scrollMessageAreaToEnd();

      dw.show();
    } 
  }

  protected Bitmap keeperImage() {
    return Bitmap.bitmapNamed(DingPrefs.inboxImage());
  }

  protected boolean isIncoming() {
    return true;
  }
  
}
