package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Button;
import netscape.application.ContainerView;
import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.Font;
import netscape.application.ImageSequence;

/**
 * Dialog that can report on the completion of dinglet, including 
 * mid-transaction cancellation requests
 */
public class DingletStatus extends Dialog implements DrawingSequenceOwner {
  // callback class to receive message on the event of user cancellation
  protected ProgressAdmirer pa;
  ContainerView icon;
  public ImageSequence seq; 
  protected int width=300;
  protected EtchedLabel msgText;
  protected Button cancelButton, hideButton;
  private boolean _complete = false;

  /**
   * Creates a dingletStatus object with the default width.
   */

  public DingletStatus(String title) {
    this(title, 300);
  }

  /**
   * Creates a dingletStatus object with a specified width.
   */
  public DingletStatus(String title, int width) {
    super();
    this.width = width;
    setTitle(title);
    ImageSequence sequence = new ImageSequence();
    sequence.setPlaybackMode(1);
    sequence.setOwner(this);
    seq = sequence;
    seq.addImagesFromName("logoframes/frame1.gif", 12);
    seq.setFrameRate(122);
    seq.setResetOnStop(true);
    icon = new ContainerView(0, 0, 34, 34); 
    icon.setImage(sequence);
    msgText = new EtchedLabel(90, 25, 16, 125);
    msgText.setFont(new Font("Helvetica", Font.BOLD, 12));
    msgText.setTransparent(true);
    msgText.setEditable(false);

    setStatusMsg("Waiting for your party to answer ...");

  }

  /**
   *    layout the view 
   */

  protected void layoutDialog() {
    super.layoutDialog();
    startComponents();
    addComponent(icon);
    addPad(12);
    addComponent(msgText);
    endComponents();
    // Both buttons exist only after layoutDialog has run, and showCloseUI relies on cancelButton.
    cancelButton = addButton("Cancel");
    hideButton = addButton("Hide"); 	
  }

  public void postShow() {
    seq.start();

  }

  /**
   *   handle user interaction with the buttons
   */
  public void performCommand(String cmd, Object arg) {
    // Once showCloseUI has marked the dialog complete, this button no longer reports a
    // cancellation to the ProgressAdmirer.
    if ("Cancel".equals(cmd)) {
      // notify client that user clicked "cancel button"
      if ((!_complete) && (pa!=null))
	pa.actionCancelled();
     super.performCommand(cmd, arg);
     return;
    }
    if ("Hide".equals(cmd)) {
     this.hide();

    }
    super.performCommand(cmd, arg);
  }

  /**
   *  display a message to the user
   */
  public void setStatusMsg(String msg) {
    msgText.setStringValue(msg);
    msgText.setDirty(true);
    msgText.draw();
  }

  /**
   * Inform the Dinglet Status when the user cancels the transfer
   */

  public void notifyOnCancel(ProgressAdmirer pa) {
    this.pa = pa;
  }

  /**
   * Show the ui after the process is complete and ready to be closed
   */

  public void showCloseUI() {
    // Rewinds the animation to its first frame. It also sets _complete, so a later "Cancel" is
    // treated as closing rather than cancelling.
    seq.reset();
    icon.draw();
    cancelButton.setTitle("OK");
    _complete=true;
  }

  /**
   * Show the ui after the process is complete and ready to be closed
   */

  public void showFinalStatus(String msg) {
    seq.stop();
    setStatusMsg(msg);
    showCloseUI();
  }

  void sizeToFit() {
    super.sizeToFit();    
    // The configured width acts as a minimum: the dialog is widened to it, never narrowed.
    if (bounds().width < width) {
      sizeTo(width, bounds().height);
    }
    // An x of 0 is taken to mean the dialog has not been placed yet, so only then is it centered.
    if (bounds().x == 0) center();
  }

  /**
   * The sequence reports to its owner, so redrawing the icon view is what makes each new frame
   * appear.
   */
  public void drawingSequenceFrameChanged(DrawingSequence s) {
    icon.draw();
  }

  public void drawingSequenceCompleted(DrawingSequence s) {
    icon.draw();
  }	
}
