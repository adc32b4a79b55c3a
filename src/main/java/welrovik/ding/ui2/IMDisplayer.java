/*
 * Displays an incoming instant message held by an IMDinglet, with the sender, a keep selector, the
 * message body, and Reply and OK buttons. constructContent must set replyButton before postShow
 * runs, because postShow fills in the sender's local name and may disable Reply.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.IMDinglet;

import netscape.application.Bitmap;
import netscape.application.Button;

public class IMDisplayer extends EventDisplayer {

   protected Button replyButton;

   public IMDisplayer() {
      super();
   }
   
   public IMDisplayer(IMDinglet dinglet) {
      super(dinglet);
   }
   
   public void postShow() {
      super.postShow();
      String title = dinglet.primaryPeerCard().getLocalName();
      // Reply stays enabled only when the primary peer card has a "pcp" entry; a null lookup means
      // there is nothing to reply through.
      if (dinglet.primaryPeerCard().stringFor("pcp") == null) {
         replyButton.setEnabled(false);
      }
      setAddressee(title);
   }

   public String getTitle() {
      return "Incoming Message...";
   }

   public Bitmap getIcon() {
      return Bitmap.bitmapNamed(DingPrefs.imImage());
   }

   protected boolean defaultKeepState() {
      return DingPrefs.inboxKeepIMs();
   }
   
   public void constructContent() {
     startComponents();
     addFromField();
     addPad(105);
     addKeepSelector();
     newComponentRow();
     addMessageArea();
     endComponents();
     replyButton = addButton("Reply");
     addButton("OK");
   }

}
