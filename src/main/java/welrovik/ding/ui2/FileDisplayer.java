/*
 * Dialog for an incoming file transfer offer. It shows the sender, size, file name and message.
 * Accept calls accept() on the FileXferDinglet. Refuse, Cancel and closing the window all deny the
 * offer with the message "Request denied". Both paths dispose the dialog and save history. When
 * the dinglet reports it is reconstituted, both buttons are disabled.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Font;

/**
 * FileDisplayer.java
 *
 * A dialog for displaying incoming files.
 *
 */
public class FileDisplayer extends FileInHandler {

  public static final String ACCEPT_CMD = "Accept";
  public static final String REFUSE_CMD = "Refuse";

  DingTextField filenameField;
  DingTextField fileSizeField;

  public FileDisplayer() {


  }

  public FileDisplayer(FileXferDinglet f) {
    super(f);
  }

  public FileDisplayer(DingletHarness dingletHarness, FileXferDinglet f) {
    super(dingletHarness, f);
  }

  public void postShow()
  {
	// The inherited postShow is empty here. initViews then fills the message text, and the dialog
	// is brought to the front.
	super.postShow();
        initViews();
	moveToFront();
  }
  public String filename() {
    return filenameField.stringValue().trim();
  }

  public void setFilename(String name) {
    filenameField.setStringValue(name);
  }

  public String fileSizeString() {
    return fileSizeField.stringValue().trim();
  }

  public void setFileSizeString(String size) {
    fileSizeField.setStringValue(size + "KB");
  }

  public String getTitle() {
    return "Incoming File Transfer...";
  }

  public Bitmap getIcon() {
    return Bitmap.bitmapNamed(DingPrefs.fileImage());
  }

  protected boolean defaultKeepState() {
    return DingPrefs.inboxKeepFiles();
  }

  public void constructContent() {
    startComponents();

    addFromField();
    _addSizeField();

    addPad(20);

    addKeepSelector();

    newComponentRow();

    addPad(25);

    _addFilenameField();

    newComponentRow();

    addMessageArea();

    endComponents();

    Button acceptButton = addButton("Accept");
    Button refuseButton = addButton("Refuse");

    // dinglet is read here without a null check, so building the content assumes a dinglet is
    // present.
    if (dinglet.isReconstituted()) {
      acceptButton.setEnabled(false);
      refuseButton.setEnabled(false);
    }
  }


  private void _addFilenameField() {

    EtchedLabel label = new EtchedLabel();
    label.setFont(Font.fontNamed(label.font().name(), 1, 14));
    label.setStringValue("File:");

    filenameField = new DingTextField(0, 0, 257, 20);
    addComponent(label);
    addComponent(filenameField);

    filenameField.setHorizResizeInstruction(2);

    filenameField.setEditable(false);
    filenameField.setSelectable(false);
  }

  private void _addSizeField() {

    fileSizeField = new DingTextField(0, 0, 48, 16);
    // Starts at "0" until setFileSize replaces it.
    fileSizeField.setStringValue("0");
    fileSizeField.setTransparent(true);
    fileSizeField.setEditable(false);
    fileSizeField.setSelectable(false);


    EtchedLabel label = new EtchedLabel("Size:");
    label.setFont(Font.fontNamed(label.font().name(), 1, 14));

    addComponent(label);
    addComponent(fileSizeField);
  }



  public void performCommand(String cmdStr, Object obj) {
    if (ACCEPT_CMD.equals(cmdStr)) {
      doAccept();
    } else if (REFUSE_CMD.equals(cmdStr) || "hide".equals(cmdStr) || "Cancel".equals(cmdStr)) {
      doRefuse();
    } else if (REPLY_CMD.equals(cmdStr)){ 
      // Replies are ignored for incoming file requests
    }
    else
	    super.performCommand(cmdStr, obj);
  }

  public void doAccept() {
    ((FileXferDinglet) dinglet).accept();
    dispose();
    saveHistory(false);
  }


  public void doRefuse() {
    FileXferDinglet d = (FileXferDinglet) dinglet;

    // With no dinglet, nothing is denied; the dialog only closes.
    if (d != null) {
      d.setMessageText("Request denied");
      d.deny();
    }

    dispose();
    saveHistory(false);
  }


  //--------------------------------------------------

  public void setFileSize(String sizeStr) {
    // sizeStr is a byte count in decimal; non-numeric text throws NumberFormatException. For
    // example, "2500" gives "2KB". Unlike FileComposer, nothing rounds up, so "1000" shows "0KB".
    int size = new Integer(sizeStr);
    setFileSizeString(new Integer((int) (size / 1024.0f)).toString());
  }

  public void setIconImage(java.awt.Image iconImage) {

  }

  public void setMessageText(String txtStr) {
    if ( dinglet != null ) 
    {

	    // Replaces the quoted reply using the peer's local name, not its realName, with txtStr as
	    // the body.
	    messageArea.setReply(dinglet.getTimeStamp(),
		    dinglet.primaryPeerCard().getLocalName(),
                    txtStr);
    }
  }
  public void setWho(String whoStr) {
    setAddressee(whoStr);
  }

}
