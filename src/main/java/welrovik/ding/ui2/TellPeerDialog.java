/*
 * Collects a friend's e-mail address and an optional message, then sends them as a form post to a
 * fixed server script along with the user's name, mail and WhoDP URL taken from a HostedVizCard.
 * The constructor reads the card once and lays out the address row and the message area.
 * performCommand routes the send button to _send and Cancel to hide. A send with an empty address
 * shows an error and posts nothing; a successful send clears the address and keeps the dialog open
 * for another friend.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.entities.HostedVizCard;

import java.net.URL;

import netscape.application.BezelBorder;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Label;
import netscape.application.View;

public class TellPeerDialog extends Dialog
{

    /**
     * Holds the CGIPost from the most recent send; a new one is made for each send.
     */
    CGIPost cgi;

    HostedVizCard myCard;

    public static final String SEND_CMD = "Tell a Friend";

    /** The field name when emailing */
    public static final String EMAIL_LABEL =
                "Optional:  Include a personal message:";

    /**
     * Host and script path of the form post; _send builds a CGIPost from them on each send.
     */
    private static final String SERVER = "www.dingvendor.example";
    private static final String CGI = "/cgi-bin/tellPeer.cfm";

    private DingTextField _peer;

    protected DingHtmlView messageArea;
    protected DingScrollGroup messageScroller;

    private URL _whodpurl;

    private String _whodp;
    private String _fromemail;
    private String _name;

    private String _vcardurl;
    private String _pgpkey;
    private String _message;

    public TellPeerDialog( HostedVizCard card) {
        super();
        String frmEmailLabel =
            "Friend's e-mail address:";

        // Determine the column offset for the field display
        FontMetrics fm = Font.defaultFont().fontMetrics();
        // The width of the label text sets where the field starts. For example, a label 150 pixels
        // wide with a 12-pixel char height gives a 150x16 label and a 187x16 field at x 160.
        int labelOffset = fm.stringWidth(frmEmailLabel);
        int height = fm.charHeight();

        _whodp=card.getWhodpURL().toString();
        // The values are passed as read; CGIPost form-encodes every field. A card without a name
        // or mail gives null.
        _name=card.stringFor( "cn" );
        _fromemail=card.stringFor("mail");

        // Create the main panel that we'll use to display the contents
        // that the user will fill out.
        setResizable(false);
        setTitle("Tell a Friend About Ding!");
        startComponents();

        // Layout the friend address field.

        View infoLine = new View();

        // Friend email address.
        Label f=new Label(frmEmailLabel,null);
        f.sizeTo(labelOffset,height+4);
        f.moveTo(0,0);
        infoLine.addSubview(f);

        _peer=new DingTextField();
        _peer.moveTo(labelOffset+10,0);
        _peer.sizeTo(187, height+4);
        _peer.setEditable(true);
        _peer.setBorder(BezelBorder.groovedBezel());
        _peer.setBackgroundColor(Color.white);

        infoLine.addSubview(_peer);
        infoLine.sizeTo(f.width() + _peer.width(), _peer.height() + 4);
        addComponent(infoLine);

        newComponentRow();

        _sendMessageDisplay();

        endComponents();
        addButton(SEND_CMD);
        addButton("Cancel");
        _peer.setFocusedView();

    }

    private void _sendMessageDisplay() {

        Font entryFont = Font.fontNamed(Font.defaultFont().family(),
                                            Font.BOLD+Font.ITALIC, 12);
        EtchedLabel label = new EtchedLabel(EMAIL_LABEL,entryFont);
        addComponent(label);
        newComponentRow();
        messageScroller = new DingScrollGroup(0, 0, 318, 125);
        messageScroller.setHorizScrollBarDisplay(0);
        messageScroller.setVertScrollBarDisplay(2);
        messageScroller.setBorder(new BezelBorder(2,Color.lightGray));
        messageScroller.scrollView().setBackgroundColor(Color.white);
        messageScroller.setBuffered(true);
        messageArea = new DingHtmlView(0,0,200,150);
        messageScroller.setContentView(messageArea);
        messageScroller.setHorizResizeInstruction(2);
        messageScroller.setVertResizeInstruction(16);
        addComponent(messageScroller);        
    }
    
    
    /**
     * Returns the message area's text at call time; _send reads it together with the address.
     */
    public String getMessage()
        { return(messageArea.string()); }

    public String getEmail()
        { return(_peer.stringValue()); }



    public void performCommand(String command, Object target)
    {

        // Cancel only hides the dialog; nothing is posted.
        if(command.equals("Cancel")) {
            hide();
        }
        else if( command.equals(SEND_CMD)) {
            _send();
        }
        else {
            super.performCommand(command,target);
        }

    }

    private void _send()
    {
        String to=getEmail();
        _message = getMessage();

        // Only an exactly empty address is rejected; the message may be empty, since it is
        // optional.
        if(to.equals(""))
        {
            Alert.error("You must specify a peer's email address.");
            return;
        }

        cgi=new CGIPost(SERVER, CGI);
        cgi.post(_name,_fromemail,to,_whodp,_message);

        // After posting, the address is cleared and focused but the message text is kept, so the
        // same note can go to another friend.
        _peer.setFocusedView();
        _peer.setStringValue("");
    }

}
