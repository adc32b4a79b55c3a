/*
 * Provides an abstract progress window with an animated logo, an etched status label, a progress
 * bar and a Cancel button. The constructor builds the widgets; layoutDialog arranges them and
 * calls three hooks that subclasses override to add rows. setStatusMsg routes the label update to
 * the main thread as a command that comes back through performCommand. Cancelling notifies the
 * registered ProgressAdmirer until showCloseUI marks the work complete and turns Cancel into OK.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.widgets.EtchedLabel;

import mlsoft.mvt.MlProgress;

import netscape.application.Button;
import netscape.application.ContainerView;
import netscape.application.DrawingSequence;
import netscape.application.DrawingSequenceOwner;
import netscape.application.ImageSequence;

public abstract class ProgressDialog extends Dialog
    implements DrawingSequenceOwner {

    // DATA ---------------------------------------------------------------------
    private String SET_STATUS_MSG_CMD = "ProgressDialog._setStatusMsg".intern();
    
    /**
     * Passed to the bar as its "completeValue"; it defaults to 100.
     */
    protected int maxValue = 100;
    /**
     * When this is null, cancelling notifies no one.
     */
    protected ProgressAdmirer pa;
    protected MlProgress bar;
    protected EtchedLabel msgText;
    protected Button cancelButton;

    private ImageSequence seq;
    private ContainerView icon;
    
    /**
     * The bar is 20 pixels narrower than this width.
     */
    protected int width;
    /**
     * Set by showCloseUI; once true, doCancel no longer notifies pa.
     */
    private boolean _complete = false;
    // METHODS -----------------------------------------------------------------

    public ProgressDialog(){
    	
    }
    public ProgressDialog(String title){
        this(title, 300);
    }

    public ProgressDialog(String title, int width) {

        this.width = width;
        setTitle(title);

        msgText = new EtchedLabel();
        msgText.setTransparent(true);
        msgText.setEditable(false);

        seq = new ImageSequence();
        seq.setPlaybackMode(1);
        seq.setOwner(this);
        seq.addImagesFromName("logoframes/frame1.gif",12);
        seq.setFrameRate(122);
        seq.setResetOnStop(true);

        // Holds the animation. The DrawingSequenceOwner callbacks redraw it on each frame and when
        // the sequence completes.
        icon = new ContainerView(0,0,34,34);
        icon.setImage(seq);

        // For example, the default width of 300 gives a 280-pixel bar.
        bar = new MlProgress(0, 0, this.width - 20, 16);
        bar.setBuffered(true);

   }

    protected void layoutDialog(){

        // Each hook returns true to start a new row after whatever it added, so the fixed widgets
        // follow on their own row.
        super.layoutDialog();

        startComponents();
        if (addTopComponents()) newComponentRow();

        addComponent(icon);
        addPad(12);
        addComponent(msgText);

        if (addMiddleComponents()) newComponentRow();

        addComponent(bar);

        if (addBottomComponents()) newComponentRow();

        endComponents();
        // The button exists only after layout, so showCloseUI needs layoutDialog to have run.
        cancelButton = addButton("Cancel");

    }

    protected boolean addTopComponents() {
        return false;
    }

    protected boolean addMiddleComponents() {
        return false;
    }

    protected boolean addBottomComponents() {
        return false;
    }

    public void performCommand (String command, Object clientData){
        // Reference equality works because the command string is interned and setStatusMsg passes
        // that same reference.
        if (SET_STATUS_MSG_CMD == command)
        {
            _setStatusMsg ((String)clientData);
            return;
        }
        super.performCommand(command, clientData);
    }
    
    public void doCancel(){
      if(!_complete)
     {
        // This notification happens only before completion, and only when an admirer was
        // registered.
        if(pa != null)pa.actionCancelled();
    }
      super.doCancel();
    }

    // public methods --------------------------------------------------------

    public void setMaxValue(int value){
        maxValue = value;
        // Keeps the bar's completion value in step with maxValue.
        bar.setValue("completeValue",maxValue);
    }

    public int getMaxValue(){
        return maxValue;
    }

    public void setProgress(int value){
        bar.setValue(value);
        // The display is refreshed right after each value change.
        bar.updateDisplay();
    }

    public void setStatusMsg(String msg) {
        // Instead of touching the label directly, this posts SET_STATUS_MSG_CMD to the main
        // thread, which delivers it back to performCommand.
        Main.getMain().performCommandInMainThread(this, SET_STATUS_MSG_CMD, msg, true);
    }
    
    private void _setStatusMsg(String msg)
    {
        msgText.setStringValue(msg);
        msgText.setDirty(true);
    }

    public void notifyOnCancel(ProgressAdmirer pa) {
        this.pa = pa;
    }

    public void showCloseUI(){
        // The sequence is reset and the icon redrawn, so the icon stops animating.
        seq.reset();
        icon.draw();

        // The button's title and command both change, and the flag stops any later cancel
        // notification.
        cancelButton.setTitle("OK");
        cancelButton.setCommand("OK");
        _complete = true;
    }

    /** shows the specified message and then invokes showCloseUI
     * @see #showCloseUI
     */
    public void showFinalStatus(String msg){
        //stop animation
        seq.stop();
        // The message goes through the main-thread path, while showCloseUI runs directly on the
        // calling thread.
        setStatusMsg(msg);
        showCloseUI();
     }

    public void drawingSequenceFrameChanged(DrawingSequence seq){
        icon.draw();
    }

    public void drawingSequenceCompleted(DrawingSequence seq){
        icon.draw();
    }
    
    public boolean isComplete()
    {
    	return _complete;
    }
}
