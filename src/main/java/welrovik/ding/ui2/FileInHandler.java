/*
 * Base for incoming file displayers. initViews passes the dinglet's message to setMessageText,
 * using a placeholder when the message is empty. Subclasses supply the setters for file size,
 * icon, sender, message and file name.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingletHarness;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.whodp.entities.HostedVizCard;

/**
 * FileInHandler.java
 *
 * A superclass for handling incoming file displayers.
 * This class abstracts the interface away enough that
 * the dialog does not have to care what it is doing.
 */
public abstract class FileInHandler extends EventDisplayer {


   HostedVizCard owner;
   DingletHarness parent;
  public FileInHandler() {

  }

  public FileInHandler(FileXferDinglet i) {
    super(i);
  }

  public FileInHandler(DingletHarness w, FileXferDinglet i) {
    super(i);
    DingletHarness harness = w;
	 
  }

  public void initViews() {
    String messageText;
    
    if (dinglet != null) {
      
      messageText = dinglet.messageText();
      
      if (messageText == null || messageText.length() == 0) {
        // Both null and "" become "(No reason given)", so the displayer never shows a blank
        // reason.
        messageText = "(No reason given)";
      }
      
      setMessageText(messageText);
    } else if (dinglet instanceof FileXferDinglet) {
      setFilename(((FileXferDinglet) dinglet).getFilename());
    }
  }
  
  public abstract void setFileSize(String sizeStr);

  public abstract void setIconImage(java.awt.Image iconImage);
  
  public abstract void setWho(String whoStr);
  public abstract void setMessageText(String txtStr);
  public abstract void setFilename(String txtStr);

  public void warn(String title, String warning) {
    Alert.error(warning);
  }

  void doClose() {
    hide();
    dispose();
    } 

  public void setOwner(HostedVizCard v) {
	// Only stores the card for later use.
	this.owner = v;
   }
}
