package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.RelocatedPeerDinglet;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Bitmap;
import netscape.application.Font;

/**
 *  Displays a relocated peer and asks user if they wish to change next
 *  address of peer.
 *
 */
public class RelocatedPeerDisplayer extends EventDisplayer
{
    /** The Update command constant */
    public static final String UPDATE_CMD = "Update";
    /**
     * Create a non-resizable <code>RelocatedPeerDisplayer</code> window
     * without an event object
     */
    public RelocatedPeerDisplayer() {
        // Constructor without an event object; addWideFromField and addMessageArea then fall back
        // because the dinglet is null.
        setResizable(false);
    }

    public RelocatedPeerDisplayer(RelocatedPeerDinglet peerDinglet) {
        super(peerDinglet);
        setResizable(false);
    }

    /**
     * Over-ride the default implementation to also address the dialog
     * to the host and port of the dinglet's primary peer.
     */
    public void postShow() {
        // Runs the base postShow first, then sets the addressee when there is a dinglet, so this
        // addressee is the one left in place.
        super.postShow();
        if (dinglet != null)
            setAddressee(dinglet.primaryPeerCard().getHostNPort());
    }

    /**
     * Adds a fixed-size message area without scrolling or editability.
     */
    public void addMessageArea() {
        messageArea = new DingHtmlView(0,0,300,125);
        // Covers both a missing dinglet and a dinglet with no message text; either way the area is
        // left with no string.
        if (dinglet != null && dinglet.messageText() != null)
        {
            messageArea.setString(dinglet.messageText());
        }
        // Sized to its text after the string is set, so 300x125 is only the starting frame.
        messageArea.sizeToMinSize();
        addComponent(messageArea);
        messageArea.setBackgroundColor(backgroundColor());
        messageArea.setFocusedView();
        // Read-only even though it takes focus.
        messageArea.setEditable(false);
    }

    /**
     * Gets the window's title for this subclass
     *
     * @see netscape.application.Window#getTitle
     */
    public String getTitle()
    {
        return "Change-of-WhoDP...";
    }
    /**
     * Gets the dialog's "icon".
     */
    public Bitmap getIcon()
    {
        return Bitmap.bitmapNamed(DingPrefs.elsewhereImage());
    }

    /**
     * Over-ride default implementation and return false to avoid
     * state dependencies.
     */
    protected boolean defaultKeepState() {
        return false;
    }


    /**
     * Constructs the content for the subview.
     *
     * @see DingDialog#constructContent
     */
    public void constructContent() {
        // Rows in order: icon, label and nickname first, then the message below.
        startComponents();
        addWideFromField();
        newComponentRow();
        addMessageArea();
        endComponents();
        // Update is the default button; performCommand handles it, and every other command goes to
        // the base class.
        setDefaultButton(addButton(UPDATE_CMD));
        addButton("Cancel");
    }

    public void addWideFromField() {
        // Modify this if subclass of another event...
        String fromLabelText = "From:";
        // With no dinglet the field shows DefaultAddressee instead of the peer's nickname.
        String nickname =  dinglet == null ? DefaultAddressee :
                dinglet.primaryPeerCard().stringFor("nickname");

        EtchedLabel nameLabel = new EtchedLabel();
        nameLabel.setFont(Font.fontNamed(nameLabel.font().name(), Font.BOLD, 14));
        nameLabel.setStringValue(fromLabelText);
        nameView = new DingTextField(0,0, 225, 16);
        nameView.setStringValue(nickname);
        nameView.setTransparent(true);
        nameView.setEditable(false);
        nameView.setSelectable(false);
        addIcon(getIcon());
        addPad(6);  // Spacing between icon and field.
        addComponent(nameLabel);
        addComponent(nameView);
    }

    public void performCommand(String command, Object target) {
        if (UPDATE_CMD.equals(command)) {
            ((RelocatedPeerDinglet)dinglet).updateAssociatedPeer();
            dispose();
        } else {
            super.performCommand(command, target);
        }
    }
}
