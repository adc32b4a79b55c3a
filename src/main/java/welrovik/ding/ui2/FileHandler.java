package welrovik.ding.ui2;

import welrovik.ding.client.DingletHarness;
import welrovik.ding.dinglet.FileXferDinglet;

import java.util.Vector;

/**
 * FileHandler.java
 *
 * A superclass for handling displayers and composers.
 * This class abstracts the interface away enough that
 * the dialog does not have to care what it is doing.
 */
public abstract class FileHandler extends EventComposer {


   DingletHarness parent;
  public FileHandler() {

  }

  public FileHandler(FileXferDinglet i) {
    super(i);
  }

  public FileHandler(DingletHarness w, FileXferDinglet i) {
    super(i);
    DingletHarness harness = w;
	 
  }

  /**
   * Only a FileXferDinglet fills the views. A null or empty message becomes "".
   */
  public void initViews() {
    String messageText;
    
    if (dinglet instanceof FileXferDinglet) {
      
      messageText = dinglet.messageText();
      
      if (messageText == null || messageText.length() == 0) {
        messageText = "";
      }
      
      setMessageText(messageText);
      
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

  /**
   * Hides the dialog before disposing it.
   */
  void doClose() {
    hide();
    dispose();
    } 

  /**
   * Replaces the target list that postShow reads to fill the addressee.
   */
  public void setNodes(Vector v) {
    super.nodes = v;
  }

}
