/*
 * Builds and runs the instant-message composer window on top of EventComposer. constructContent
 * lays out an addressee field, a keep selector, a message area, and Send, Clear and Cancel
 * buttons, and postShow fills in the addressee. validateDingletData, setDingletData and doSend put
 * the typed text and the message area's size into the IMDinglet before the inherited send runs.
 * mayHide decides whether the window may close, and offers to send unsent text first.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.IMDinglet;

import netscape.application.Bitmap;
import netscape.application.Rect;

public class IMComposer extends EventComposer
{

    public IMComposer() { }

    public IMComposer(IMDinglet dinglet)
    {
        super(dinglet);
    }

    public boolean mayHide() {
        // Don't take down the window if we are currently sending
        if ( (dinglet() != null && dinglet.isReconstituted()) || isFinalizingEvent() )
            return true;

        // No message to send!
        if ( message().length() == 0 )
            return true;
        // Text is still unsent here, so a modal alert centered on this window asks the user.
        // Result 1 sends and still lets the window close, result 2 cancels the close, and any
        // other result closes without sending.
        Dialog dialog = new Alert(33,
                "Send out the instant message before closing?");
        Rect bounds = bounds();
        dialog.showCenteredAt(bounds.midX(), bounds.midY(), true);
        int  result = dialog.result();

        if (result == 1 )
            sendDinglet();
        if (result == 2 )
            return false;

        return true;
    }

    public void postShow() {
        super.postShow();
        // Needs dinglet to be set by now, because its primary peer card's local name becomes the
        // addressee.
        setAddressee(dinglet.primaryPeerCard().getLocalName());
    }

    /* ------------------------------------------------------------------ */
    /* Override Button methods */
    /* ------------------------------------------------------------------ */
    public void performCommand(String command, Object arg)
    {
        if ( "hide".equals(command) )  // generic close command
            hide();
        else
            super.performCommand(command, arg);
    }

    /* ------------------------------------------------------------------ */
    /* Override EventComposer methods */
    /* ------------------------------------------------------------------ */
    public void doSend()
    {
        // The message area's current width and height are stored on the dinglet before
        // super.doSend, so they are already set when the inherited send runs.
        IMDinglet idl = (IMDinglet) dinglet;
        idl.setRecWidth(messageArea.width());
        idl.setRecHeight(messageArea.height());
        super.doSend();
    }

    /* ------------------------------------------------------------------ */
    /* Abstract methods */
    /* ------------------------------------------------------------------ */
    protected boolean validateDingletData()
    {
        // An empty message both shows this error and fails the next check, so validation passes
        // only for text of length one or more.
        if ( message().length() == 0 )
            Alert.error("Please enter a message.");
        if ( message().length() <= 0 )
            return false;
        return true;
    }

    public void setDingletData()
    {
        // Set the dinglet's message text
        if ( dinglet != null )
            ((IMDinglet) dinglet).setMessageText(message());
    }

    /* ------------------------------------------------------------------ */
    /* Abstract methods */
    /* ------------------------------------------------------------------ */
    public String getTitle()
    {
        return "Send Instant Message...";
    }

    /* ------------------------------------------------------------------ */
    /* Abstract methods */
    /* ------------------------------------------------------------------ */
    public Bitmap getIcon()
    {
        return Bitmap.bitmapNamed(DingPrefs.imImage());
    }

    /* ------------------------------------------------------------------ */
    /* Abstract methods */
    /* ------------------------------------------------------------------ */
    protected boolean defaultKeepState() {
        return DingPrefs.outboxKeepIMs();
    }

    /* ------------------------------------------------------------------ */
    /* Abstract methods */
    /* ------------------------------------------------------------------ */
    protected Bitmap keeperImage() {
        return Bitmap.bitmapNamed(DingPrefs.outboxImage());
    }

    /* ------------------------------------------------------------------ */
    /* Abstract methods */
    /* ------------------------------------------------------------------ */
    public void constructContent()
    {
        startComponents();
        addToField();
        // space between the addressee field and the keep selector
        addPad(125);
        addKeepSelector();
        newComponentRow();
        addMessageArea();
        endComponents();

        addButton("Send");
        addButton("Clear");
        addButton("Cancel");
    }
}
