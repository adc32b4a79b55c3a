/*
 * Shows a modal notice after a login attempt got no reply from the switchboard and offers three
 * choices: Retry (the default button), Test Network and Cancel. Each button's command string comes
 * back through performCommand to a matching do method, which records its own result code and hides
 * the dialog. After showModally returns, callers ask retryPressed, testNetworkPressed or
 * cancelPressed, each of which compares result() with one code.
 */
package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.EtchedLabel;

import netscape.application.Font;

/** This dialog indicates an attempt to log in was aborted
 *  because of a lack of response from a switchboard.
 */
public class NoResponseWindow extends Dialog
{
    final String DIALOG_TITLE = "Login Failed";
    final String EXPLAIN1 = " did not receive a response from the switchboard you specified  ";
    final String EXPLAIN2 = "  in your WhoDP URL.  You may retry, test your network connectivity  ";
    final String EXPLAIN3 = "  or cancel this login attempt. ";

    EtchedLabel _dingLabel, _explainLabel1, _explainLabel2, _explainLabel3;

    public static final String TEST_NETWORK_CMD = "Test Network";
    public static final String RETRY_CMD = "Retry";
    public static final String CANCEL_CMD = "Cancel";

    /**
     * These three codes differ from one another, so exactly one of the three pressed methods can
     * be true for a recorded result.
     */
    public static final int TEST_NETWORK_RESULT = 100;
    public static final int RETRY_RESULT = 101;
    public static final int CANCEL_RESULT = 102;


    public NoResponseWindow()
    {
	super();

	setTitle(DIALOG_TITLE);

	_dingLabel = new EtchedLabel("  Ding!");
	_dingLabel.setFont(Font.fontNamed(_dingLabel.font().name(), 2, 14));
	_explainLabel1 = new EtchedLabel(EXPLAIN1);
	_explainLabel1.setFont(Font.fontNamed(_explainLabel1.font().name(), Font.PLAIN, 14));
	_explainLabel2 = new EtchedLabel(EXPLAIN2);
	_explainLabel2.setFont(Font.fontNamed(_explainLabel2.font().name(), Font.PLAIN, 14));
	_explainLabel3 = new EtchedLabel(EXPLAIN3);
	_explainLabel3.setFont(Font.fontNamed(_explainLabel3.font().name(), Font.PLAIN, 14));

	startComponents();
	// The two opening rows leave space above the text; the ding label and the first explanation
	// then share one row.
	newComponentRow();
	newComponentRow();
	addComponent(_dingLabel);
	addComponent(_explainLabel1);
	newComponentRow();
	addComponent(_explainLabel2);
	newComponentRow();
	addComponent(_explainLabel3);
	newComponentRow();
	endComponents();

	// Each button uses the same constant as its label and its command, which is what
	// performCommand matches against.
	setDefaultButton(addButton(RETRY_CMD, RETRY_CMD));
	addButton(TEST_NETWORK_CMD, TEST_NETWORK_CMD);
	addButton(CANCEL_CMD, CANCEL_CMD);
    } // constructor

    public void showModally()
    {
	super.showModally();
    }

    public boolean retryPressed()
    {
	if(result() != RETRY_RESULT)
	    return false;
	else
	    return true;
    }

    public boolean testNetworkPressed()
    {
	if(result() != TEST_NETWORK_RESULT)
	    return false;
	else
	    return true;
    }

    public boolean cancelPressed()
    {
	if(result() != CANCEL_RESULT)
	    return false;
	else
	    return true;
    }

    public void performCommand(String command, Object arg)
    {
	if(RETRY_CMD.equals(command)) {
	    doRetry();
	} else if(TEST_NETWORK_CMD.equals(command)) {
	    doTestNetwork();
	} else if(CANCEL_CMD.equals(command)) {
	    doCancel();
	} else {
	    // Commands other than the three buttons fall through to Dialog's own handling.
	    super.performCommand(command, arg);
	}
    }

    public void doRetry()
    {
	// The result is set before hide() so it is already in place when the dialog closes.
	setResult(RETRY_RESULT);
	hide();
    }

    public void doTestNetwork()
    {
	setResult(TEST_NETWORK_RESULT);
	hide();
    }

    public void doCancel()
    {
	setResult(CANCEL_RESULT);
	hide();
    }

} // class NoResponseWindow
