/*
 * Dialog is a window that wraps a DialogView holding a content view, a row of buttons and an
 * optional status label. Every button targets the dialog, and performCommand turns OK/Yes, No and
 * Cancel/hide into a result code before hiding. Content comes either from setContentView or from a
 * row-by-row flow: startComponents resets the cursor, addComponent places views left to right,
 * newComponentRow starts the next row, and endComponents wraps the views in one content view. The
 * show methods store DialogShowOptions, which preshow reads after attaching the dialog view and
 * running any pending layout.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.ShuttleButton;
import welrovik.util.Debug;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.util.Enumeration;

import jgl.Array;

import netscape.application.AWTCompatibility;
import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.ContainerView;
import netscape.application.EmptyBorder;
import netscape.application.Event;
import netscape.application.EventLoop;
import netscape.application.Font;
import netscape.application.ImageSequence;
import netscape.application.Label;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.View;

/**
 * The dialog class provides several conveniences to make it easier to create
 * moderately complex dialog boxes. To use it add buttons with addButton(b), and
 * supply content either with setContentView() or by adding components row by row
 * between startComponents() and endComponents().
 */
public class Dialog extends DingWindow implements Target, TextFieldOwner {

    /* Commands understood by performCommand. */
    public static final String OK_CMD = "OK";
    public static final String YES_CMD = "Yes";
    public static final String CANCEL_CMD = "Cancel";
    public static final String NO_CMD = "No";
    
    public static final String HIDE_CMD = "hide";
    
    private static final String SHOW_CMD = "Dialog._show".intern();
    
    /**
     * Interned and compared by identity in performCommand, which works because setMinSize passes
     * this very constant.
     */
    private static final String SET_MIN_SIZE_CMD = "Dialog._setMinSize".intern();
    
	/**
	 * NO_RESULT is also the default value of the result field, so a dialog that was never answered
	 * reads the same as a No answer.
	 */
	public static final int NO_RESULT = 0;
	public static final int OK_RESULT = 1;
	/**
	 * YES shares its value with OK, and HIDE shares its value with CANCEL, so callers cannot tell
	 * those pairs apart.
	 */
	public static final int YES_RESULT = 1;
	public static final int CANCEL_RESULT = 2;
    public static final int HIDE_RESULT = 2;
	/**
	 * HORIZ_MARGIN separates components within a row, and VERT_MARGIN separates rows in the
	 * component flow.
	 */
	public static final int HORIZ_MARGIN = 3;
	public static final int VERT_MARGIN = 6;

	protected Image icon;
    /**
     * Set by every change to buttons, status or content, and cleared by _calculateLayout, so
     * layout runs on the first show and again only after changes.
     */
    protected boolean layoutRequired = true;
	public int result;

    // Component-based interface
    private DialogView _dialogView;
    private DialogShowOptions _options;
    /**
     * Views gathered between startComponents and endComponents, placed with the _nextX/_nextY
     * cursor; _rowHeight is the tallest view in the current row.
     */
    private Array _subviewsToAdd = new Array();
    private int _nextX, _nextY;
    private int _rowHeight;
    private int _contentWidth, _contentHeight;
    private Label _status;
    
    public Dialog() {
        super();
        setBackgroundColor(Color.lightGray);
        _dialogView = new DialogView();
        // sizeToFit later swaps these resize instructions and then restores the same pair of 2 and
        // 16.
        _dialogView.sizeTo(rootView().bounds().width, rootView().bounds().height);
        _dialogView.moveTo(0, 0);
        _dialogView.setDialog(this);
        _dialogView.setHorizResizeInstruction(2);
        _dialogView.setVertResizeInstruction(16);
        rootView().setBuffered(true);
    }

    public Button addButton(Button button) {
		dialogView().addButton(button);
        // Clicks on the button reach performCommand with the button's command.
        button.setTarget(this);
        layoutRequired = true;
		return button;
	}

    public Button addButton(String title, String command){
        // The 30x20 bounds are only a starting point; sizeToMinSize replaces them once the title
        // is set.
        ShuttleButton b = DingButton.createShuttleButton(0,0,30,20);
        b.setTitle(title);
        b.setCommand(command);
        b.sizeToMinSize();
        return addButton(b);
    }

    public Button addButton(String title){
        // The title doubles as the command, so a button titled "OK" sends OK_CMD and calls
        // doPositive.
        return addButton(title, title);
    }

    public void setDefaultButton(Button button) {
        _dialogView.setDefaultButton(button);
        // DialogView also moves the emphasis from the old default button to the new one.
        rootView().setDefaultSelectedView(button);
    }

    public Button getDefaultButton() {
        return _dialogView.getDefaultButton();
    }
    public void addStatusArea(String title) {
        Font f = Font.defaultFont();
        // The status font keeps the default family and style but is two points smaller.
        f = Font.fontNamed(f.family(), f.style(), f.size() - 2);
		_status = new Label(title, f);
		_status.setJustification(0);
        _status.sizeToMinSize();
        dialogView().addStatusArea(_status);
        layoutRequired = true;
    }

	public void addStatusArea() {
        addStatusArea("");
	}
    
	public void setStatusArea(String text) {
        // Does nothing before addStatusArea has been called, or when the text is null.
        if(_status != null && text != null) {
		    _status.setTitle(text);}
	}
    
	public void clearStatusArea() {
		setStatusArea("");
	}

    public void startComponents() {
        // The cursor fields and the list share this lock with the other component-flow methods.
        synchronized(_subviewsToAdd) {
            _nextX = 0; _nextY = 0;
            _rowHeight = 0;
            _contentWidth = 0; _contentHeight = 0;
            _subviewsToAdd.clear(); }
    }

    public void addComponent(View subview) {
        synchronized(_subviewsToAdd) {
            // With two 40x20 views, the first lands at x=0 and the second at x=43, leaving
            // _nextX=86 and _rowHeight=20.
            subview.moveTo(_nextX, _nextY);
            _nextX += subview.width()+HORIZ_MARGIN;
            _rowHeight = Math.max(_rowHeight, subview.height());
            _subviewsToAdd.add(subview);
            if (subview instanceof TextField) ((TextField) subview).setOwner(this);
        }
    }

    public void newComponentRow() {
        synchronized(_subviewsToAdd) {
            // The width includes the trailing HORIZ_MARGIN. A row 86 wide and 20 high adds 26 to
            // the content height and puts the next row at y=26.
            _contentWidth = Math.max(_contentWidth, _nextX);
            _contentHeight += _rowHeight + VERT_MARGIN;
            _nextY += _rowHeight + VERT_MARGIN;
            _nextX = 0;
            _rowHeight = 0;
        }
    }

    public void endComponents() {
        synchronized(_subviewsToAdd) {
            View contentView = new View();
            contentView.setHorizResizeInstruction(2);
            contentView.setVertResizeInstruction(16);
            // Closes the last row the same way newComponentRow does. Calling newComponentRow just
            // before this adds one extra VERT_MARGIN of 6.
            _contentWidth = Math.max(_contentWidth, _nextX);
            _contentHeight += _rowHeight + VERT_MARGIN;
            contentView.sizeTo(_contentWidth, _contentHeight);
            for(Enumeration e = _subviewsToAdd.elements(); e.hasMoreElements(); )
                contentView.addSubview((View) e.nextElement());
            // Sizes the dialog view and then the window around the gathered content.
            setContentView(contentView);
        }
    }

    /**
     * Adds an icon to the dialog.
     */
    public void addIcon(Bitmap bb) { addIcon((netscape.application.Image) bb); }
    public void addIcon(ImageSequence ii) { addIcon((netscape.application.Image) ii); }
    public void addIcon(netscape.application.Image imageLabel) {
        // The 100x100 placeholder is replaced by the image's own size.
        ContainerView imageView = new ContainerView(0, 0, 100, 100);
        imageView.setImage(imageLabel);
        imageView.setBorder(EmptyBorder.emptyBorder());
        imageView.sizeTo(imageLabel.width(), imageLabel.height());
        addComponent(imageView);
    }


    /**
     * Adds an image to the dialog.
     */
    public void addImage(netscape.application.Image imageLabel) {
        // Unlike addIcon, the view stays 70x40 whatever the image size.
        ContainerView imageView = new ContainerView(0, 0, 70, 40);
        imageView.setImage(imageLabel);
        imageView.setBorder(null);
        addComponent(imageView);
    }


    /**
     * Adds horizontal space for page layout. amount is in pixels.
     */
    public void addPad(int amount) {
        // Runs outside the lock. Padding at the end of a row still widens the content, because the
        // row end reads _nextX.
        _nextX += amount;
    }
    
    
    /**
     * Adds vertical space for page layout. amount is in pixels.
     */
    public void addYPad(int amount) {
        // _nextX is unchanged, so a call in the middle of a row pushes the rest of that row down.
        _nextY += amount;
        _contentHeight += amount;
    }


    /**
     * result()
     * @return the result set when the dialog was closed.
     */
	public int result() {
		return result;
	}

    /**
     * setResult()
     * Sets the result to the specified value.
     */
	public void setResult(int value) {
		this.result = value;
		return ;
	}

    /**
     * contentView()
     * Returns the content view of the dialog view.
     */
	public View contentView() {
		return dialogView().contentView();
	}

    /**
     * Sets the view to be the new content view. Result in layout of
     * the dialog view.
     */
	public void setContentView(View aView) {
        // The dialog view is sized for the content plus buttons, status and margins, the content
        // is installed, and then the window is fitted.
        Size size = dialogView().sizeForContentSize
            (aView.bounds.width, aView.bounds.height);
        dialogView().sizeTo(size.width, size.height);
		dialogView().setContentView(aView);
        sizeToFit();
        layoutRequired = true;
	}

    /**
     * iconImage()
     * Returns the AWT icon image of the dialog.
     */
    public Image iconImage() {
        return icon;
    }

    /**
     * setIconImage()
     * Sets the icon image for the dialog.
     */
    public void setIconImage(Bitmap iconImage) {
        icon = AWTCompatibility.awtImageForBitmap(iconImage);
    }

    public DialogView dialogView(){
        return _dialogView;
    }

    public void setMinSize(int minWidth, int minHeight) {
        // Goes through the main thread, which comes back to performCommand and then _setMinSize.
        Main.getMain().performCommandInMainThread
            (this, SET_MIN_SIZE_CMD, 
             new Size(minWidth, minHeight), true);
    }

    private void _setMinSize(Size minSize) {
        Size viewMin = dialogView().minSize();
        // Adds a fixed allowance to the view's minimum: 8 wide, and 25 high (45 with a menu). A
        // 214x138 view therefore gives a floor of 222x163.
        viewMin.width += 8;
        viewMin.height += (menu() == null ? 25 : 45);
        int minWidth = minSize.width;
        int minHeight = minSize.height;
        super.setMinSize(Math.max(minWidth, viewMin.width),
                    Math.max(minHeight, viewMin.height));
    }

    // Interface for Target

    public void performCommand(String cmd, Object argument) {
        // Public commands are matched with equals, and the internal min-size command is matched by
        // identity.
        if(OK_CMD.equals(cmd) || YES_CMD.equals(cmd))
            doPositive();
        else if (NO_CMD.equals(cmd))
            doNegative();
        else if (CANCEL_CMD.equals(cmd) || HIDE_CMD.equals(cmd))
            doCancel();
        else if (SET_MIN_SIZE_CMD == cmd)
            _setMinSize((Size) argument);
        else
            super.performCommand(cmd, argument);
    }
    
    /**
     * The user positively responded to the dialog (eg. clicking OK or Yes).
     */
    public void doPositive() {
        setResult(YES_RESULT);
        hide();
    }

    /**
     * The user negatively responded to the dialog (eg. clicking No).
     */
    public void doNegative() {
        setResult(NO_RESULT);
        hide();
    }

    /**
     * The user cancelled or hid the dialog.
     */
    public void doCancel() {
        setResult(CANCEL_RESULT);
        hide();
    }


    // Override: Prevents people from making dialog bigger than screen

    public void sizeTo(int width, int height) {
        // A size larger than the screen in either dimension is ignored entirely, not clamped.
        Dimension screenSize = AWTCompatibility.awtToolkit().getScreenSize();
        if (width > screenSize.width || height > screenSize.height)
            return;
        else
            super.sizeTo(width, height);
    }


    // TextFieldOwner compliance

    public void textEditingDidBegin(TextField tf) {}
    public boolean textEditingWillEnd(TextField tf, int which, boolean doit) { 
    	// Every edit ends committed; no text is rejected.
    	return true; 	// Commit change
    }
    /**
     * The default button's command then goes through performCommand like a click.
     */
    public void textEditingDidEnd(TextField aTextField, int finishingCharacter, boolean didAbort) {
        // Return key triggers the default button
        if (finishingCharacter == 2 && 
            getDefaultButton() != null)
            getDefaultButton().sendCommand();
    }
    public void textWasModified(TextField tf) {}
    

    // Showing the dialog
    public void show() { show(false); }
    public void showModally() { show(true); }

    /**
     * Processes each event still queued; a NullPointerException is logged and skipped so the
     * draining goes on.
     */
    private void _emptyEvents() {
        Event event = null;
        EventLoop eventLoop = Application.application().eventLoop();
        while(eventLoop.peekNextEvent() != null) {
            event = eventLoop.getNextEvent();
            try {
                eventLoop.processEvent(event);
            } catch(NullPointerException npe) {
                Debug.debugln("IGNORED");
            }
        }
    }

    public void show(boolean isModal) {
        _show(new DialogShowOptions(isModal));
    }

    public void showAt(int x, int y) { showAt(x, y, false); }
    public void showAt(int x, int y, boolean isModal) {
        _show(new DialogShowOptions(x, y, isModal));
    }

    public void showCenteredAt(int x, int y) { showCenteredAt(x, y, false); }
    public void showCenteredAt(int x, int y, boolean isModal) {
        _show(new DialogShowOptions(x, y, isModal, true));
    }


    private void _show(DialogShowOptions options) {
        // Kept for preshow, which reads the position and centering from it.
        _options = options;

        if (_options.modal) {
            super.showModally();
            // Runs after the modal show returns.
            _emptyEvents(); }
        else
            super.show();
    }


    public void preshow() {
        super.preshow();
        // Attached only once, so showing the dialog again does not add it twice.
        if (_dialogView.superview() == null) 
            addSubview(_dialogView);
        // The hook runs before _calculateLayout, so buttons or content added by a subclass are
        // still laid out.
        layoutDialog();
        _calculateLayout();
        Rect bounds = bounds();
        // A negative option keeps the current position. Centering on (400,300) a 200x100 window
        // gives (300,250), and each coordinate is clamped at 0.
        int x = _options.x >= 0 ? _options.x : bounds.x;
        int y = _options.y >= 0 ? _options.y : bounds.y;
        if (_options.center) {
            x = Math.max(0, x - bounds.width / 2);
            y = Math.max(0, y - bounds.height / 2);
        }
        moveTo(x, y); 
        adjustPositionOnscreen();
    }
    
    
    /**
     * Empty hook for subclasses that build their contents at show time.
     */
    protected void layoutDialog() {}

    public void postshow() {
        super.postshow();
        postShow();
    }
    
    /**
     * Empty hook, called after the superclass postshow.
     */
    public void postShow() {}
    
    private void _calculateLayout() {
        if (!layoutRequired) return;
        // The flag is cleared first, so sizeToFit's own changes do not queue another layout.
        layoutRequired = false;
        dialogView().layoutSubviews();
        sizeToFit();
    }


    // Change size of window to make it suitable for its dialog view

    void sizeToFit() {
        // Reapplies the minimum size through the main-thread path.
        Size minSize = minSize();
        setMinSize(minSize.width, minSize.height);

        Component w = getAWTWindow();
        Insets i = getAWTInsets();
        Rect bounds = dialogView().bounds();
        // The window size is the dialog view's bounds plus the AWT window insets.
        Size windowSize = new Size
            (bounds.width + i.left + i.right,
             bounds.height + i.top + i.bottom);
        if (w != null) w.resize(windowSize.width, windowSize.height);
        // During the window sizeTo the dialog view carries instructions 0 and 4, and the usual
        // pair of 2 and 16 is restored right after.
        dialogView().setHorizResizeInstruction(0);
        dialogView().setVertResizeInstruction(4);
        sizeTo(windowSize.width, windowSize.height);
        dialogView().setHorizResizeInstruction(2);
        dialogView().setVertResizeInstruction(16);
        // Centers only while the window still sits at x 0.
        if(bounds().x == 0) center();
    }

}
