package welrovik.ding.chat;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.AddPeerDialog;
import welrovik.ding.ui2.widgets.ChatInputView;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.SplitView;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import java.util.Enumeration;

import netscape.application.Color;
import netscape.application.Font;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.Range;
import netscape.application.Target;
import netscape.application.TextView;
import netscape.application.View;

// Implentation of a relatively simple-minded, traditional chat-style
// chatter interface.
//
public class ChatStyleChatter
  extends BaseChatter
  implements Target {

  public ChatStyleChatter() {
    super();
  }

  public String getStyle() {
    return "Chat";
  }

  public void setEngine(ChatEngine ce) {
    super.setEngine(ce);
    updateFromOptions();
  }

  /**
   * Update this chatter's look according to the options.
   */
  public void updateFromOptions() {
    // Called from both setEngine and _setupMainView, and needs both the engine and the views.
    // Whichever of the two runs second applies the options.
    if ((getEngine() == null) || (_mainView == null)) {
      return;
    }

    ((TextView) getInput()).setFont(getOptions().getInputFont());
    ((TextView) getInput()).setTextColor(getOptions().getInputColor());
    ((TextView) _outputArea).setFont(getOptions().getMessageTextFont());
    ((TextView) _outputArea).setTextColor(getOptions().getMessageTextColor());

    _whoList.prototypeItem().setFont(getOptions().getWhoListFont());
    _whoList.prototypeItem().setTextColor(getOptions().getWhoListColor());

    // Besides the prototype, every item already in the list is restyled.
    int count = _whoList.count();
    for (int i = count - 1; i >= 0; i--) {
      ListItem item = _whoList.itemAt(i);
      item.setFont(getOptions().getWhoListFont());
      item.setTextColor(getOptions().getWhoListColor());
    }
  }

  //
  // ChatInput Target methods
  //

  /**
   * A line of text has been entered into the chatter's line-based
   * input field. We override it because we don't want the
   * text to appear in the line-entry field anymore.
   *
   * @param i  The input field that provoked the call.
   * @param s  The string value from the field.
   */
  public void inputLineCompleted(ChatInputView i, String s) {
    // The base class handles the line before the field is cleared.
    super.inputLineCompleted(i, s);
    ((TextView) i).setString("");
  }

  //
  // Public methods
  //

  /**
   * Emit a chat line to the chatter, which will display it.
   * @param cl  The chat line to print.
   */
  public void print(ChatLine cl) {
    getOptions();

    // Message lines show the nickname in brackets, so nick "bob" with text "hi" prints "[bob] hi".
    // Emotes print the bare nickname directly followed by the text. Each part gets its own font
    // and color.
    if (cl.isMessageLine()) {
      _print(getOptions().getMessageOriginFont(),
            getOptions().getMessageOriginColor(), _format(cl.getNickname()));
      _print(getOptions().getMessageTextFont(),
            getOptions().getMessageTextColor(), cl.getLineText() + "\n");
    } else {
      _print(getOptions().getEmoteOriginFont(),
             getOptions().getEmoteOriginColor(), cl.getNickname());
      _print(getOptions().getEmoteTextFont(),
             getOptions().getEmoteTextColor(), cl.getLineText() + "\n");
    }
  }

  public void print(String s) {
    // Status text is bracketed on its own line, so "joined" prints "[joined]".
    _print(getOptions().getStatusFont(),
           getOptions().getStatusColor(), "[" + s + "]\n");
  }

  public void print(ChatEvent ce) {
    switch (ce.getEventType()) {
    case 0:
      // Events of type 0 are not displayed.
      break;
    // Type 1 carries chat lines, which are printed in order. Any other non-zero type is shown as a
    // status line through its toString.
    case 1:
      ChatLine cl;
      for (Enumeration l = ce.getLines().elements(); l.hasMoreElements(); ) {
        cl = (ChatLine) l.nextElement();
        print(cl);
      }
      break;
    default:
      print(ce.toString());
      break;
    }
  }

  public void addPeer(VizCard vc) {
    // An existing item for the peer is reused, so a repeated add inserts nothing. The pane is
    // marked dirty only while the list is shown.
    _itemForPeer(vc, true);
    _whoList.sizeToMinSize();
    if (_whoListShown)
      _listGroup.setDirty(true);
  }

  public void deletePeer(VizCard vc) {
    // A peer with no item is ignored.
    ListItem item = _itemForPeer(vc, false);
    if (item != null) {
      _whoList.removeItem(item);
      _whoList.sizeToMinSize();
      if (_whoListShown)
        _listGroup.setDirty(true);
    }
  }

  public void peerInfoChanged(VizCard vc) {
    ListItem item = _itemForPeer(vc, false);

    if (item != null) {
      // The item is retitled in place and keeps its position, even if the new name sorts
      // elsewhere.
      item.setTitle(vc.getLocalName());
    } else {
      // An unknown peer is added the same way as in addPeer.
      _itemForPeer(vc, true);
      _whoList.sizeToMinSize();
    }

    if (_whoListShown)
      _listGroup.setDirty(true);
  }

  public boolean showsPeerList() {
    return true;
  }

  public void showPeerList() {
    // The flag keeps _listGroup from being added twice. This method and hidePeerList both need
    // getMainView to have run first.
    if (_whoListShown == false) {
      _topHorizSplit.addControlledSubview(_listGroup);
      _whoListShown = true;
      _mainView.setDirty(true);
    }
  }

  public void hidePeerList() {
    if (_whoListShown) {
      _listGroup.removeFromSuperview();
      _whoListShown = false;
      _mainView.setDirty(true);
    }
  }

  /**
   * Return the main view to be shown, creating it on first use.
   */

  public View getMainView() {
    // Built on the first call; later calls return the same view.
    if (_mainView == null) {
      _setupMainView();
    }

    return _mainView;
  }

  /**
   * Clear all output.
   */
  public void clear() {
    // Does nothing before the view has been built.
    if (_outputArea != null)
      _outputArea.setString("");
  }

  //
  // Utility methods
  //

  /**
   * Brackets a nickname for display.
   */
  private String _format(String nick) {
    return "[" + nick + "] ";
  }

  /**
   * Displays a styled string.
   */
  private synchronized void _print(Font style,
                                  Color fontColor, String s) {
    // Synchronized so that one call's append and its attribute ranges are not interleaved with
    // another call's. The range r covers the text as converted to HTML, and the font and color
    // apply to exactly that range. _outputArea is null until getMainView has run.
    Range r = _outputArea.appendString(DingHtmlView.textToHtml(s));
    ((TextView) _outputArea).addAttributeForRange("FontKey", style, r);
    ((TextView) _outputArea).addAttributeForRange("TextColorKey", fontColor, r);
    _outputGroup.scrollToBottom();
    _outputArea.setDirty(true);
  }

  /**
   * Returns the who-list item whose data equals vc, or null when there is none and create is
   * false. With create true, a missing peer gets a new item titled with its local name.
   */
  private ListItem _itemForPeer(VizCard vc, boolean create) {
    ListItem preexisting = null;
    int ndx = 0;

    String localName = vc.getLocalName();

    // Search the existing items; a new item goes after the last one
    // whose name sorts before it.
    for (int i = _whoList.count() - 1; i >= 0; i--) {
      ListItem item2 = _whoList.itemAt(i);

      // Items match by VizCard, not by name, so the scan always runs to the front. ndx keeps the
      // first hit from the end, which is the highest index whose name sorts lower.
      if (item2.data().equals(vc)) {
        preexisting = item2;
        break;
      } else if (ndx == 0 && ((VizCard) item2.data()).getLocalName().compareTo(localName) < 0)
        ndx = i + 1;
    }

    if ((preexisting == null) && create) {
      // With amy, cal and eve listed and dan added, cal at index 1 sets ndx to 2, giving amy, cal,
      // dan, eve. When no name sorts lower, ndx stays 0 and the item goes first. A new name equal
      // to existing ones goes before them. String.compareTo is case-sensitive, so "Zed" sorts
      // before "amy".
      preexisting = _whoList.insertItemAt(ndx);
      preexisting.setTitle(localName);
      preexisting.setData(vc);
    }

    return preexisting;
  }

  /**
   * Set up the views for the output area and overall mode
   * display panel.
   */
  private void _setupMainView() {
    int x = 0;
    int y = 0;
    int w = BaseChatter.BASE_MAIN_SIZE.width;
    // The top split is BASE_MAIN_SIZE.height minus 36 tall. The output pane then gets w minus
    // LIST_WIDTH (70) of its width.
    int h = BaseChatter.BASE_MAIN_SIZE.height - INPUT_HEIGHT;

    _mainView = new SplitView(x, y, w, h, 1);
    _mainView.setBorder(null);

    _topHorizSplit = new SplitView(0, 0, w, h, 0);
    _topHorizSplit.setHorizResizeInstruction(2);
    _topHorizSplit.setVertResizeInstruction(16);
    _topHorizSplit.setBorder(null);

    _inputGroup = new DingScrollGroup(0, 0, w, INPUT_HEIGHT + 5);
    _inputGroup.setHorizResizeInstruction(2);
    _inputGroup.setVertResizeInstruction(8);
    _inputGroup.setHorizScrollBarDisplay(0);
    _inputGroup.setVertScrollBarDisplay(1);
    _outputGroup = new DingScrollGroup(0, 0, w - LIST_WIDTH, h - INPUT_HEIGHT);
    _outputGroup.setHorizResizeInstruction(2);
    _outputGroup.setVertResizeInstruction(16);
    _outputGroup.setHorizScrollBarDisplay(0);
    _outputGroup.setVertScrollBarDisplay(1);
    _listGroup = new DingScrollGroup(0, 0, LIST_WIDTH + 5, h - INPUT_HEIGHT);
    _listGroup.setHorizResizeInstruction(1);
    _listGroup.setVertResizeInstruction(16);
    _listGroup.setHorizScrollBarDisplay(0);
    _listGroup.setVertScrollBarDisplay(2);
    // The list pane is built but not attached; showPeerList adds it to _topHorizSplit.
    _whoListShown = false;

    _topHorizSplit.addControlledSubview(_outputGroup);
    _mainView.addControlledSubview(_topHorizSplit);
    _mainView.addControlledSubview(_inputGroup);

    //
    // Set up the who list.
    //

    _whoList = new ListView(0, 0, LIST_WIDTH, INPUT_HEIGHT);
    _whoList.setHorizResizeInstruction(2);
    _whoList.setVertResizeInstruction(4);
    _whoList.setBackgroundColor(PANE_COLOR);

    //
    // Set up the input area.
    //

    final ChatInputView inputArea = new ChatInputView(0, 0, LIST_WIDTH, INPUT_HEIGHT);
    inputArea.setEditable(true);
    inputArea.setHorizResizeInstruction(2);
    inputArea.setVertResizeInstruction(8);
    inputArea.setBackgroundColor(PANE_COLOR);

    //
    // And the output area.
    //

    _outputArea = new DingHtmlView(0, 0, LIST_WIDTH, INPUT_HEIGHT);
    _outputArea.setHorizResizeInstruction(2);
    _outputArea.setVertResizeInstruction(16);
    _outputArea.setEditable(false);
    _outputArea.setSelectable(true);
    // Commands sent from the output area arrive at performCommand.
    _outputArea.setTarget(this);
    _outputArea.setBackgroundColor(PANE_COLOR);

    //
    // Minimum sizes for the panes.
    //

    _inputGroup.setMinSize(195, INPUT_HEIGHT);
    _listGroup.setMinSize(LIST_WIDTH, INPUT_HEIGHT);
    _outputGroup.setMinSize(120, INPUT_HEIGHT);

    _listGroup.setBackgroundColor(_whoList.backgroundColor());
    _listGroup.setContentView(_whoList);
    _outputGroup.setBackgroundColor(_outputArea.backgroundColor());
    _outputGroup.setContentView(_outputArea);
    _inputGroup.setBackgroundColor(inputArea.backgroundColor());
    _inputGroup.setContentView(inputArea);

    // Must come before updateFromOptions, which casts getInput() to TextView.
    setInput(inputArea);

    updateFromOptions();
  }

  //
  // Target interface: commands sent from the output area.
  //

  public void performCommand(String keys, Object param) {
    Debug.debugln("ChatStyleChatter.performCommand()");
    // Only "AddWhodp" is handled, and its param must be a String; other keys do nothing. No dialog
    // opens when Main.getMain() returns null.
    if ("AddWhodp".equals(keys)) {
      Main m = Main.getMain();

      if (m != null)
        (new AddPeerDialog(m.getMainVizodex(), (String) param,
                           m.getMainAccessodex(), false)).show();
    }
  }

  //
  // Attributs
  //

  /**
   * The split pane which divides the output area from the input area
   * that it ultimately governs.
   */
  private SplitView _mainView = null;

  /**
   * The horizontal split pane that divides the output area from the
   * who list.
   */
  private SplitView _topHorizSplit = null;

  /**
   * The scroll pane which contains the output area.
   */
  private DingScrollGroup _outputGroup = null;

  /**
   * Scroll pane for the who-is-here list.
   */
  private DingScrollGroup _listGroup = null;

  /**
   * The scroll area for the input field.
   */
  private DingScrollGroup _inputGroup = null;

  /**
   * The text area into which we put the chat output.
   */
  private DingHtmlView _outputArea = null;

  /**
   * The list of who's on.
   */
  private ListView _whoList = null;

  /**
   * Whether or not the who list is being shown currently.
   */
  private boolean _whoListShown = false;

  /**
   * The default height for the input field. Pixels.
   */
  public static final int INPUT_HEIGHT = 36;

  /**
   * The color for the nickname display pane.
   */
  public static final Color PANE_COLOR = Color.white;

  /**
   * The initial and minimum width of the split pane that
   * displays the online list.
   */
  public static final int LIST_WIDTH = 70;
}
