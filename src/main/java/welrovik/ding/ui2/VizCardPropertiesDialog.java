/*
 * Builds and runs a properties dialog for one VizCard, and writes the user's edits back to that
 * card. The constructor lays out rows in order: a status glyph with the local name and either send
 * buttons (another user's card) or a password button (a HostedVizCard, the user's own card). Then
 * come a "doing" text view, labelled attribute fields, an optional switchboard checkbox and an OK
 * button. Whether the card is the user's own decides which fields are editable, and finished edits
 * go to the card through _applyChange. The dialog watches the card from construction until OK or
 * Cancel, and each notice is routed through _updateDisplay to refresh the matching widget. Fonts,
 * text filters and the first-placement flag are static, so every instance shares them.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.ClickableTextField;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.DingTextFilter;
import welrovik.ding.ui2.widgets.DingTextView;
import welrovik.ding.ui2.widgets.Divider;
import welrovik.ding.ui2.widgets.UnicodeTextFilter;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.ScreenUtils;

import java.util.Vector;

import netscape.application.Application;
import netscape.application.BezelBorder;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.EmptyBorder;
import netscape.application.Font;
import netscape.application.Label;
import netscape.application.Point;
import netscape.application.Range;
import netscape.application.Rect;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.TextView;
import netscape.application.TextViewOwner;
import netscape.application.View;

/**
 * The dialog is its own text field owner, text view owner and card watcher, so widget callbacks
 * and card notifications all arrive in this one object.
 */
public class VizCardPropertiesDialog
    extends Dialog
    implements WatcherI, TextViewOwner, TextFieldOwner
{
    /**
     * The password command string is also the password button's title; commands are matched with
     * equals in performCommand.
     */
    private static final String CHANGE_PASSWORD_COMMAND = "Password...";
    private static final String OK_COMMAND = "OK";
    private static final String CANCEL_COMMAND = "Cancel";
    private static final String APPLY_COMMAND = "Apply";
    private static final String LIST_TOGGLE_COMMAND = "List";

    // Clients of the general VizCard properties window need static constants to
    // distinguish the various values Online State can adopt.
    public static final String UNKNOWN      = "";
    /**
     * Texts shown in the status and availability rows; NOT_APPLICABLE replaces availability
     * whenever the card's "on" flag is false.
     */
    public static final String ONLINE       = "Online";
    public static final String OFFLINE      = "Offline";
    public static final String AVAILABLE    = "Available";
    public static final String BUSY         = "Busy";
    public static final String NOT_APPLICABLE = "N/A";

    /**
     * The one card shown; it is watched from the constructor until OK or Cancel calls ignore.
     */
    private VizCard _card;
    /**
     * True only for a HostedVizCard; it selects the top-row layout and which fields may be edited.
     */
    private boolean _ownCard = false;

    private ContainerView _userGlyph;
    private TextField _localName;

    private DingButton _messageButton;
    private DingButton _chatButton;
    private DingButton _fileButton;
    private DingButton _historyButton;

    private TextField _nickname;
    private TextField _fullName;
    private TextField _email;
    private TextField _webPage;
    private TextField _url;

    private TextField _status;
    private TextField _availability;

    private DingButton _passwordButton;

    private DingTextView _doing;

    private static final int VIEW_WIDTH = 350;
    private static final int COMPONENT_HEIGHT = 20;
    private static final int LOCAL_NAME_WIDTH = 240;

    /**
     * Values start at x = 100, so VALUE_WIDTH is 350 - 100 = 250 and LABEL_WIDTH is 100 - 10 = 90,
     * leaving a 10-pixel gap between label and value.
     */
    private static final int VALUE_COLUMN = 100;
    private static final int VALUE_WIDTH  = VIEW_WIDTH - VALUE_COLUMN;
    private static final int LABEL_WIDTH = VALUE_COLUMN - 10;

    private static final String MESSAGE_COMMAND = "message";
    private static final String CHAT_COMMAND = "chat";
    private static final String FILE_COMMAND = "file";
    private static final String HISTORY_COMMAND = "history";

    /**
     * Set once by the first constructor call; the label font is the bold form of the default font
     * at the same size.
     */
    private static Font _labelFont = null;
    private static Font _valueFont = null;
    /**
     * Static, so only the first dialog shown in the process is centred; every later one cascades
     * (see preshow).
     */
    private static boolean _first = true;
    /**
     * Starts at 250 per dialog and grows in _createWidgets when the WhoDP URL is wider.
     */
    private int _valueWidth = VALUE_WIDTH;
    /**
     * Set by textDidChange and cleared by textEditingDidEnd, so the doing text is written back
     * only after a real edit.
     */
    private boolean _doingChanged = false;

    /**
     * One filter of each kind, shared by every dialog, created lazily in the constructor.
     */
    private static DingTextFilter _textFieldFilter = null;
    private static DingTextFilter _textViewFilter = null;

    /**
     * Stays null unless the own card carries a "switchlist" key; only that checkbox sends
     * LIST_TOGGLE_COMMAND.
     */
    private DingButton _listButton;

    //--------------------------------------------------------------------------
    public VizCardPropertiesDialog(VizCard card) {
        _card = card;
        if (_card instanceof HostedVizCard) {
            _ownCard = true;
        }
        // An empty local name (UNKNOWN) makes the title use the full name instead; getLocalName
        // must not return null here, since equals is called on it.
        if (_card.getLocalName().equals(UNKNOWN)) {
            setTitle("Info - " + _card.getFullName());
        }
        else {
            setTitle("Info - " + _card.getLocalName());
        }
        // Both fonts are set together, so testing _valueFont alone is enough.
        if (_valueFont == null) {
            _valueFont = Font.defaultFont();
            _labelFont = Font.fontNamed(_valueFont.family(), Font.BOLD,
                                        _valueFont.size());
        }
        if (_textFieldFilter == null) {
            _textFieldFilter = new UnicodeTextFilter();
        }
        if (_textViewFilter == null) {
            _textViewFilter = new UnicodeTextFilter();
        }
        setMinSize(400, 350 - 18);
        // Widgets must exist before watch, because notices lead to _updateDisplay, which writes
        // straight into them.
        _createWidgets();
        watch(_card);
    }
    //--------------------------------------------------------------------------
    private String _attributeForText(View view) {
        if (view == _fullName)   return "cn";
        if (view == _email)      return "mail";
        if (view == _nickname)   return "alias";
        if (view == _url)        return "whodpURL";
        if (view == _webPage)    return "http";
        if (view == _localName)  return "localalias";
        if (view == _doing)      return "doing";
        return null;
    }
    //--------------------------------------------------------------------------
    private void _createWidgets() {
        // Components are placed row by row between startComponents and endComponents, with
        // newComponentRow opening each new row as the layout comments describe.
        startComponents();

        _userGlyph = new ContainerView(0,0,COMPONENT_HEIGHT,COMPONENT_HEIGHT);
        _setUserGlyph();
        _userGlyph.setBorder(EmptyBorder.emptyBorder());
        addComponent(_userGlyph);

        // The local name field is made before the branch, because both top-row layouts place it.
        _localName = new DingTextField(0, 0, LOCAL_NAME_WIDTH,
                                       COMPONENT_HEIGHT);
        _localName.setOwner(this);
        _localName.setFilter(_textFieldFilter);
        _localName.setStringValue(_card.getLocalName());
        _localName.setHorizResizeInstruction(2);
        // On the own card the local name is read-only but selectable, and the grey background with
        // no border makes it look like plain text.
        if (_ownCard) {
            _localName.setEditable(false);
            _localName.setSelectable(true);
            _localName.setBackgroundColor(Color.lightGray);
            _localName.setSelectionColor(Color.white);
            _localName.setBorder(EmptyBorder.emptyBorder());
        }

        if (!_ownCard) {
            //--------------------------------------------------------
            // The top row holds the local name followed by the
            // message, chat, file and history buttons.
            //--------------------------------------------------------
            _messageButton =
                (DingButton)DingButton.createPushButton(0,0,COMPONENT_HEIGHT,
                                                        COMPONENT_HEIGHT);
            _messageButton.setImage(Bitmap.bitmapNamed(DingPrefs.imImage()));
            _messageButton.setCommand(MESSAGE_COMMAND);
            _messageButton.setTarget(this);
            _messageButton.setTip("Send an Instant Message to this user");
            // Message, chat and file are enabled only while the card's "on" flag is set, and
            // _updateDisplay re-enables them when "on" changes; history is always enabled.
            _messageButton.setEnabled(_card.boolFor("on"));
            _messageButton.setHorizResizeInstruction(1);

            _chatButton =
                (DingButton)DingButton.createPushButton(0,0,COMPONENT_HEIGHT,
                                                        COMPONENT_HEIGHT);
            _chatButton.setImage(Bitmap.bitmapNamed(DingPrefs.chatImage()));
            _chatButton.setCommand(CHAT_COMMAND);
            _chatButton.setTarget(this);
            _chatButton.setTip("Send a chat request to this user");
            _chatButton.setEnabled(_card.boolFor("on"));
            _chatButton.setHorizResizeInstruction(1);

            _fileButton =
                (DingButton)DingButton.createPushButton(0,0,COMPONENT_HEIGHT,
                                                        COMPONENT_HEIGHT);
            _fileButton.setImage(Bitmap.bitmapNamed(DingPrefs.fileImage()));
            _fileButton.setCommand(FILE_COMMAND);
            _fileButton.setTarget(this);
            _fileButton.setTip("Send a file to this user");
            _fileButton.setEnabled(_card.boolFor("on"));
            _fileButton.setHorizResizeInstruction(1);

            _historyButton =
                (DingButton)DingButton.createPushButton(0,0,COMPONENT_HEIGHT,
                                                        COMPONENT_HEIGHT);
            _historyButton.setImage(Bitmap.bitmapNamed("history.gif"));
            _historyButton.setCommand(HISTORY_COMMAND);
            _historyButton.setTarget(this);
            _historyButton.setTip("View/clear this user's history");
            _historyButton.setHorizResizeInstruction(1);

            // Width left for the local name after the glyph and four buttons: with all at their
            // created width of 20, 350 - 100 = 250, then 250 - 15 = 235; Math.max keeps it from
            // going negative.
            int localWidth = VIEW_WIDTH - _userGlyph.width() -
                _messageButton.width() - _chatButton.width() -
                _fileButton.width() - _historyButton.width();
            localWidth = Math.max(0, localWidth - 15);

            // This width replaces the LOCAL_NAME_WIDTH of 240 given at creation.
            _localName.sizeTo(localWidth, _localName.bounds.height);
            addComponent(_localName);
            addComponent(_messageButton);
            addComponent(_chatButton);
            addComponent(_fileButton);
            addComponent(_historyButton);
        }
        //--------------------------------------------------------
        // My local view looks like this:
        //
        // [User Glyph, Local Name..., <Password...>]
        //
        //--------------------------------------------------------
        else {
            _passwordButton =
                (DingButton)DingButton.createPushButton(0,0,COMPONENT_HEIGHT,
                                                        COMPONENT_HEIGHT);
            _passwordButton.setTitle(CHANGE_PASSWORD_COMMAND);
            _passwordButton.setCommand(CHANGE_PASSWORD_COMMAND);
            _passwordButton.setTarget(this);
            _passwordButton.setTip("Change password");
            // Sizes the button to fit its title before its width is used in the padding below.
            _passwordButton.sizeToMinSize();
            _passwordButton.setHorizResizeInstruction(1);

            // Pad between the local name and the password button with the
            // room the glyph and the button leave over.
            _localName.sizeToMinSize();
            // For example, with a 150-wide name and a 70-wide button, l = 350 - 150 - 70 - 20 - 6
            // = 104; when l is zero or less no pad is added and the button follows the name
            // directly.
            int l = VIEW_WIDTH - _localName.width() -
                _passwordButton.width() - _userGlyph.width() - 6;

            addComponent(_localName);
            if (l > 0) {
                addPad(l);
            }
            addComponent(_passwordButton);
        }

        //---------------------------------------------------------------------
        // Next comes the 'doing' field row. It looks like this:
        //
        // [doing icon][<-----------------doing field ------------->]
        //---------------------------------------------------------------------
        newComponentRow();
        // A fixed 20x20 icon that sits left of the doing field.
        ContainerView arrow = new ContainerView(0,0,20,20);
        arrow.setImage(Bitmap.bitmapNamed("style/doingArrow.gif"));
        arrow.setBorder(EmptyBorder.emptyBorder());
        addComponent(arrow);

        final int border = 2; // eschew Bordered Views
        // Used to make the scroll area three text lines tall: 3 * (2 + charHeight).
        int fieldHeight = Font.defaultFont().fontMetrics().charHeight();
        _doing = new DingTextView(0,0,0,0);
        _doing.setOwner(this);
        // With Return suppressed, the view's target (this dialog) receives "returnKey" and
        // "nextView" commands, handled in performCommand.
        _doing.setSuppressReturnKey(true);
        _doing.setTarget(this);
        // A null doing value leaves the view empty.
        String value = _card.stringFor("doing");
        if (value != null) {
            _doing.setString(value);
        }
        // Only the own card's doing text is editable and filtered; a peer's is read-only on grey.
        if (_ownCard) {
            _doing.setFilter(_textViewFilter);
            _doing.setEditable(true);
            _doing.setBackgroundColor(Color.white);
        }
        else {
            _doing.setEditable(false);
            _doing.setSelectable(true);
            _doing.setBackgroundColor(Color.lightGray);
            _doing.setSelectionColor(Color.white);
        }

        // If the peer is in error state, display the error
        if (_card.isErroneous()) {
            _displayCardError();
        }
        else {
            _displayCardNormal();
        }
        // The width 350 - (5 + 20) = 325 fills the row beside the arrow icon.
        DingScrollGroup doingScroll =
            new DingScrollGroup(0,0,VIEW_WIDTH-(5+arrow.width()),
                                3*(border + fieldHeight));
        // no horizontal scroll bar, vertical one only as needed
        doingScroll.setHorizScrollBarDisplay(0);
        doingScroll.setVertScrollBarDisplay(2);
        doingScroll.setBorder(BezelBorder.loweredBezel());
        doingScroll.scrollView().setBackgroundColor(_ownCard ? Color.white :
                                                    Color.lightGray);
        doingScroll.scrollView().setBuffered(true);
        doingScroll.scrollView().setContentView(_doing);
        doingScroll.setHorizResizeInstruction(2);
        doingScroll.setVertResizeInstruction(16);

        addComponent(doingScroll);
        newComponentRow();

        //---------------------------------------------------------------------
        // Add a horizontal divider.
        //---------------------------------------------------------------------
        View topDivider = Divider.raisedDivider(0, 0, VIEW_WIDTH);
        topDivider.setHorizResizeInstruction(2);
        topDivider.setVertResizeInstruction(8);
        addComponent(topDivider);

        //---------------------------------------------------------------------
        // OK, now let's add the containing view for all the labels and peer
        // attributes. We'll want to keep the widths of these columns
        // constant:
        //
        // [<-- label width --- 2 --- <-- value field ->]
        //
        //---------------------------------------------------------------------

        // Widen the value field if the url is longer than width
        int labelLen = 8 + _valueFont.fontMetrics().
            stringWidth(_card.getWhodpURL().toString());
        // For example, a URL that measures 300 pixels gives 308 > 250, so later value fields start
        // 308 wide; read-only fields shrink to their text anyway, so this width only holds for
        // editable ones.
        if (labelLen > _valueWidth) {
            _valueWidth = labelLen;
        }

        // Each call adds one labelled row; full name, email, nickname and web are editable only on
        // the own card.
        _fullName = _addLabelAndValue("Full Name:",_card.stringFor("cn"),
                                      _ownCard);
        // The email row is clickable, with "mailto:" plus the shown address as its click value;
        // _updateDisplay resets that value when "mail" changes.
        _email = _addLabelAndClickableValue("Email:",
                                            _card.stringFor("mail"),
                                            _ownCard);
        ((ClickableTextField)_email).setClickValue("mailto:" + _email.stringValue());
        _nickname = _addLabelAndValue("Nickname:",
                                      _card.stringFor("alias"),
                                      _ownCard);
        _webPage = _addLabelAndClickableValue("Web:",
                                              _card.stringFor("http"),
                                              _ownCard);
        // The WhoDP URL is never editable, even on the own card.
        _url = _addLabelAndValue("WhoDP:",
                                 _card.getWhodpURL().toString(),
                                 false);

        // Status and availability use the same rules as the "on" branch of _updateDisplay: offline
        // gives Offline and N/A, online gives Available or Busy.
        _status = _addLabelAndValue("Online status:",
                                   (_card.boolFor("on") ? ONLINE : OFFLINE),
                                   false);
        _availability = _addLabelAndValue("Availability:",
                                          (_card.boolFor("on") ?
                                           (_card.isAvailable() ? AVAILABLE :
                                            BUSY) : NOT_APPLICABLE),
                                           false);
        newComponentRow();

        // The switchboard checkbox appears only for the own card and only when the card has a
        // "switchlist" key; it starts from the card's current value.
        if (_ownCard && _card.hasKey("switchlist")) {
            _listButton = (DingButton)DingButton.
                createCheckButton(0,0,172,16);
            _listButton.setTitle("List at Switchboard?");
            _listButton.setState(_card.boolFor("switchlist"));
            _listButton.setTarget(this);
            _listButton.setCommand(LIST_TOGGLE_COMMAND);
            _listButton.setVertResizeInstruction(8);

            // The 100-pixel pad lines the checkbox up with VALUE_COLUMN.
            addPad(100);
            addComponent(_listButton);
            newComponentRow();
        }

        //---------------------------------------------------------------------
        // Finally, the bottom divider.
        //---------------------------------------------------------------------
        View bottomDivider = Divider.raisedDivider(0, 0, VIEW_WIDTH);
        bottomDivider.setHorizResizeInstruction(2);
        bottomDivider.setVertResizeInstruction(8);
        addComponent(bottomDivider);

        //---------------------------------------------------------------------
        // Finish up with button pads, etc.
        //---------------------------------------------------------------------
        addYPad(5);
        endComponents();
        // OK is the only bottom button added here and becomes the default button.
        setDefaultButton(addButton(OK_COMMAND));
    }
    //--------------------------------------------------------------------------
    private TextField _addLabelAndValue(String label, String value,
                                        boolean editable)
    {
        return _addLabelAndValue(label,value,editable,false);
    }
    //--------------------------------------------------------------------------
    private TextField _addLabelAndClickableValue(String label, String value,
                                                 boolean editable)
    {
        return _addLabelAndValue(label,value,editable,true);
    }
    //--------------------------------------------------------------------------
    private TextField _addLabelAndValue(String label, String value,
                                        boolean editable,boolean clickField)
    {
        // Each labelled value takes a whole new row.
        newComponentRow();
        View innerView = new View();

        // Create the static label (right justified)
        Label aLabel = new Label(" " + label, _labelFont);
        aLabel.setJustification(2);
        // The label is at least COMPONENT_HEIGHT tall, even if its text is shorter.
        aLabel.sizeTo(LABEL_WIDTH,Math.max(COMPONENT_HEIGHT,aLabel.height()));

        // Create and initialize the dynamic value string
        if (value == null) {
            // A missing attribute is shown as an empty string.
            value = UNKNOWN;
        }
        TextField aValue = null;
        if (clickField) {
            // A clickable field only follows its link when read-only; an editable one is left for
            // typing.
            aValue = new ClickableTextField(0, 0, _valueWidth, COMPONENT_HEIGHT);
            ((ClickableTextField)aValue).setClickable(editable ? false : true);
        }
        else {
            aValue = new DingTextField(0, 0, _valueWidth, COMPONENT_HEIGHT);
        }
        aValue.setOwner(this);
        aValue.setFont(_valueFont);
        aValue.setStringValue(value);

        // Editable fields keep _valueWidth and stretch with the dialog; read-only ones shrink to
        // their text and stay fixed.
        if (editable) {
            aValue.setEditable(true);
            aValue.setFilter(_textFieldFilter);
            aValue.setHorizResizeInstruction(2);
        }
        else {
            aValue.setEditable(false);
            aValue.setSelectable(true);
            aValue.setBorder(EmptyBorder.emptyBorder());
            aValue.setBackgroundColor(Color.lightGray);
            aValue.setSelectionColor(Color.white);
            aValue.sizeToMinSize();
            aValue.setHorizResizeInstruction(0);
        }

        //----------------------------------------------------------
        // OK, add the label and value to the local view & add view
        //----------------------------------------------------------
        int h = Math.max(aValue.height(), aLabel.height());
        // The value sits at x = 100 on the label's line, and both are then stretched to the taller
        // height h.
        aValue.moveTo(VALUE_COLUMN,aLabel.y());
        innerView.setVertResizeInstruction(8);
        innerView.setHorizResizeInstruction(2);
        aLabel.sizeTo(aLabel.width(), h);
        aValue.sizeTo(aValue.width(), h);
        innerView.sizeTo(VALUE_COLUMN + aValue.width() + 2, h);

        innerView.addSubview(aLabel);
        innerView.addSubview(aValue);
        // The row view ends up 350 wide and as tall as the value, whatever the value's width.
        innerView.sizeTo(VIEW_WIDTH, aValue.height());

        addComponent(innerView);
        return aValue;
    }
    //--------------------------------------------------------------------------
    private void _applyChange(String attribute, String newValue) {
        // Skips null and unchanged text, so the card is written only on a real change; an
        // attribute the card lacks (stringFor gives null) is written even when the new text is
        // empty.
        if ((newValue == null) ||
            (newValue.equals(_card.stringFor(attribute)))) {
            return;
        }
        _card.setStringFor(attribute,newValue);
    }
    //--------------------------------------------------------------------------
    private void _apply() {
        _localName.completeEditing();
        _fullName.completeEditing();
        _email.completeEditing();
        _nickname.completeEditing();
        _url.completeEditing();
        _webPage.completeEditing();
        if (_ownCard) {
            _applyChange("doing",_doing.string().replace('\n',' '));
            _applyChange("cn",_fullName.stringValue());
            _applyChange("mail",_email.stringValue());
            _applyChange("alias",_nickname.stringValue());
            _applyChange("whodpURL",_url.stringValue());
            _applyChange("http",_webPage.stringValue());
        }
        else if (!_localName.stringValue().equals(_card.getLocalName())) {
            _applyChange("localalias",_localName.stringValue());
        }
    }
    //--------------------------------------------------------------------------
    private void _setUserGlyph() {
        // The first matching case wins: error (denied, then retries exceeded, then connection
        // error), then online (available or busy), connected but offline, connecting, and finally
        // unknown.
        Bitmap glyph = null;

        if (_card.isErroneous()) {
            if (_card.isDenied()) {
                glyph = Bitmap.bitmapNamed(DingPrefs.userDeniedImage());
            }
            else if (_card.retriesExceeded()) {
                glyph = Bitmap.bitmapNamed(DingPrefs.userErrorImage());
            }
            else {
                glyph = Bitmap.bitmapNamed(DingPrefs.userConnectErrorImage());
            }
        }
        else if (_card.boolFor("on")) {
            if (_card.isAvailable()) {
                glyph = Bitmap.bitmapNamed(DingPrefs.userImage());
            }
            else {
                glyph = Bitmap.bitmapNamed(DingPrefs.userBusyImage());
            }
        }
        // connected, but the peer is not online
        else if (_card.isConnected() && !_card.isOnline() ) {
            glyph = Bitmap.bitmapNamed(DingPrefs.userOffImage());
        }
        // reaching this case means our query to user is still pending
        else if (_card.isConnecting()) {
            glyph = Bitmap.bitmapNamed(DingPrefs.userConnectingImage());
        }
        // nothing is known about the peer's state
        else {
            glyph = Bitmap.bitmapNamed(DingPrefs.userUnknownImage());
        }
        _userGlyph.setImage(glyph);
    }
    //--------------------------------------------------------------------------
    private void _updateDisplay(String attribute) {
        // The glyph is recomputed on every notice, whatever attribute changed.
        _setUserGlyph();
        // A "status" change switches the doing view between the error message and the doing text.
        if (attribute == "status") {
            if (_card.isErroneous()) {
              _displayCardError();
            }
            else {
              _displayCardNormal();
            }
        }
        else if (attribute.equals("on")) {
            _status.setStringValue((_card.boolFor(attribute) ? ONLINE :
                                    OFFLINE));
            _availability.setStringValue(_card.boolFor(attribute) ?
                                         (_card.isAvailable() ? AVAILABLE :
                                          BUSY) : NOT_APPLICABLE);
            if (!_ownCard) {
                _messageButton.setEnabled(_card.boolFor(attribute));
                _chatButton.setEnabled(_card.boolFor(attribute));
                _fileButton.setEnabled(_card.boolFor(attribute));
            }
        }
        else if (attribute.equals("asince")) {
              // An "asince" change refreshes only the availability row, from isAvailable.
              _availability.setStringValue(_card.isAvailable() ?
                                            AVAILABLE : BUSY);
        }
        else {
            // Any other attribute is copied into its field; a null value leaves the field as it
            // is, and attributes with no field are ignored.
            String value = _card.stringFor(attribute);
            if(value == null) {
                return;
            }
            if (attribute.equals("localalias")) {
                _localName.setStringValue(value);
            }
            else if (attribute.equals("doing")) {
                _doing.setString(value);
            }
            else if (attribute.equals("cn")) {
                _fullName.setStringValue(value);
            }
            else if (attribute.equals("mail")) {
                _email.setStringValue(value);
                ((ClickableTextField)_email).setClickValue("mailto:" + _email.stringValue());
            }
            else if (attribute.equals("alias")) {
                _nickname.setStringValue(value);
            }
            else if (attribute.equals("whodpURL")) {
                _url.setStringValue(value);
            }
            else if (attribute.equals("http")) {
                _webPage.setStringValue(value);
            }
        }
    }
    //--------------------------------------------------------------------------
    private void _displayCardError() {
        // With no error message the doing view keeps its current text and colour.
        String error = _card.errorMessage();
        if (error == null) {
            return;
        }
        _doing.setTextColor(Color.red);
        _doing.setString("ERROR: " + error);
    }
    //--------------------------------------------------------------------------
    private void _displayCardNormal() {
        // Black text undoes any red left by _displayCardError; a null doing value clears the view.
        _doing.setTextColor(Color.black);
        String status = _card.stringFor("doing");
        if (status != null) {
            _doing.setString(status);
        }
        else {
            _doing.setString("");
        }
    }
    //--------------------------------------------------------------------------
    private void _composeDing(String type) {
        // Offline peers get an error alert; busy ones need confirmation. For example, "IM" to an
        // online, available peer opens a compose window at once, placed at the next cascade
        // position after this dialog.
        if (_card.boolFor("on")) {
            // compose a new window here
            boolean reallySend = _card.isAvailable() ||
                Alert.confirm("Selected peer is currently busy.\n" +
                              "Send the Ding! anyway?");
            // isAvailable short-circuits, so the confirm prompt appears only when the peer is
            // busy.
            if (reallySend) {
                Vector cards = new Vector();
                cards.addElement(_card);
                Point p = ScreenUtils.getNextPosition(bounds());
                ((Main)Application.application()).composeDing(type,cards,p.x, p.y);
            }
        }
        else { // popup an error
            Alert.error("Selected peer is currently offline.");
        }
    }
    //--------------------------------------------------------------------------
    public void performCommand(String command, Object sender) {
        if (command.equals(OK_COMMAND)) {
            // Clearing focus first ends any edit in progress, so a finished edit can reach the
            // card through textEditingDidEnd before the dialog hides.
            rootView().setFocusedView(null);
            hide();
            // After ignore, the dialog gets no further card notices.
            ignore(_card);
        }
        else if (command.equals(CANCEL_COMMAND)) {
            hide();
            ignore(_card);
        }
        else if (command.equals(MESSAGE_COMMAND)) {
            // The three send buttons map to compose types "IM", "CHAT" and "FILEXFER".
            _composeDing("IM");
        }
        else if (command.equals(CHAT_COMMAND)) {
            _composeDing("CHAT");
        }
        else if (command.equals(FILE_COMMAND)) {
            _composeDing("FILEXFER");
        }
        else if (command.equals(HISTORY_COMMAND)) {
            (new HistoryWindow((PeerVizCard)_card)).show();
        }
        else if (command.equals("returnKey")) {
            // Return key hit in one of the text views.
            if (sender instanceof TextView) {
                // Return in the doing view moves focus to the full name field; in any other text
                // view it selects all of that view's text.
                TextView tv = (TextView)sender;
                if (tv == _doing) {
                    // Move on to the full name field.
                    _fullName.setFocusedView();
                    _fullName.selectText();
                }
                else {
                    tv.selectRange(new Range(0, tv.length()));
                }
            }
        }
        else if (command.equals("nextView")) {
            // Only the doing view is expected to send nextView; focus moves on only for the own
            // card, where full name is editable.
            Debug.assert_(sender instanceof DingTextView &&
                          (DingTextView)sender == _doing,
                          "The sender of this command does not appear to be the doing field!");
            if (_ownCard) {
                // Move on to the full name field.
                _fullName.setFocusedView();
                _fullName.selectText();
            }
        }
        else if (command.equals(CHANGE_PASSWORD_COMMAND)) {
            (new ChangePasswordDialog(_card.getWhodpURL())).show();
        }
        else if (command.equals(LIST_TOGGLE_COMMAND)) {
            // The card is written only when the checkbox differs from the stored "switchlist"
            // value.
            if (_listButton.state() != _card.boolFor("switchlist")) {
                _card.setBoolFor("switchlist",_listButton.state());
            }
        }
        else {
             // Commands not handled here go to the Dialog superclass.
             super.performCommand(command,sender);
        }
    }
    //--------------------------------------------------------------------------
    public void preshow() {
        // The first dialog is centred, and its spot becomes ScreenUtils' starting position; later
        // dialogs that are not yet visible take the next cascade position, and a visible one stays
        // where it is.
        if (_first) {
            Rect rect = ScreenUtils.centerOnscreen(bounds());
            Point location = new Point(rect.x,rect.y);
            ScreenUtils.setInitialPosition(location);
            moveTo(rect.x,rect.y);
            _first = false;
        } else if (!isVisible()) {
            Point location = ScreenUtils.getNextPosition(bounds());
            moveTo(location.x,location.y);
        }
        super.preshow();
    }
    //--------------------------------------------------------------------------
    public void textEditingDidBegin(TextField tf) { }
    //--------------------------------------------------------------------------
    public void textWasModified(TextField tf) { }
    //--------------------------------------------------------------------------
    public boolean textEditingWillEnd(TextField tf, int reason, boolean acceptFlag)
    {
        // Every text field edit is allowed to end.
        return true;
    }
    //--------------------------------------------------------------------------
    public void textEditingDidEnd(TextField tf, int reason, boolean acceptFlag) {
        // Rejected edits change nothing on the card.
        if (acceptFlag == false) {
            return;
        }
        // The own card's full name, email, nickname and web are written as soon as each field's
        // edit ends; on a peer's card only the local name is written.
        if (_ownCard) {
            if (tf == _fullName) {
                _applyChange("cn",_fullName.stringValue());
            }
            else if (tf == _email) {
                _applyChange("mail",_email.stringValue());
            }
            else if (tf == _nickname) {
                _applyChange("alias",_nickname.stringValue());
            }
            else if (tf == _webPage) {
                _applyChange("http",_webPage.stringValue());
            }
        }
        else if (tf == _localName) {
            _applyChange("localalias",_localName.stringValue());
        }
    }
    //--------------------------------------------------------------------------
    public void attributesDidChange(TextView theView, Range modifiedRange) { }
    //--------------------------------------------------------------------------
    public void attributesWillChange(TextView theView, Range modifiedRange) { }
    //--------------------------------------------------------------------------
    public void linkWasSelected(TextView theView, Range linkRange, String url) { }
    //--------------------------------------------------------------------------
    public void selectionDidChange(TextView theView) { }
    //--------------------------------------------------------------------------
    public void textEditingDidBegin(TextView theView) { }
    //--------------------------------------------------------------------------
    public void textWillChange(TextView theView, Range modifiedRange) { }
    //--------------------------------------------------------------------------
    public void textDidChange(TextView theView, Range modifiedRange) {
        // Only edits to the own card's doing view are flagged; other text views are ignored.
        if (!_ownCard || theView != _doing) {
            return;
        }
        _doingChanged = true;
    }
    //--------------------------------------------------------------------------
    public void textEditingDidEnd(TextView theView) {
         // The flag is cleared before writing, and newlines become spaces: "at\nlunch" is stored
         // as "at lunch".
         if (_doingChanged) {
             _doingChanged = false;
             _applyChange("doing",_doing.string().replace('\n',' '));
         }
    }
    //--------------------------------------------------------------------------
    //  WatcherI interface
    //--------------------------------------------------------------------------
    public void notice(WatchableI source) { }
    /**
     * Notices with only an aspect pass to the one-argument notice, which does nothing.
     */
    public void notice(WatchableI source, String aspect) {
        notice(source);
    }
    public void notice(WatchableI source, String aspect, Object parm) {
        // For "prezInfoChange" the parm is the changed attribute name, which picks the field
        // _updateDisplay refreshes.
        if (aspect.equals("prezInfoChange")) {
            _updateDisplay((String)parm);
        }
        // "status" returns right after refreshing; other aspects fall through to the no-op
        // two-argument notice.
        if (aspect.equals("status")) {
            _updateDisplay("status");
            return;
        }

        notice(source, aspect);
    }
    //--------------------------------------------------------------------------
    public void wiseNotice(WatchableI source, String aspect, Object info) {
        // The extra info is dropped, so wise notices act like plain aspect notices.
        notice(source, aspect);
    }
    //--------------------------------------------------------------------------
    public void watch (WatchableI object) {
        // Only VizCard objects are registered with; any other watchable is ignored, and ignore
        // below follows the same rule.
        if (object instanceof VizCard) {
            ((VizCard)object).addWatcher(this);
        }
    }
    //--------------------------------------------------------------------------
    public void ignore (WatchableI object) {
        if (object instanceof VizCard) {
            ((VizCard)object).removeWatcher(this);
        }
    }
}
