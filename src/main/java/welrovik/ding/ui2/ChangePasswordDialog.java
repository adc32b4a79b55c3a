package welrovik.ding.ui2;

import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.DingTextFilter;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.whodp.WhoDPService;
import welrovik.security.Cipher;
import welrovik.util.Debug;

import java.net.URLEncoder;

import netscape.application.AWTCompatibility;
import netscape.application.Font;

/**
 * The <tt>ChangePasswordDialog</tt> class prompts a ding user for a new
 * password and submits the change to the user's switchboard.
 *
 * The user should type in the old password, type in a new password, and
 * then verify the new password.
 */
public class ChangePasswordDialog extends Dialog {

    // The root URL of the users switchboard.
    private String _switchboard;

    // The user this password change dialog is assigned to.
    private String _user;

    // The change password dialog title.
    private static final String DIALOG_TITLE = "Change Password for ";

    // The length of the old and new passwords.
    private static final int PASSWORD_LENGTH = 20;

    // The old password label, widget and error message.
    private final static String OLD_PASSWORD_LABEL_TEXT =
        "Old Password:";
    private final static String OLD_PASSWORD_TIP =
        "Type your old password";
    private final static String OLD_PASSWORD_INVALID =
        "The value you typed for Old Password is invalid!";
    EtchedLabel _oldPasswordLabel;
    DingTextField _oldPasswordField;

    // The new password label, widget and error message.
    private final static String NEW_PASSWORD_LABEL_TEXT =
        "New Password:";
    private final static String NEW_PASSWORD_TIP =
        "Type your new" + "password";
    private final static String NEW_PASSWORD_EMPTY =
        "You have not selected a new password!";
    EtchedLabel _newPasswordLabel;
    DingTextField _newPasswordField;

    // The new password verification label, widget and error message.
    private final static String NEW_PASSWORD_VERIFY_LABEL_TEXT =
        "Verify New Password:";
    private final static String NEW_PASSWORD_VERIFY_TIP =
        "Re-type your new password";
    private final static String NEW_PASSWORD_VERIFY_EMPTY =
        "You have not verified your password!";
    EtchedLabel _newPasswordVerifyLabel;
    DingTextField _newPasswordVerifyField;
    private final static String PASSWORDS_DONT_MATCH =
        "The new password you verified does not match "+
        "the new password you typed!";

    // The protocol tag for the POST content type.
    private static final String CONTENT_TYPE_TAG =
        "CONTENT_TYPE";

    // The URL encoded POST message content type.
    private static final String CONTENT_TYPE_VALUE =
        "application/x-www-form-urlencoded";

    // The POST request tag for the old password.
    private static final String OLD_TAG = "old";

    // The POST request tag for the new password.
    private static final String NEW_TAG = "new";

    // The POST request tag for the cipher.
    private static final String CIPHER_TAG = "cipher";

    // The message carried by a 400 when the switchboard is
    // unreachable.
    private static final String CONNECTION_ERROR_MESSAGE =
        "Ding! experienced a switchboard connection error!";


    /**
     * Creates the dialog for the user named by the path of the given
     * switchboard URL.
     *
     * @param url the URL of the user to change the password for.
     */
    public ChangePasswordDialog(java.net.URL url) {

        // Set up regular stuff.
        super();

        // Store the HTTP switchboard server address.
        _switchboard = url.getProtocol() + "://" +
            url.getHost();
        int port = url.getPort();
        if (port < 0) {
            port = WhoDPService.DEFAULT_WHODP_PORT;
        }
        _switchboard += ":" + port;

        // We have to strip out the leading slash.
        _user = url.getFile().substring(1);
        setTitle(DIALOG_TITLE + _user);

        // Use a big bold font for the labels.
        Font labelFont =
            Font.fontNamed(Font.defaultFont().family(), Font.BOLD, 14);

        // Dialog sizing constants.
        final int LABEL_WIDTH = 200;
        final int LABEL_HEIGHT = 20;

        // Set up the old password label, tip and text field.
        _oldPasswordLabel = new EtchedLabel(OLD_PASSWORD_LABEL_TEXT,
            labelFont);
        _oldPasswordLabel.setTip(OLD_PASSWORD_TIP);
        _oldPasswordField = new DingTextField(0, 0, LABEL_WIDTH,
            LABEL_HEIGHT);
        _oldPasswordField.setFilter(new DingTextFilter(PASSWORD_LENGTH));
        _oldPasswordField.setDrawableCharacter('*');

        // Set up the new password label, tip and text field.
        _newPasswordLabel = new EtchedLabel(NEW_PASSWORD_LABEL_TEXT,
            labelFont);
        _newPasswordLabel.setTip(NEW_PASSWORD_TIP);
        _newPasswordField = new DingTextField(0, 0, LABEL_WIDTH,
            LABEL_HEIGHT);
        _newPasswordField.setFilter(new DingTextFilter(PASSWORD_LENGTH));
        _newPasswordField.setDrawableCharacter('*');

        // Set up the new password verification label, tip and text field.
        _newPasswordVerifyLabel = new EtchedLabel(NEW_PASSWORD_VERIFY_LABEL_TEXT,
            labelFont);
        _newPasswordVerifyLabel.setTip(NEW_PASSWORD_VERIFY_TIP);
        _newPasswordVerifyField = new DingTextField(0, 0, LABEL_WIDTH,
            LABEL_HEIGHT);
        _newPasswordVerifyField.setFilter(new DingTextFilter(PASSWORD_LENGTH));
        _newPasswordVerifyField.setDrawableCharacter('*');

        // Set up the component rows.
        startComponents();

        // The widest label determines where the text fields are moved
        // to inside the dialog.
        final int titleWidth = _newPasswordVerifyLabel.width() + 5;

        // First row: old password.
        addComponent(_oldPasswordLabel);
        addComponent(_oldPasswordField);
        _oldPasswordField.moveTo(titleWidth,
            _oldPasswordField.y());

        // Second row: new password.
        newComponentRow();
        addComponent(_newPasswordLabel);
        addComponent(_newPasswordField);
        _newPasswordField.moveTo(titleWidth,
            _newPasswordField.y());

        // Third row: new password verification.
        newComponentRow();
        addComponent(_newPasswordVerifyLabel);
        addComponent(_newPasswordVerifyField);
        _newPasswordVerifyField.moveTo(titleWidth,
            _newPasswordVerifyField.y());
        endComponents();

        // Set up the OK and Cancel buttons.
        setDefaultButton(addButton("OK"));
        addButton("Cancel");

        // Request focus on the first text field.
        _oldPasswordField.setFocusedView();
        rootView().setBuffered(true);
    }


    /**
     * The default handler sets the dialog result code to OK and hides
     * the dialog if validated. Otherwise the dialog is brought back to
     * the front and not hidden.
     */
    public void doPositive() {
        if (_validated()) {

            // Validated.
            setResult(1);
            hide();

        } else {

            // Err. Bring the dialog back to front.
            AWTCompatibility.awtWindowForExternalWindow(this).
                toFront();
        }
    }


    /**
     * The default handler sets the dialog result code to CANCEL and
     * hides the dialog. Application developers can override this
     * method if needed.
     */
    public void doCancel() {
        setResult(2);
        hide();
    }


    /**
     * Establishes a connection with the PeerCP service running on the
     * switchboard's host and port.
     */
    private PeerCPClientConnection _establishPeerCPConnection() {
         // Get the connection object.
        try {

            // Parse out the host name and port number.
            java.net.URL url = new java.net.URL(_switchboard);
            PeerCPClientConnection client =
                new PeerCPClientConnection(url.getHost(),
                    url.getPort());
            return client;

        } catch (Exception exc) {

            // Returns null. Make a note.
            Debug.printStack();
            Debug.printException(exc);
            return null;
        }
    }


    /**
     * Sets up a PeerCP request, makes it and returns the response
     * received.
     *
     * @return the response object.
     */
    private PeerCPResponse _submit() {

        // Establish the connection.
        PeerCPClientConnection client = _establishPeerCPConnection();

        // Return a proxy response on error.
        if (client != null) {

            // Ok. Set up the request.
            String resource = new StringBuffer().append("/").
                append(URLEncoder.encode(_user)). // The user.
                    append("/").append("passwd").toString(); // The target.

            // Set up the old and new passwords.
            String oldPass =
                _oldPasswordField.stringValue();
            oldPass = Cipher.digest(oldPass);

            String newPass =
                _newPasswordField.stringValue();
            newPass = Cipher.digest(newPass);

            // Build the content.
            String content =
                new StringBuffer().append(CIPHER_TAG).append("=").
                append(Cipher.schemeName()).append("&").
                append(OLD_TAG).append("=").append(oldPass).append("&").
                append(NEW_TAG).append("=").
                append(Cipher.encrypt(newPass, oldPass)).toString();

            // Put it together.
            PeerCPRequest request =
                new PeerCPRequest("START", resource, content);
            request.setHeader(CONTENT_TYPE_TAG, CONTENT_TYPE_VALUE);

            // Make the request to the server.
            try {

                // Connected. Submit.
                PeerCPResponse response = client.makeRequest(request);
                client.shutdown();

                // Okay.
                return response;

            } catch (Exception exc) {

                // Irk. Just log it. Return the code, message and a
                // proxy response.
                Debug.printException(exc);
                try {
                    client.shutdown();
                } catch (Exception ignore) {
                    Debug.printException(ignore);
                }
                return new PeerCPResponse(400,
                    CONNECTION_ERROR_MESSAGE);
            }

        } else {

            // Return the code, message and a proxy response.
            return new PeerCPResponse(400,
                CONNECTION_ERROR_MESSAGE);
        }
    }


    /**
     * Performs some simple validation to ensure that the minimal
     * conditions still hold. Specifically that no submission field is
     * empty and the new passwords match. If so, submits the change.
     * Returns true if the change succeeded.
     *
     * @return whether the password change succeeded.
     */
    private boolean _validated() {

        // Check for an empty old password field.
        if (_oldPasswordField.isEmpty()) {
            Alert.error(OLD_PASSWORD_INVALID);
            return false;
        }

        // Check for an empty new password field.
        if (_newPasswordField.isEmpty()) {
            Alert.error(NEW_PASSWORD_EMPTY);
            return false;
        }

        // Check for an empty confirm field.
        if (_newPasswordVerifyField.isEmpty()) {
            Alert.error(NEW_PASSWORD_VERIFY_EMPTY);
            return false;
        }

        // Check for a match to the new password.
        if (!_newPasswordField.stringValue().
                equals(_newPasswordVerifyField.stringValue())) {
            Alert.error(PASSWORDS_DONT_MATCH);
            return false;
        }

        // Attempt to change the user's password.
        PeerCPResponse response = _submit();

        // Decode the response.
        switch (response.getCode()) {
            case 200: {

                // These are the ones to watch!
                Alert.notify(response.getMessage());

                // Close the change password dialog.
                hide();

                // Success!
                return true;
            }
            case 202: {

                // Accepted for processing, but not yet activated.
                Alert.notify(response.getMessage());

                // Close the change password dialog.
                hide();

                // Success!
                return true;
            }
            default: {

                // Inform the user of the problem.
                Alert.error(response.getMessage());

                // Somehow they failed.
                return false;
            }
        }
    }


}
