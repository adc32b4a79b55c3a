package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.Divider;

import netscape.application.Button;
import netscape.application.FontMetrics;
import netscape.application.Label;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;
import netscape.util.Vector;

/**
 * A view that holds a content view, any number of buttons and a status area.
 * Initial contents are the divider drawn behind the button row.
 * Buttons should be added to the view by using addButton(), and the
 * status area and content view should be added likewise.
 *
 */

public class DialogView extends View {
                                                            
    private final int MIN_WIDTH       = 100;
    private final int MIN_HEIGHT      =  40;
    private final int WIDTH_MARGIN    =   7;
    private final int HEIGHT_MARGIN   =   8;
    private final int BUTTON_MARGIN   =   6;
    private final int MIN_BUTTON_WIDTH = 50;
    private final int MIN_BUTTON_HEIGHT = 16;

    protected Dialog dialog; // Owner of the view

    /** Content view. Use setContentView to set. */
    protected View contentView;

    protected Divider buttonLine = Divider.raisedDivider();
	
	protected Vector buttons;
    protected Label statusArea;
    /**
     * Reference to default button
     */
    private Button _defaultButton;
    private Button _activeToggleButton;
	
    public DialogView() {
        buttons = new Vector(3);
        // Added first, so buttons added later sit over the divider.
        addSubview(buttonLine);
		statusArea = null;
	}
	
    public void addButton(Button b) {
		buttons.addElement(b);
		addSubview(b);
	}
	
    public void addStatusArea(Label status) {
		statusArea = status;
		addSubview(statusArea);
	}

    public View contentView() {
		return contentView;
	}

    public void setContentView(View contentView) {
		if(this.contentView != null) {
			// Any previous content view is detached before the new one is added.
			this.contentView.removeFromSuperview();
		}
		this.contentView = contentView;
		addSubview(this.contentView);
        this.contentView.setVertResizeInstruction(16);
        this.contentView.setHorizResizeInstruction(2);
	}

    public Dialog dialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
    
    public void setDefaultButton(Button b) {
        // Emphasis moves only when the default actually changes. Buttons that are not DingButtons
        // get none, and passing null clears it.
        if (_defaultButton != b) {
            if(_defaultButton instanceof DingButton)
                ((DingButton) _defaultButton).setEmphasis(false);
            if(b instanceof DingButton) {
                DingButton eb = (DingButton) b;
                eb.setEmphasis(true);
            }
        }
        _defaultButton = b;
    }

    public Button getDefaultButton() { return _defaultButton; }

    public void setActiveToggleButton(Button b) {
        _activeToggleButton = b;
    }

    public Button getActiveToggleButton() { return _activeToggleButton; }
	
	/**
	 * Returns the next button, allows cycling if enabled.
	 */
    public Button nextButton(Button sampleButton, boolean cycle) {
		// Returns null when sampleButton is not in the list. With three buttons, the last one
		// gives the first when cycling and null otherwise.
		for (int i=0; i < buttons.size(); ++i) {
            if (buttons.elementAt(i) == sampleButton) {
				if (cycle) {
					return(Button) buttons.elementAt((i + 1) % buttons.size());
				} else { 
					if ((i + 1) < buttons.size()) {
						return (Button) buttons.elementAt((i + 1));
					} else {
						return null;	
					}
				}
			} 
		}
		return null;
	}
	
	public Button previousButton(Button sampleButton, boolean cycle){
		// Returns null when sampleButton is not in the list. The first button gives the last one
		// only when cycling.
		for (int i=0; i < buttons.size(); ++i){
            if (buttons.elementAt(i) == sampleButton) {
				if (i == 0) {
					return cycle ?(Button) buttons.lastElement(): null;
				} else {
					return (Button) buttons.elementAt(i-1);
				}
			}
		}
		return null;
	}
	
    /**
     * Gives the minimum size required to accomodate the subviews.
     * Note that the height may be too small to accomodate this view's minimum size
     * due to accomodating its superview's minimum size.
     */
    public Size minSize() {
        // For 200x100 content and two 50x16 buttons (row 106 wide) with no status: width
        // max(200,106)+14=214, height 100+16+6+16=138.
        Size min = new Size();

		//determine minSize according to 
		//subviews

        if (contentView() != null) {
            Size contentMin = contentView().minSize();
            min.width = contentMin.width;
            min.height = contentMin.height;
        }
		
        // accomodate button row
        Size rowSize = _buttonRowSize();
        min.width = Math.max(min.width, rowSize.width);
        min.height += rowSize.height;

		//height
        min.height += BUTTON_MARGIN; // the adjustment
            
		Size statusSize = _statusAreaSize();

        if (statusSize.height > 0) min.height += statusSize.height;

        min.width = Math.max(min.width + (2 * WIDTH_MARGIN), MIN_WIDTH);
        min.height = Math.max(min.height + (2 * HEIGHT_MARGIN), MIN_HEIGHT);
        return min;
	}
	
    public void layoutView(int minWidth, int minHeight) {
        layoutSubviews();
    }
	
	
    private Size _buttonRowSize() {
        // Every button is treated as the size of the largest one. With no buttons the width comes
        // out as -6, which the callers' max() calls absorb.
        Size buttonSize = new Size();
		buttonSize = _buttonSize();
                    
        Size result = new Size();
        result.width  = buttonSize.width * buttons.size()  // x elements
                        + BUTTON_MARGIN * (buttons.size() - 1); // space between elements
        result.height = buttonSize.height;
        return result;
}
                

    /**
     * Returns the size needed to give a certain content size
     * @param contentWidth the width of the content view
     * @param contentHeight the height of the content view
     * @return width and height of the needed dialog, in size
     */
    public Size sizeForContentSize(int contentWidth, int contentHeight) {

        Size buttonSize = new Size();
        buttonSize = _buttonSize();
        
        Size statusSize = new Size();
        statusSize = _statusAreaSize();

        Size buttonRowSize = new Size(); // resizing due to buttons
        buttonRowSize = _buttonRowSize();

        int internalWidth = Math.max(Math.max(contentWidth, buttonRowSize.width), statusSize.width);
        
        int boundsWidth = internalWidth + (2 * WIDTH_MARGIN);
        int width = Math.max(MIN_WIDTH, boundsWidth);

        int minHeight = contentHeight + buttonRowSize.height;
        minHeight += BUTTON_MARGIN;
        minHeight += 2 * HEIGHT_MARGIN;
        
//      make room for status area if any
        if (statusSize.height > 0) {
			minHeight += statusSize.height + HEIGHT_MARGIN;
		}
        int height = Math.max(MIN_HEIGHT, minHeight);

        return new Size(width, height);
    }
	
    /**
     * Layout subviews according to their standard layout rules.
     * The content view takes the room left above the button row,
     * the status area goes below the button row.
     */
    public void layoutSubviews() {
		
		int internalWidth = 0;
		if (buttons == null) return;

		Size buttonSize =  _buttonSize();
		Size statusSize = _statusAreaSize();
		Size buttonRowSize = _buttonRowSize();
		int statusRoom = (statusSize.height > 0) ? statusSize.height + HEIGHT_MARGIN : 0;

		// Both sizes are clamped at 0, so a very small view never gives the content negative
		// bounds.
		int totalInternalWidth = Math.max(0, (super.bounds.width - 2*WIDTH_MARGIN));
		int realInternalHeight = Math.max(0, (super.bounds.height - 2*HEIGHT_MARGIN - buttonRowSize.height - statusRoom ) );

		if (contentView != null) {
			contentView.setBounds(WIDTH_MARGIN, HEIGHT_MARGIN, totalInternalWidth, realInternalHeight);
		}

		//make room for the buttons
		Rect buttonRect = new Rect( WIDTH_MARGIN, 
									(super.bounds.height - HEIGHT_MARGIN - buttonSize.height - statusRoom), 
									(super.bounds.width - 2 * WIDTH_MARGIN), 
									(buttonSize.height) );

		_setButtonBounds( buttonSize, buttonRect );

		int yPositionOfStatus = buttonRect.y + buttonRect.height + HEIGHT_MARGIN ;

		_setStatusAreaBounds(WIDTH_MARGIN, yPositionOfStatus, (super.bounds.width - 2*WIDTH_MARGIN), statusSize.height );
    }

    private Rect _contentBounds() {
        if(contentView != null) {
            return contentView.bounds();
        } else
            return new Rect(0, 0, 0, 0);
    }

    private Size _buttonSize() {
        int numButtons =  buttons.size();
        // deduce common size
        Size common = new Size();
        // Floor of 50x16. Any larger button raises the common size for all of them.
        common.width = MIN_BUTTON_WIDTH;
        common.height = MIN_BUTTON_HEIGHT;
        
        for(int i = 0; i < numButtons; i++) {
            Rect b = ((Button)buttons.elementAt(i)).bounds();
            common.width = Math.max(common.width, b.width);
            common.height = Math.max(common.height, b.height);
        }
		return common;
	}

	/**
	 * Looks up the status area's font, and calculates its dimensions
	 */
    private Size _statusAreaSize() {
		// Measured from the current title, so the width follows the text. An empty title still
		// gives one character height.
		if(statusArea == null) return new Size(0,0);

        FontMetrics metrics = statusArea.font().fontMetrics();

        return new Size(metrics.stringWidth(statusArea.title()), metrics.charHeight());
	}

	/**
 	 * Set the bounds of each button and the divider, according to the buttonBounds
	 */
    private void _setButtonBounds( Size buttonSize, Rect buttonBounds) {
        int padding = 0; // 0 if minimum spacing required or less
        int spacing = BUTTON_MARGIN; // space between buttons acceptable
		int numButtons = buttons.size();

        // When there is spare room, the gaps take 6/7 of an even share across n+1 gaps, and what
        // is left is split between the two sides. For width 300 and two 50-wide buttons: spacing
        // (200/3)*6/7=56 and padding (200-56)/2=72. Otherwise the buttons sit 6 apart from the
        // left edge.
        if (buttonSize.width * numButtons + spacing * (numButtons - 1) < buttonBounds.width) {

			// Total spacing we have
			int totalSpacing = buttonBounds.width - numButtons * buttonSize.width;
			
			spacing = (int) ( (totalSpacing / (1 + numButtons)) * (6.0 / 7.0) );
			padding = (totalSpacing - spacing * (numButtons - 1)) / 2; // put half the spacing on each side
		}

		for (int i = 0; i < numButtons; i++) {
            ((Button)buttons.elementAt(i)).setBounds( (buttonBounds.x + padding 
                                                       + i * (buttonSize.width + spacing)),
													 buttonBounds.y,
													 buttonSize.width,
													 buttonSize.height);
		}
		// The divider is drawn through the middle of the button row, one pixel up. For 16-high
		// buttons it sits at y+7.
		int dividerHeight = buttonBounds.y + buttonSize.height / 2 - 1;
		buttonLine.setBounds(buttonBounds.x + padding, dividerHeight, buttonBounds.width + WIDTH_MARGIN);
	}

	/**
	 * Set the bounds of the status area. Does not set contents, which is taken care 
	 * of when the statusArea was instantiated.
	 */
    private void _setStatusAreaBounds( int x, int y, int width, int height ) {
		if(statusArea != null) {
			statusArea.setBounds( x, y, width, height );
		}
	}

}
