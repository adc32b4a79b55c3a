/*
 * Shows a modal registration form that collects a product key as four filtered text fields
 * separated by dash labels, all on one component row below an explanatory HTML block. On OK,
 * performCommand joins the fields with dashes into a ProductKey. A valid key is stored in the site
 * user info, written out, and the dialog hides; an invalid key raises an error alert and the
 * dialog stays open. Any other command goes to the base Dialog.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.ding.client.SiteUserInfo;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.DingTextFilter;
import welrovik.util.PlatformUtils;
import welrovik.util.ProductKey;

import netscape.application.Color;
import netscape.application.FontMetrics;
import netscape.application.Label;

public class ProductRegistrationDialog extends Dialog {

    // DATA --------------------------------------------------------------------
    // text fields
    private DingTextField _field1;
    /**
     * Each field's filter gets a count and a character set, and the field is sized for that many
     * sample characters: 8 hex, 4 hex, 1 letter, 5 digits.
     */
    private DingTextField _field2;
    private DingTextField _field3;
    private DingTextField _field4;

    // CONSTANTS ---------------------------------------------------------------
    private static final String EXPLANATORY_TEXT =
        "<b>Ding!</b> is free for non-commercial use. " +
        "Paid registration is only required for support and commercial use. " +
        "Please enter your registration code below. " +
        "If you don't know your registration code contact Northfield Software " +
        "or your <b>Ding! Switchboard</b> administrator.";

    /**
     * Used both for the separator labels and to join the fields into the key string.
     */
    private static final String DASH = "-";

    // METHODS -----------------------------------------------------------------

    public ProductRegistrationDialog() {
        super();
        setTitle("Ding! Product Registration");
        // Components added between startComponents and endComponents are laid out in rows; the
        // buttons are added only after endComponents.
        startComponents();

        // html text
        DingHtmlView htmlView = new DingHtmlView(0, 0, 300, 100);
        htmlView.setString(EXPLANATORY_TEXT);
        htmlView.setEditable(false);
        // Called after setString so the minimum size reflects the text.
        htmlView.sizeToMinSize();
        htmlView.setBackgroundColor(Color.lightGray);
        addComponent(htmlView);
        newComponentRow();

        // text fields for product key
        _field1 = new DingTextField();
        _field1.setEditable(true);
        _field1.setFilter(new DingTextFilter(8, "0123456789abcdefABCDEF"));

        // Padding added to each field's text width. For example, _field1 is 10 +
        // stringWidth("FFFFFFFF") pixels wide.
        int fieldHorizInset = 10;
        // These metrics come from _field1's font and are reused to size all four fields.
        FontMetrics fm = _field1.font().fontMetrics();
        int fieldHeight = fm.charHeight();
        _field1.sizeTo(fieldHorizInset + fm.stringWidth("FFFFFFFF"), fieldHeight);
        addComponent(_field1);

        addComponent(new Label(DASH, null));

        _field2 = new DingTextField();
        _field2.setEditable(true);
        _field2.setFilter(new DingTextFilter(4, "0123456789abcdefABCDEF"));
        _field2.sizeTo(fieldHorizInset + fm.stringWidth("FFFF"), fieldHeight);
        addComponent(_field2);

        addComponent(new Label(DASH, null));

        _field3 = new DingTextField();
        _field3.setEditable(true);
        _field3.setFilter(new DingTextFilter(1, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
        _field3.sizeTo(fieldHorizInset + fm.stringWidth("Z"), fieldHeight);
        addComponent(_field3);

        addComponent(new Label(DASH, null));

        _field4 = new DingTextField();
        _field4.setEditable(true);
        _field4.setFilter(new DingTextFilter(5, "0123456789"));
        _field4.sizeTo(fieldHorizInset + fm.stringWidth("99999"), fieldHeight);
        addComponent(_field4);

        endComponents();

        // The button titles double as the commands that performCommand compares against, such as
        // "OK".
        setDefaultButton(addButton("OK"));
        addButton("Cancel");
        setResizable(false);
    }

    // TARGET ------------------------------------------------------------------
    public void performCommand (String command, Object clientData) {
        if (command.equals("OK")) {
            SiteUserInfo user = Main.getMain().getSiteUserInfo();
            ProductKey key;
            // Produces a string such as "1A2B3C4D-00FF-Q-12345".
            key = new ProductKey(_field1.stringValue() + DASH + _field2.stringValue() + DASH + _field3.stringValue() + DASH + _field4.stringValue());
            if (key.isValid()) {
                // The key is stored from key.getKey() and then persisted with writeData before the
                // dialog hides.
                user.setProductKey(key.getKey());
                user.writeData();
                hide();
            } else {
                Alert.error("The key you entered, " + key.getKey() + " does not appear to be valid.");
            }
        } else {
            // Cancel and any other command fall through to Dialog's handling.
            super.performCommand(command, clientData);
        }
    }

    // MISC --------------------------------------------------------------------
    public void postShow() {
        // Puts the cursor in the first field so typing can start right away.
        _field1.setFocusedView();

        if (!PlatformUtils.isUnix()) {
            // Off Unix, the dialog is raised both as a view and as an AWT window, and the pair of
            // calls is run twice.
            moveToFront();
            getAWTWindow().toFront();
            moveToFront();
            getAWTWindow().toFront();
        }
    }
}
