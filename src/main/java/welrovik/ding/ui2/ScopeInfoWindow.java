/*
 * Shows a modal notice that a network connectivity test against a given host and port found that
 * traffic may be blocked, and lets the user retest, quit or go on anyway. The constructor builds
 * every label and button and lays them out row by row. The three footer buttons go through
 * performCommand to handlers that store a distinct result code and hide the dialog. Callers then
 * read the choice through the ...Pressed methods and the check box through
 * getSuppressFirewallCheck. The diagnostic-page button opens a URL and leaves the dialog open.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.util.PlatformUtils;

import netscape.application.Font;

public class ScopeInfoWindow extends Dialog
{
    final String DIALOG_TITLE = "Ding! Communication";
    final String MORE_INFO_BUTTON_TITLE = "Ding! Network Diagnostic Web Page";
    final String MORE_INFO_CMD = "MoreInfo";

    /**
     * The five explanation lines sit on separate rows and, with the two Ding! labels, read as one
     * message. For example, "  Ding!" followed by SCOPE_EXPLAIN1 forms the first row, and
     * SCOPE_EXPLAIN3 followed by "Ding!  " ends the third line.
     */
    final String SCOPE_EXPLAIN1 = " has tested your network connectivity to: ";
    final String SCOPE_EXPLAIN2 = "  and detected that your current network configuration may block  ";
    final String SCOPE_EXPLAIN3 = "  network traffic essential to the normal operation of ";
    final String SCOPE_EXPLAIN4 = "  This may be be due to the presence of a firewall, a disconnected  ";
    final String SCOPE_EXPLAIN5 = "  dial-up connection or other transient network problems.  ";

    final String SUPPRESS_SCOPE_BUTTON_TIP ="Do not attempt to probe for firewall problems the next time you start Ding!.";
    final String SUPPRESS_SCOPE_BUTTON_TEXT ="Skip firewall checks in future?";

    //
    //  GUI components:
    //
    DingButton          _suppressFirewallCheckButton;

    EtchedLabel _dingLabel1;
    EtchedLabel _dingLabel2;
    EtchedLabel _scopeExplainLabel1;
    EtchedLabel _scopeExplainLabel2;
    EtchedLabel _scopeExplainLabel3;
    EtchedLabel _scopeExplainLabel4;
    EtchedLabel _scopeExplainLabel5;

    public static final String TRY_AGAIN_CMD = "TryAgain";
    public static final String QUIT_CMD = "Quit";
    public static final String IGNORE_CMD = "Ignore";

    /**
     * These are the result codes the handlers below store. Each command has its own code, so the
     * ...Pressed getters can tell the three exits apart.
     */
    public static final int TRY_AGAIN_RESULT = 100;
    public static final int QUIT_RESULT = 101;
    public static final int IGNORE_RESULT = 102;

    EtchedLabel _scopeHostLabel;

    String _scopeHost;
    String _scopePort;
    String _scopeInfoURL;

    DingButton          _moreInfoButton;

    public ScopeInfoWindow( String host, int port, String infoURL )
    {
        super();
        setTitle(DIALOG_TITLE);
        _scopeHost = host;
        // The port is kept as text so the host label can join host and port with a colon; host "h"
        // and port 8080 give "h:8080".
        _scopePort = String.valueOf(port);
        _scopeInfoURL = infoURL;

        _dingLabel1 = new EtchedLabel("  Ding!");
        _dingLabel1.setFont(Font.fontNamed(_dingLabel1.font().name(),
                                           Font.ITALIC, 14));
        _dingLabel2 = new EtchedLabel("Ding!  ");
        _dingLabel2.setFont(Font.fontNamed(_dingLabel2.font().name(),
                                           Font.ITALIC, 14));

        _scopeExplainLabel1 = new EtchedLabel(SCOPE_EXPLAIN1);
        _scopeExplainLabel1.setFont(Font.fontNamed(_scopeExplainLabel1.font().name(),
                                                   Font.PLAIN, 14));
        _scopeExplainLabel2 = new EtchedLabel(SCOPE_EXPLAIN2);
        _scopeExplainLabel2.setFont(Font.fontNamed(_scopeExplainLabel2.font().name(),
                                                   Font.PLAIN, 14));

        _scopeExplainLabel3 = new EtchedLabel(SCOPE_EXPLAIN3);
        _scopeExplainLabel3.setFont(Font.fontNamed(_scopeExplainLabel3.font().name(),
                                                   Font.PLAIN, 14));
        _scopeExplainLabel4 = new EtchedLabel(SCOPE_EXPLAIN4);
        _scopeExplainLabel4.setFont(Font.fontNamed(_scopeExplainLabel4.font().name(),
                                                   Font.PLAIN, 14));
        _scopeExplainLabel5 = new EtchedLabel(SCOPE_EXPLAIN5);
        _scopeExplainLabel5.setFont(Font.fontNamed(_scopeExplainLabel5.font().name(),
                                                   Font.PLAIN, 14));

        _scopeHostLabel = new EtchedLabel();
        _scopeHostLabel.setFont(Font.fontNamed(_scopeHostLabel.font().name(),
                                               Font.BOLD, 14));
        _scopeHostLabel.setStringValue(_scopeHost+":"+_scopePort);

        _moreInfoButton = new DingButton(0,0,230,20);
        _moreInfoButton.setTitle(MORE_INFO_BUTTON_TITLE);
        _moreInfoButton.setCommand(MORE_INFO_CMD);
        // Targeting this dialog sends MORE_INFO_CMD to performCommand below, which opens
        // _scopeInfoURL.
        _moreInfoButton.setTarget(this);

        // Callers can preset this check box with setSuppressFirewallCheck and read it back
        // afterwards through getSuppressFirewallCheck.
        _suppressFirewallCheckButton = (DingButton) DingButton.createCheckButton(0,0,115,20);
        _suppressFirewallCheckButton.setTitle(SUPPRESS_SCOPE_BUTTON_TEXT);
        _suppressFirewallCheckButton.sizeToMinSize();
        _suppressFirewallCheckButton.setTip(SUPPRESS_SCOPE_BUTTON_TIP);

        // Components added between startComponents and endComponents make up the body; several row
        // breaks below add no component before the next break.
        startComponents();

        newComponentRow();

        newComponentRow();
        addComponent(_dingLabel1);
        addComponent(_scopeExplainLabel1);

        newComponentRow();
        // The 40 pad moves the bold host:port line in from the left edge, under the opening
        // sentence.
        addPad(40);
        addComponent(_scopeHostLabel);

        newComponentRow();
        addComponent(_scopeExplainLabel2);
        newComponentRow();
        addComponent(_scopeExplainLabel3);
        addComponent(_dingLabel2);
        newComponentRow();
        addComponent(_scopeExplainLabel4);
        newComponentRow();
        addComponent(_scopeExplainLabel5);

        newComponentRow();

        newComponentRow();

        newComponentRow();
        addPad(94);
        addComponent(_moreInfoButton);

        newComponentRow();

        newComponentRow();

        newComponentRow();
        addComponent(_suppressFirewallCheckButton);

        endComponents();

        // Footer buttons are added after endComponents, each bound to its own command string
        // rather than its title, so "Try Anyway" dispatches IGNORE_CMD.
        addButton("Retest", TRY_AGAIN_CMD);
        addButton("Quit", QUIT_CMD);
        addButton("Try Anyway", IGNORE_CMD);
    }

    /**
     * This only delegates to the base dialog; the result getters below read the code a handler
     * stored before hide().
     */
    public void showModally()
    {
        super.showModally();
    }

    public boolean tryAgainPressed()
    {
        // True only when the stored result equals TRY_AGAIN_RESULT (100). If Quit closed the
        // dialog, the result is 101 and only quitPressed returns true.
        if(result()!=TRY_AGAIN_RESULT)
            return(false);
        return(true);
    }

    public boolean quitPressed()
    {
        if(result()!=QUIT_RESULT)
            return(false);
        return(true);
    }

    public boolean ignorePressed()
    {
        if(result()!=IGNORE_RESULT)
            return(false);
        return(true);
    }

    public boolean getSuppressFirewallCheck()
    {
      // Reads the check box state live, so it reflects the last click whether or not the dialog
      // has closed.
      return(_suppressFirewallCheckButton.state());
    }

    public void setSuppressFirewallCheck(boolean suppress)
    {
        _suppressFirewallCheckButton.setState(suppress);
    }

    /**
     * Known commands are matched first, and anything else falls to the base Dialog handling.
     * MORE_INFO_CMD neither sets a result nor hides, so the dialog stays up after the page opens.
     */
    public void performCommand(String command, Object sender)
    {
        if(TRY_AGAIN_CMD.equals(command))
            doTryAgain();
        else if(QUIT_CMD.equals(command))
            doQuit();
        else if(IGNORE_CMD.equals(command))
            doIgnore();
        else if(MORE_INFO_CMD.equals(command))
            PlatformUtils.displayURL(_scopeInfoURL);
        else
            super.performCommand(command, sender);
    }

    public void doTryAgain()
    {
        // The code is stored before hide() so it is already in place when the dialog goes away;
        // doQuit and doIgnore follow the same order.
        setResult(TRY_AGAIN_RESULT);
        hide();
    }

    public void doQuit()
    {
        setResult(QUIT_RESULT);
        hide();
    }

    public void doIgnore()
    {
        setResult(IGNORE_RESULT);
        hide();
    }
}
