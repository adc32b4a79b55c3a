/*
 * Dialog for sending a file. The user types a path or picks one with the chooser, and the size
 * field shows the length in whole KB. Before sending, validateDingletData requires a non-empty
 * name that points to an existing regular file with non-zero length. setDingletData then copies
 * the message and filename into the FileXferDinglet. postShow needs constructContent to have built
 * the fields, because it calls initViews and focuses filenameField.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.ui2.widgets.WhoDPSafeFileChooser;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Font;

/**
 * FileComposer.java
 *
 * A dialog for composing a file transfer.
 * This is a dialog that handles the ui for the outgoing
 * file transfer dinglet.
 */
public class FileComposer extends FileHandler {

  
  /**
   * Commands sent by the choose button and by Enter in the filename field. performCommand handles
   * both before delegating.
   */
  public static final String CHOOSE_CMD = "Choose";
  public static final String ENTER_CMD = "Enter";

  DingTextField filenameField;
  DingTextField fileSizeField;

  WhoDPSafeFileChooser fileChooser;

  /**
   * Holds only the bare file name from the chooser, without its directory. Only fileChosen sets
   * it.
   */
  String myFilename;

  public FileComposer() {

  }

  public FileComposer(FileXferDinglet f) {
    super(f);
  }

  public FileComposer(DingletHarness dingletHarness, FileXferDinglet f) {
    super(dingletHarness, f);
  }
  
  public void postShow() {
     if(nodes != null && nodes.size() == 1)
     {
        PeerVizCard d = (PeerVizCard) nodes.elementAt(0);
        // A single target fills the addressee field
        setWho(d.getLocalName());
     }
     
     // Inherited initViews copies the dinglet's message and filename into the fields.
     initViews();
        
     filenameField.setFocusedView();
   }
   
  public String filename() {
    // The value is trimmed, so a name of only spaces counts as empty during validation.
    return filenameField.stringValue().trim();
  }

  public void setFilename(String name) {
    filenameField.setStringValue(name);
  }

  public String fileSizeString() {
    return fileSizeField.stringValue();
  }

  public void setFileSizeString(String size) {

    // Files under 1024 bytes truncate to "0" and are shown as "1KB" instead. For example, 500
    // bytes gives "1KB".
    if (size.equals("0")) {
       size = "1";
    }

    fileSizeField.setStringValue(size + "KB");
  }

  protected boolean validateDingletData() {

    if (filename().length() == 0) {
      Alert.error("Please enter a valid file name.");
      return false;
    }

    // _checkFile returns 0 with an alert for a missing or non-regular file. It also returns 0
    // without an alert for an existing empty file, so empty files fail silently.
    if (_checkFile() <= 0) {
      return false;
    } else {
      return true;
    }
  }

  protected void setDingletData() {
     // Does nothing when there is no dinglet.
     if (dinglet != null) {
	FileXferDinglet f = (FileXferDinglet) dinglet;

	f.setMessageText(message());
	f.setFilename(filename());
     }
  }

  protected String getTitle() {
    return "Send File...";
  }

  protected Bitmap getIcon() {
    return Bitmap.bitmapNamed(DingPrefs.fileImage());
  }  

  protected boolean defaultKeepState() {
    return DingPrefs.outboxKeepFiles();
  }

  protected Bitmap keeperImage() {
    return Bitmap.bitmapNamed(DingPrefs.outboxImage());
  }

  protected void constructContent() {

    // First row: To field, size field and keep selector, separated by pads. Second row: filename
    // field and choose button. Then the message area. Send, Clear and Cancel are not handled here
    // and go to the superclass command handling.
    startComponents();
     
    addToField();

    addPad(20);

    _addSizeField();

    addPad(20);

    addKeepSelector();
    newComponentRow();

    addPad(25);

    _addFilenameField();
    _addChooseButton();

    newComponentRow();

    addMessageArea();
    endComponents();

    addButton("Send");
    addButton("Clear");
    addButton("Cancel");
  }

  private void _addFilenameField() {

    EtchedLabel label = new EtchedLabel();
    label.setFont(Font.fontNamed(label.font().name(), 1, 14));
    label.setStringValue("Filename:");

    filenameField = new DingTextField(0, 0, 200, 20);
    filenameField.setTarget(this);
    filenameField.setCommand(ENTER_CMD);
    
    filenameField.setHorizResizeInstruction(2);

    addComponent(label);
    addComponent(filenameField);
  }

  private void _addChooseButton() {
    Button fcButton = DingButton.createPushButton(0, 0, 40, 20);
    fcButton.setImage(Bitmap.bitmapNamed("style/rightarrow.gif"));
    fcButton.setTarget(this);
    fcButton.setCommand(CHOOSE_CMD);
    fcButton.sizeToMinSize();
    fcButton.setHorizResizeInstruction(1);

    addComponent(fcButton);
  }

  private void _addSizeField() {

    fileSizeField = new DingTextField(0, 0, 50, 16);
    // Stays empty until a file has been checked.
    fileSizeField.setStringValue("");
    fileSizeField.setTransparent(true);
    fileSizeField.setEditable(false);
    fileSizeField.setSelectable(false);


    EtchedLabel label = new EtchedLabel("Size:");
    label.setFont(Font.fontNamed(label.font().name(), 1, 14));
    
    addComponent(label);
    addComponent(fileSizeField);
  }


  public void performCommand(String cmdStr, Object obj) {

    if (CHOOSE_CMD.equals(cmdStr)) {
      doChooseFile();
      return;
    } else if (ENTER_CMD.equals(cmdStr)) {
      doEnterFilename();
      return;
    }

    super.performCommand(cmdStr, obj);
  }
  
  public void doChooseFile() {
    // Created on first use and reused on later choices.
    if (fileChooser == null) {
      fileChooser = new WhoDPSafeFileChooser(rootView(), 
                            "Choose a file to send", 
                            0);
    }

    fileChooser.showModally();

    // Only a non-null chosen file is acted on.
    if (fileChooser.file() != null) {
      fileChosen(fileChooser.directory(), fileChooser.file());
    }
  }

  /**
   * The byte length is divided by 1024 and truncated. For example, 2500 bytes gives 2, shown as
   * "2KB".
   */
  public void doEnterFilename() {
    long fSize = _checkFile();
    // Zero covers empty, missing, non-regular and empty files, and clears the size display.
    if (fSize == 0) {
      fileSizeField.setStringValue("");
      return;
    }
    setFileSizeString(new Integer((int) (fSize /1024.0f)).toString());
  }

  public void fileChosen(String dir, String file) {
    // Ignored while the dialog is hidden.
    if (isVisible()) {
      // dir and file are joined with no separator added, so dir must already end with one.
      String fullPath = dir + file;

      long fSize = _checkFile(fullPath);

      // On a zero result, the filename and size fields keep their previous values.
      if (fSize != 0) {
        setFileSizeString(new Integer((int) (fSize / 1024.0f)).toString());
        setFilename(fullPath);

        myFilename = file;
      }
    }
  }

  /**
   * Returns the length in bytes. A missing path or a non-regular file alerts and returns 0.
   */
  private long _checkFile(String file) {
    java.io.File ioFile = new java.io.File(file);

    if (!ioFile.exists()) {
      Alert.error("File " + file + " not found.");
      return 0;
    } else if (!ioFile.isFile()) {
      Alert.error("File " + file + " cannot be transferred.");
      return 0;
    } else {
      return ioFile.length();
    }
  }

  /**
   * Does the same checks on the filename field's contents. An empty field returns 0 with no alert.
   */
  private long _checkFile() {
    if (filename().length() == 0) {
      return 0;
    }
    
    java.io.File ioFile = new java.io.File(filename());

    if (!ioFile.exists()) {
      Alert.error("File " + filename() + " not found.");
      return 0;
    } else if (!ioFile.isFile()) {
      Alert.error("File " + filename() + " cannot be transferred.");
      return 0;
    } else {
      return ioFile.length();
    }
  }

  //--------------------------------------------------
  
  
  public void setFileSize(String sizeStr) {
  
  }
  
  public void setIconImage(java.awt.Image iconImage) {
  
  }
  
  public void setMessageText(String txtStr) {
    // Delegates to the inherited message setter.
    setMessage(txtStr);
  }
  
  public void setWho(String whoStr) {
    	setAddressee(whoStr);
  }
  

}
