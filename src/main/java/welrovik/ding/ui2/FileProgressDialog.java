package welrovik.ding.ui2;

/**
 * FileProgressDialog.java
 *
 * A dialog to show the progress when transferring
 * files.
 */
public class FileProgressDialog extends ProgressDialog {
  
  public final static int SUGGESTED_RESOLUTION = 300;
  
  private Alert _closeAlert;
  
  public FileProgressDialog(String heading, int maxValue) {
    super(heading, maxValue);
  }
  
  public FileProgressDialog(String heading, String filename) {
    super(heading);
    setStatusMsg(filename);
  }
  
  /**
   * Check first to see if the transfer is complete.  If it is not, ask the
   * user whether to end the transfer, and cancel it if they agree.
   * The window may close once the transfer is complete or the user
   * confirmed ending it.
   */
  public boolean mayHide() {

    // A finished transfer may always close. Otherwise the user is asked first.
    boolean doHide = isComplete();
    if (!doHide) {
      bounds();
     _closeAlert = new Alert(1, "End this file transfer?");
      // The question is shown only if the transfer is still running. A result of 1 confirms ending
      // it.
      if (!isComplete()) {
        _closeAlert.showModally();
      }
      if (_closeAlert.result() == 1) {
        doHide = true;
      } else {
        doHide = false;
      }
      // The transfer is cancelled only when it is still running and the user agreed.
      if (!isComplete() && doHide) {
        // Go ahead and allow the user to cancel
        doCancel();
      }
    }
    if (doHide || isComplete()) {
      return true;
    } else {
      return false;
    }
  }
  
  protected boolean addMiddleComponents() {
    return true;
  }
  public void setFilename(String filename) {
    setStatusMsg("Transferring " + filename + "...");
  }

  public void setFilesize(int filesize) {
    setMaxValue(filesize);
  }

  public void bytesDone(int bytesDone) {
    setProgress(bytesDone);
  }
  
  /**
   * Answers a still open close confirmation with "Yes".
   * Overrides ProgressDialog::showCloseUI().
   */
  public void showCloseUI() {
    super.showCloseUI();
    // Answering "Yes" closes a modal question left open when the transfer ends.
    if (_closeAlert != null) { 
      if (_closeAlert.isVisible()) {
        _closeAlert.performCommand("Yes", null);
      }
    }
  }
  
  /**
   * An x of 0 is taken as not yet placed, so the dialog is centered. A dialog that has been moved
   * keeps its place.
   */
  void sizeToFit() {
    super.sizeToFit();

    if (bounds().x == 0) {
      center();
    }
  }
  
  public void setHeading(String heading) {}
  public void canCancel() {}
  public boolean isShowing() { return isVisible(); }
  public void startTime(long elapsedTime) {}
  public void stopTime(long elapsedTime) {}
  
}
