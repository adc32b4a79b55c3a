/*
 * Shared base for dialogs that show one dinglet's message together with a sender or recipient. The
 * constructor stores the dinglet, sets the title and a resizable minimum size, and then calls the
 * subclass's constructContent, which builds the layout from the add helpers here. Before showing,
 * preshow resizes the dialog so the message area matches sizes saved on the dinglet. updateHistory
 * then stores or removes the dinglet in its peer's history, depending on the keep box and on the
 * direction.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingHtmlView;
import welrovik.ding.ui2.widgets.DingScrollGroup;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;

import java.util.Date;

import netscape.application.BezelBorder;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Rect;
import netscape.application.ScrollBar;
import netscape.application.Size;

/**
 * Superclass for dialogs that contain a Message, and a sender/recipient.<P>
 * Most of the common GUI building, setup, and display code for these windows can be found here.
 */
public abstract class EventDialog extends Dialog {
  public static final Size MIN_SIZE = new Size(200, 150);
  public static final String REPLY_CMD = "Reply";
  /**
   * This is not final, and it is shown as the name whenever there is no dinglet.
   */
  public static String DefaultAddressee = "Unknown";
  /**
   * These keys hold the message area size, written by EventComposer.sendDinglet and read back by
   * preshow.
   */
  public static final String MESSAGE_DISPLAY_WIDTH = "message.display.width";
  public static final String MESSAGE_DISPLAY_HEIGHT = "message.display.height";
	
	/* Content */
	protected Dinglet dinglet;
	protected DingHtmlView messageArea;
	protected DingScrollGroup messageScroller;
	protected DingButton keepSelector;	
	protected DingTextField nameView;
	/**
	 * Set by doCancel and by the send path; read through isFinalizingEvent.
	 */
	private boolean _finalizingEvent = false;
	
	public EventDialog() {
		this(null);
	}

	public EventDialog(Dinglet aDinglet) {
		super();
		setDinglet(aDinglet);
		// getTitle and constructContent run before any subclass constructor body or field
		// initializer, so they must not rely on subclass fields.
		setTitle(getTitle());
		setResizable(true);
		setMinSize(MIN_SIZE.width, MIN_SIZE.height);
		constructContent();
	}

	protected void layoutDialog() {
		super.layoutDialog();
	}
	
	public void preshow() {
		super.preshow();
	  // Resizing happens only when the message area is attached to this dialog's root view and
	  // there is a dinglet to read sizes from.
	  if (messageScroller != null && messageScroller.rootView() == rootView() && dinglet != null) {
    	/* Set up the bounds */
    	int dWidth = 0, dHeight = 0;
    	String dWidthStr, dHeightStr;
    	if ((dWidthStr = dinglet.getProperty(MESSAGE_DISPLAY_WIDTH)) != null) dWidth = 
    	  Integer.valueOf(dWidthStr).intValue();
      if ((dHeightStr = dinglet.getProperty(MESSAGE_DISPLAY_HEIGHT)) != null) dHeight = 
        Integer.valueOf(dHeightStr).intValue();
      // If both saved sizes are missing or not positive, the dialog keeps its current size.
      if (dWidth > 0 || dHeight > 0) {
        Rect bounds = bounds();
        Size minSize = minSize();
        Size maxSize = maxSize();
        Rect msBounds = messageScroller.bounds();
        // The gap between dialog and scroller is added back on. For example, a 400x300 dialog with
        // a 318x125 scroller gives dw 82 and dh 175; a saved width of 500 and no height give
        // 582x300, which is then clamped to minSize and maxSize.
        int dw = bounds.width - msBounds.width;
        int dh = bounds.height - msBounds.height;
        if (dWidth <= 0) dWidth = msBounds.width; 
        if (dHeight <= 0) dHeight = msBounds.height;
        int bwidth = Math.max(minSize.width, dWidth + dw);
        int bheight = Math.max(minSize.height, dHeight + dh);
        int cwidth = Math.min(bwidth, maxSize.width);
        int cheight = Math.min(bheight, maxSize.height);
        sizeTo(cwidth, cheight);
        // After resizing, the dialog is moved so that it stays on screen.
        adjustPositionOnscreen();
      }
    } 	
	}
	
	public void addAddressee(String heading) {
		String addressee = null;

		// With no dinglet the placeholder name is used; otherwise it is the primary peer card's
		// local name.
		if (dinglet == null) {
			addressee = DefaultAddressee;
		} else {
			addressee = dinglet.primaryPeerCard().getLocalName();
		}

		EtchedLabel nameHeader = new EtchedLabel();
		nameHeader.setFont(Font.fontNamed(nameHeader.font().name(), Font.BOLD, 14));
		nameHeader.setStringValue(heading);

		nameView = new DingTextField(0, 0, 120, 16);
		nameView.setStringValue(addressee);
		nameView.setTransparent(true);
		nameView.setEditable(false);
		nameView.setSelectable(false);
		
		// The order of these calls sets the order of the row: icon, pad, heading, name.
		addIcon(getIcon());
		addPad(6);
		addComponent(nameHeader);
		addComponent(nameView);
	}

	public void addKeepSelector() {
	  Bitmap trashImage = Bitmap.bitmapNamed(DingPrefs.trashImage());
	  keepSelector = (DingButton)DingButton.createCheckButton(0, 0, 100, 16);
	  keepSelector.setAltImage(keeperImage());
		keepSelector.setImage(trashImage);
	  keepSelector.sizeToMinSize();
	  keepSelector.setState(defaultKeepState());
		keepSelector.setHorizResizeInstruction(1);
		keepSelector.setTip("Keep a Copy");
		keepSelector.setTarget(this);
		// updateHistory skips reconstituted dinglets, so the checkbox is disabled for them.
		keepSelector.setEnabled(dinglet == null || !dinglet.isReconstituted());
		addComponent(keepSelector);
	}

	public void addMessageArea() {
		messageScroller = new DingScrollGroup(0, 0, 318, 125);
		messageScroller.setHorizScrollBarDisplay(0);
		messageScroller.setVertScrollBarDisplay(2);
    messageScroller.setBorder(new BezelBorder(2, Color.lightGray));
		messageScroller.scrollView().setBackgroundColor(Color.white);
		messageScroller.setBuffered(true);
		messageArea = new DingHtmlView(0, 0, 200, 100);
		messageScroller.setContentView(messageArea);
		// Starts with the dinglet's text, if it has any.
		if (dinglet != null && dinglet.messageText() != null) {
			setMessage(dinglet.messageText());
		}
		messageScroller.setHorizResizeInstruction(2);
		messageScroller.setVertResizeInstruction(16);
		addComponent(messageScroller);
		
		// Focus is taken only when the area can be edited, which is the case when composing.
		if (messageArea.isEditable()) {
			messageArea.setFocusedView();
		}
		messageArea.setTarget(this);
	}
	
	public void moveMessageAreaInsertionPointToEnd() {
		messageArea.moveInsertionPointToEnd();
	}
	
	public void scrollMessageAreaToEnd() {
		ScrollBar verticalBar = messageScroller.vertScrollBar();
		if (verticalBar != null) {
			// A scroll percent of 1 moves the view to the bottom.
			verticalBar.setScrollPercent(1f);
		}
	}
	
	public void setReply(Date date, String addressee, String message) {
		messageArea.setReply(date, addressee, message);
	}

	public void performCommand(String cmd, Object arg) {
		if ("OK".equals(cmd)) {
			doPositive();
		} else if (arg != null && arg == keepSelector) {
			keepSelector.setTip(keepSelector.state() ? "Keep a Copy" : "Discard Copy");
		} else {
			super.performCommand(cmd, arg);
		}
	}

	public void doCancel() {
		setFinalizingEvent(true);
		super.doCancel();
	}
	
	public void doPositive() {
		// History is updated before the superclass handles the positive action.
		updateHistory();
		super.doPositive();
	}

	public void saveHistory(boolean isSend) {
		// Both the send and OK paths end up here, whatever the value of isSend.
		updateHistory();
	}
		
	public void updateHistory() {
		// Dinglets that are missing or reconstituted never change the history.
		if (dinglet == null || dinglet.isReconstituted()) return;
		
		// For incoming dinglets, a checked box stores the dinglet once, skipping it if already
		// present, and an unchecked box removes it. Outgoing dinglets are stored only when
		// checked, and without the presence check.
		if (isIncoming()) {
			HistoryStore file = HistoryStore.getHistoryFile(dinglet.primaryPeerCard());
			if (isKeeper()) {
				if (!file.contains(dinglet)) {
					dinglet.setIncoming(isIncoming());
					dinglet.storeOn(file);
				}
			} else {
				file.remove(dinglet); 
			}
		} else if (isKeeper()) {
			dinglet.setIncoming(isIncoming());
			dinglet.storeOn(HistoryStore.getHistoryFile(dinglet.primaryPeerCard()));
		}
	}
	
	public Dinglet dinglet() {
		return dinglet;
	}

  public void setDinglet(Dinglet value) {
  	dinglet = value;
	}

	public String message() {
		// Leading and trailing whitespace is trimmed.
		return messageArea.string().trim();
	}
	
	public void setMessage(String value) {
		messageArea.setString(value);
	}

	public String addressee() {
		return nameView.stringValue().trim();
	}
	
	public void setAddressee(String value) {
		nameView.setStringValue(value);
	}

	public boolean isKeeper() {
		// With no checkbox built, the dinglet is treated as not kept.
		if (keepSelector != null && keepSelector.state()) {
			return true;
		}
		return false;
	}
	
	public void setIsKeeper(boolean isKeeper) {
		if (keepSelector != null) {
			keepSelector.setState(isKeeper);
		}
	}
	
	public void setFinalizingEvent(boolean value) {
		_finalizingEvent = value;
	}
	
	public boolean isFinalizingEvent() {
		return _finalizingEvent;
	}
	
	public void clearMessageArea() {
		setMessage("");
	}

	/**
	 * Hooks for subclasses; getTitle and constructContent are already called from the constructor.
	 */
	protected abstract String getTitle();
	protected abstract Bitmap getIcon();
	protected abstract boolean defaultKeepState();
	protected abstract Bitmap keeperImage();
	protected abstract void constructContent();
	protected abstract boolean isIncoming();
 }
