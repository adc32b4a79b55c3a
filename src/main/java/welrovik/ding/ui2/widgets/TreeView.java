package welrovik.ding.ui2.widgets;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.MainWindow;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.util.ScreenUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import mlsoft.mvt.MlGridPos;
import mlsoft.mvt.MlResources;
import mlsoft.mvt.MlTreeCommand;
import mlsoft.mvt.MlTreeView;

import netscape.application.AWTCompatibility;
import netscape.application.Application;
import netscape.application.Color;
import netscape.application.DragDestination;
import netscape.application.DragSession;
import netscape.application.Event;
import netscape.application.ExternalWindow;
import netscape.application.Image;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.TextField;
import netscape.application.TextFieldOwner;
import netscape.application.Timer;

/**
 * A tree view to show a hierarchy of Tree nodes. It
 * implements WatcherI to know when a node changes and its display
 * has to be updated.
 */
 
public class TreeView extends MlTreeView implements Target, WatcherI,
		TextFieldOwner {

	/**
	 * These names are the commands the grid sends back to performCommand; the EDIT_* names are
	 * also stamped into MlTreeCommand.eventName before being dispatched.
	 */
	public static final String ACTIVATE = "activate";
	public static final String SELECT   = "select";
	public static final String EXPAND   = "expand";
	public static final String COLLAPSE = "collapse";
	public static final String USER_DATA = "rowUserObject";
	
	public static final String EDIT_BEGIN    = "editBegin";
	public static final String EDIT_INSERT   = "editInsert";
	public static final String EDIT_CANCEL   = "editCancel";
	public static final String EDIT_COMPLETE = "editComplete";

	/**
	 * The spacing of each level in sub tree.
	 */
	public static final int LEVEL_SPACING      = 5;

	/**
	 * The scroll bar size to use for tree views.
	 */
	public static final int SCROLL_BAR_SIZE   = 14;

	/**
	 * The default text ("Click to edit")
	 */
	public static final String DEFAULT_TEXT = "[Click to edit]";

	/**
	 * One text field is reused for every in-place edit and is a subview only while _editingRow is
	 * not -1.
	 */
	private DingTextField     _textField   = null;
	/**
	 * -1 means no row is being edited; editBegin sets it and editComplete or editCancel reset it.
	 */
	private int               _editingRow  = -1;
	
	private TreeNode          _rootNode;
	private MlResources       _res;
	
	private int                _topFixedCount;
	private int                _bottomFixedCount;
	private int                _lastModifiers;
	
	/**
	 * Created only on the first node needing attention and fires BLINK every 750 ms, so one image
	 * phase lasts 750 ms and a full flash cycle 1.5 s.
	 */
	protected Timer			 blinker;
	protected boolean 		 flashState = true;
	public static final String  BLINK = "blink";
	protected boolean           isBlinking = false;
	private   boolean           _lastMouseDownHadMenu = false;
	private   PopupMenu      _currentMenu;
	private   MouseEvent        _lastEvent;
	/**
	 * -1 means no row for both _tipRow and _dragRow.
	 */
	private   int               _tipRow = -1;
	private   int               _dragRow = -1;

	/**
	 * Make a new tree view.
	 * @param left the left side of the tree view
	 * @param top the top of the tree view
	 * @param width the width of the tree view
	 * @param height the height of the tree view
	 */
	 
	public TreeView(int left, int top, int width, int height) {
		super(left, top, width, height);

		setHorizResizeInstruction(2);
		setVertResizeInstruction(16);

		// Route the grid's activate, select, expand, collapse and edit-complete callbacks back
		// into performCommand on this view.
		setTargetAndCommand(this, TreeView.ACTIVATE, TreeView.ACTIVATE);
		setTargetAndCommand(this, "selectRow", TreeView.SELECT);
		setTargetAndCommand(this, "expandRow", TreeView.EXPAND);
		setTargetAndCommand(this, "collapseRow", TreeView.COLLAPSE);
		setTargetAndCommand(this, TreeView.EDIT_COMPLETE, TreeView.EDIT_COMPLETE);

		_textField = new DingTextField();
		_textField.setHorizResizeInstruction(2);
		_textField.setOwner(this);
		UnicodeTextFilter filter = new UnicodeTextFilter();
		_textField.setFilter(filter);
	}

	/**
	 * Get the root node of this tree view.
	 * @return the root node
	 */
	 
	public TreeNode getRootNode() {
		return _rootNode;
	}

	/**
	 * Set the root node of this tree view.
	 * @param rootNode the root node to use
	 */
	 
	public void setRootNode(TreeNode rootNode) {
		// Stop watching the old tree first, or its changes would keep redrawing rows that now
		// belong to the new tree; redrawTreeView registers on the new one.
		if (_rootNode != null) {
			_rootNode.removeWatcherFromAll(this);
		}
		// redrawTreeView dereferences the root, so a non-null root is needed once an application
		// exists.
		_rootNode = rootNode;
		redrawTreeView();
	}

	/**
	 * Is this tree view blinking because of a node?
	 * @return <code>true</code> if it is blinking
	 */
	 
	public boolean isBlinking() {
		return isBlinking;
	}

	/**
	 * Get the number of to fixed nodes. These refer to the top nodes that
	 * cannot scroll and are part of the view.
	 * @return the number of fixed nodes
	 */
	 
	public int topFixedCount() {
		return _topFixedCount;
	}

	/**
	 * Set the number of fixed nodes. These refer to the top nodes that cannot
	 * scroll and are part of the view.
	 * @param count the number to fix
	 */
	 
	public void setTopFixedCount(int count) {
		_topFixedCount = count;
		// The grid keeps its own copy; the field only serves topFixedCount().
		setValue("topFixedCount", count);
	}
	
	/* The number of fixed nodes on the bottom
	 */
	public int bottomFixedCount() {
		return _bottomFixedCount;
	}
	
	/*
	 * Set the number of fixed nodes on the bottom
	 */
	public void setBottomFixedCount(int count) {
		_bottomFixedCount = count;
		setValue("bottomFixedCount", count);
	}
	
	/**
	 * Set the text in the "Doing:" field.
	 * @param doing the text
	 */
	public void setDoing(String doing) {
		_textField.setStringValue(doing);
	}
	
	/**
	 * Get the text in the "Doing: " field.
	 * @return doing the text
	 */
	public String getDoing() {
		// Commit any edit in progress to its node before reading the shared field.
		editComplete();
		return _textField.stringValue();
	}
	
	/**
	 * Redraw the entire tree view. This rebuilds all the rows from the root
	 * node and selects and focuses the first row.
	 */
	
	public synchronized void redrawTreeView() {

		// Without an application there is nothing to draw; return before the wait cursor is
		// touched.
		if (Application.application() == null) {
			return;
		}
		Main.setWaitCursor(true);

		// _res is created here and then reused as scratch by _redrawNode and _flashNodes, so
		// neither may run before the first full redraw.
		_res = new MlResources();
		_res.add("rowDefaults",      true);
		_res.add("rowType",          3);
		_res.add("cellDefaults",     true);
		_res.add("cellBackground",   Color.lightGray);
		_res.add("levelSpacing",     LEVEL_SPACING);
		_res.add("blankBackground",  Color.lightGray);
		_res.add("selectionPolicy",  2);
		_res.add("cellAlignment",    0);
		_res.add("shadowThickness",  1);
		_res.add("scrollbarSize",    SCROLL_BAR_SIZE);
		_res.add("immediateDraw",    true);
		_res.add("allowDrag",        true);
		
		setValues(_res);
		// Freeze layout while every row is deleted and re-added so the grid lays out once at the
		// end.
		setValue("layoutFrozen", true);

		// Root is forced expanded at depth 0 and rows renumbered from 0 so each node's getRowNum
		// matches its grid row before rows are inserted.
		_rootNode.setExpanded(true);
		_rootNode.setDepth(0);
		_rootNode.renumber(0);
		deleteAllRows();
		_addTree(_rootNode);

		setValue("layoutFrozen", false);
		selectRow(0, false);
		setFocusedView();
		setFocus(0, 0);
		Main.setWaitCursor(false);

	}

	/**
	 * Redraw a single node. If the node needs attention, this also starts
	 * the blinker.
	 * @param node the node to redraw
	 */
	 
	public void redrawNode(TreeNode node) {
		
		if (Application.application() == null) {
			return;
		}
		Main.setWaitCursor(true);

		// Only the first node needing attention starts the timer; later ones are found because
		// _flashNodes walks the whole tree on each tick.
		if (node.needsAttention()) {
			if (blinker == null) {
				blinker = new Timer(this, TreeView.BLINK, 750);
			}
			if (blinker.isRunning() == false) {
				blinker.start();
				isBlinking = true;
				MainWindow.Spinner.start();
			}
		}
		_redrawNode(node);
		Main.setWaitCursor(false);
	}

	/**
	 * Get the current center point
	 * @return the center point
	 */
	public Point getCenterPoint() {
		Rect bounds = _getPreferredCenterInRect();
		return new Point(bounds.midX(), bounds.midY());
	}
	
	// TextFieldOwner interface methods
	
	/**
	 * Used to notify owner when editing begins
	 * @param field the TextField in question
	 */
	public void textEditingDidBegin(TextField field) {
		// no op
	}
	
	/**
	 * Notification when self is changed
	 * @param field the TextField in question
	 */
	 
	public void textWasModified(TextField field) {
		// no op
	}
	
	/**
	 * Allows window to control editing.
	 * @param field the TextField in question
	 * @param eventType this tells how the field is going away
	 * @param vetoFlag the veto flag
	 * @return true to allow
	 */
	 
	public boolean textEditingWillEnd(TextField field, int eventType, boolean vetoFlag) {
		// no op
		return true;
	}
	
	/**
	 * Used to notify owner when editing has ended. eventType tells how the
	 * field is going away. abortFlag tells if aborted.
	 * @param field the TextField in question
	 * @param eventType this tells how the field is going away
	 * @param abortFlag true if editing has been aborted
	 */
	 
	public void textEditingDidEnd(TextField field, int eventType, boolean abortFlag) {
		// handle deselection, abort, tab and back-tab to transfer and move
		// the cursor to the proper place
		int newSel = _editingRow;
		// eventType 1 moves the selection up one row, clamped at 0; every other ending, aborted or
		// not, moves it down one.
		if (eventType == 1) {
			newSel--;
			if (newSel < 0) {
				newSel = 0;
			}
		} else {
			newSel++;
		}
		// Must run before selectRow; it commits the text, even on abort, and resets _editingRow.
		editComplete();
		selectRow(newSel, false);
		setFocusedView();
		setFocus(newSel, 0);
	}
	
	/**
	 * Run the passed command. This also tracks property changes as well.
	 * @param command the command to use
	 * @param value the value of the command
	 */
	public void performCommand(String command, Object value) {
		if (command.equals("showTip")) {
			showTip();
			return;
		}
		// ACTIVATE counts as a double click only when the last mouse down had no modifiers;
		// otherwise no branch matches and it is ignored, as are EDIT_BEGIN, EDIT_INSERT and
		// EDIT_CANCEL.
		if ((_lastModifiers == 0) && (command.equals(ACTIVATE))) {
			doDoubleClick();
			return;
		}
		if (command.equals(BLINK)) {
			flashImages();
			return;
		}
		if (command.equals(SELECT)) {
			checkForDoingEdit(value);
			return;
		}
		if (command.equals(EXPAND)) {
			doExpandCollapse(true, value);
			return;
		}
		if (command.equals(COLLAPSE)) {
			doExpandCollapse(false, value);
			return;
		}
		if (command.equals(EDIT_COMPLETE)) {
			// value is the Integer row passed by editComplete.
			doSetText((Integer) value);
		}
	}
	
	/**
	 * This sets the tip and displays it on the window.
	 */
	public void showTip() {

		// Reached from the TextTip timer; uses the position of the latest mouse event and shows
		// nothing over the expand/collapse control or outside any row.
		if (TextTip.isTipShowing() == true) {
			return;
		}
		if (XYIsPlusMinus(_lastEvent.x, _lastEvent.y) == true) {
			return;
		}
		MlGridPos pos = XYToRowColumn(_lastEvent.x, _lastEvent.y);
		if (pos == null) {
			return;
		}
		_tipRow = pos.row;
		TreeNode node = (TreeNode) getRowValue(_tipRow, TreeView.USER_DATA);
		String tipText = node.getTip();
		if ((tipText == null) || (tipText.length() == 0)) {
			return;
		}
		// Tip appears 20 pixels below the pointer, in screen coordinates.
		Point p = ScreenUtils.convertToAbsolute(_lastEvent.x, _lastEvent.y + 20, this);
		TextTip.display(p.x, p.y, tipText);
		return;
	}

	/**
	 * Actually expand or collapse the data. If it was expanded, collapse it.
	 * If it was collapsed, expand it.
	 * @param expand are we expanding or collapsing
	 * @param value the value of the command
	 */
	
	public void doExpandCollapse(boolean expand, Object value) {
		
		TreeNode node;
		int row = ((MlTreeCommand) value).row;
		// -1 means the command refers to no row.
		if (row == -1) {
			return;
		}
		node = (TreeNode) getRowValue(row, USER_DATA);
		node.setExpanded(expand);
	}
	
	/**
	 * Do editing first.
	 * @param value the value of the command
	 */
	
	public void checkForDoingEdit(Object value) {

		MlTreeCommand command = (MlTreeCommand) value;
		int row = command.row;
		if (row == -1) {
			return;
		}
		TreeNode node = (TreeNode) getRowValue(row, USER_DATA);
		// A node still showing DEFAULT_TEXT starts with an empty field; otherwise its current text
		// is loaded. Selecting a non-editable row commits any edit in progress.
		if (node.isEditable() == true) {
			String text = node.getText();
			if (DEFAULT_TEXT.equals(text)) {
				editBegin(false, row, command);
			} else {
				editBegin(true, row, command);
			}
			_textField.selectText();
		} else {
			editComplete();
		}
	}
	
	/**
	 * Do the actual edit. This sets the text of the node on the row.
	 * @param row the row to use
	 */
	
	public void doSetText(Integer row) {
		
		int rowNum = row.intValue();
		if (rowNum == -1) {
			return;
		}
		TreeNode node = (TreeNode) getRowValue(rowNum, USER_DATA);
		String text = _textField.stringValue();
		// Newlines become spaces so node text stays on one line; the row then shows
		// node.getText(), not the raw field text.
		text = text.replace('\n', ' ');
		node.setText(text);
		setStrings(rowNum, node.getText());

	}
	
	/**
	 * The double click was received on this node. This opens the selected
	 * node centered in the window.
	 */
	
	public void doDoubleClick() {
		
		int selectedRow = getSelectedRow();
		if (selectedRow == -1) {
			return;
		}
		TreeNode node = (TreeNode) getRowValue(selectedRow, USER_DATA);
		Point centerPoint = getCenterPoint();
		node.open(centerPoint.x, centerPoint.y);

	}
	
	/**
	 * The metaKey was pressed. This pops up the menu list on the given node.
	 * The default is to simply put up the default menu which is set on the
	 * node. If the node has no menu, nothing is shown.
	 * @param x the x point of the key pressed
	 * @param y the y point of the key pressed
	 */
	
	public synchronized void doActionMenu(int x, int y) {
		
		// Popup sits 10 pixels right and 20 below the click, in screen coordinates; the menu
		// belongs to the selected row, which _shouldPopMenu requires to be the clicked row.
		Point p = _getPopupPoint(x + 10, y + 20);
		int selectedRow = getSelectedRow();
		if (selectedRow == -1) {
			return;
		}
		TreeNode node = (TreeNode) getRowValue(selectedRow, USER_DATA);
		_currentMenu = node.getMenu();
		if (_currentMenu != null) {
			// Menu commands go to the node, not to this view.
			_currentMenu.setTarget(node);
			_currentMenu.popupAbsolute(p.x, p.y);
		}
	}
	
	/**
	 * Mouse was pushed down on the view. This stores the event for later usage. 
	 * if it was a metaKey click (command-click), it stores that information for
	 * retrieval later.
	 * @param event the MouseEvent in question
	 * @return returns if the mouse was able to be pressed by the superior class
	 */
	
	public boolean mouseDown(MouseEvent event) {

		_lastEvent = event;
		_lastModifiers = event.modifiers();
		// Only single clicks reset tip, drag row and menu state.
		if (event.clickCount() == 1) {
			_cancelTip();
			_cancelDrag();
			// A click while the menu is up only dismisses it and leaves _lastMouseDownHadMenu
			// unchanged.
			if ((_currentMenu != null) && (_currentMenu.isUp() == true)) {
				_currentMenu.popdown();
			} else {
				_lastMouseDownHadMenu = event.isMetaKeyDown();
			}
			MlGridPos pos = XYToRowColumn(event.x, event.y);
			if (pos != null) {
				// Remembered for dragStart; a press outside any row leaves -1.
				_dragRow = pos.row;
			}
		}
		return super.mouseDown(event);
	}
	
	/**
	 * Mouse was then released. If it was an event we are interested in, do the
	 * popup menu on the event (as it is only done on mouse up). Otherwise let
	 * super handle the mouse up.
	 * @param event the MouseEvent in question
	 */
	
	public void mouseUp(MouseEvent event) {

		_lastEvent = event;
		_cancelDrag();
		// When the menu pops, super.mouseUp is skipped.
		if (_shouldPopMenu(event) == true) {
			_lastMouseDownHadMenu = false;
			doActionMenu(event.x, event.y);
			return;
		}
		_lastMouseDownHadMenu = false;
		super.mouseUp(event);
	}
	
	/**
	 * Mouse moved over the view. If the mouse is over a node, display the tip
	 * text.
	 * @param event the MouseEvent in question
	 */
	
	public void mouseMoved(MouseEvent event) {

		_lastEvent = event;
		MlGridPos pos = XYToRowColumn(_lastEvent.x, _lastEvent.y);
		// Close the tip only when the pointer reaches a different row; the tip timer restarts on
		// every move.
		if ((pos != null) && (TextTip.isTipShowing() == true)) {
			if (pos.row != _tipRow) {
				_cancelTip();
			}
		}
		TextTip.startTimerForTarget(this);
		super.mouseMoved(event);
	}
	
	/**
	 * Mouse enters the window. If there is a tip, that we need to show, then do
	 * it. Otherwise, keep going.
	 * @param event the MouseEvent in question
	 */
	
	public void mouseEntered(MouseEvent event) {

		_lastEvent = event;
		_cancelDrag();
		TextTip.startTimerForTarget(this);
		super.mouseEntered(event);
	}
	
	/**
	 * Mouse exits the window. This closes any tip and cancels the drag.
	 * @param event the MouseEvent in question
	 */
	
	public void mouseExited(MouseEvent event) {

		_lastEvent = event;
		_cancelTip();
		_cancelDrag();
		super.mouseExited(event);
	}
	
	/**
	 * Start dragging the node on the row where the mouse went down, if that
	 * node can be dragged.
	 * @param event the MouseEvent in question
	 */
	
	public void dragStart(Event event) {
		MouseEvent mouseEvent = (MouseEvent)event;
		// _dragRow comes from the last single-click mouseDown; mouse up, enter and exit reset it
		// to -1.
		if (_dragRow == -1) {
			return;
		}
		TreeNode node = (TreeNode) getRowValue(_dragRow, USER_DATA);
		Rect rect = rowColumnToXY(1, _dragRow, 1, 0, true);
		if (node.canDrag() == true) {
			// The drag image takes the row's size; the mouse-down point given to the session is
			// the pointer x, 5 pixels above the row's bottom edge.
			new DragSession(node, new TreeNodeDragImage(node, rect.width, rect.height),
								rect.x, rect.y, mouseEvent.x, rect.y + rect.height - 5,
								"", node);
		}
		// The drag row is cleared whether or not a drag started.
		_cancelDrag();
	}
	
	// The node under the given point is the destination of a drag.
	
	public DragDestination acceptsDrag(DragSession session, int x, int y) {
		
		MlGridPos pos = XYToRowColumn(x, y);
		if (pos == null) {
			return null;
		}
		// The TreeNode under the point is the destination; null outside any row refuses the drop.
		return (TreeNode) getRowValue(pos.row, USER_DATA);
	}
	

	private void _cancelDrag() {
		_dragRow = -1;
	}
	
	/**
	 * Begin edit.  This is the understanding of where we are going to start edit.
	 * We make the text view, insert the text and add it to the right place. This
	 * returns false if the row has no place to put the text box.
	 * @param useOriginalStringPlacedInBox use the text or not
	 * @param row the row to place the text box on
	 * @param command the command of the text box
	 * @return <code>true</code> if editing began
	 */
	
	public boolean editBegin(boolean useOriginalStringPlacedInBox, 
			int row, MlTreeCommand command) {
		
		// null when the row has no cell area; nothing changes then.
		Rect r = rowColumnToXY(1, row, 1, 0, true);
		if (r == null) {
			return false;
		}
		int level = ((Integer) getRowValue(row, "rowLevel")).intValue();
		Image image = (Image) getCellValue(row, 0, "cellImage");
		// Field starts after the image and indent. Example: image width 16 at level 2 gives 16 +
		// 3*5 + 3 = 34, so the rect shrinks by 34 and shifts right by 34, keeping its right edge.
		int textIndent = image.width();
		textIndent += (level + 1) * LEVEL_SPACING;
		textIndent += 3;

		r.sizeBy(-textIndent, 0);
		r.moveBy(textIndent, 0);
		
		_textField.setBounds(r);
		
		if (useOriginalStringPlacedInBox) {
			_textField.setStringValue((String) getCellValue(row, 0, "cellString"));
			// eventName is set before dispatch so receivers of the command see which kind of edit
			// began.
			command.eventName = EDIT_INSERT;
			performCommand(EDIT_INSERT, command);
		} else {
			_textField.setStringValue(new String());
			command.eventName = EDIT_BEGIN;
			performCommand(EDIT_BEGIN, command);
		}
		_editingRow = row;
		addSubview(_textField);
		
		return true;
	}

	/**
	 * Cancel the edit. This cancels the currenly selected edit.
	 * @param command the command of the text box
	 */
	
	public void editCancel(MlTreeCommand command) {
		
		if (_editingRow == -1) {
			return;
		}
		removeSubview(_textField);
		command.eventName = EDIT_CANCEL;
		// The command is overwritten with the editing row so it names the cancelled row; no text
		// is written to the node.
		command.row = _editingRow;
		performCommand(EDIT_CANCEL, command);
		_editingRow = -1;
	}

	/**
	 * Complete the edit. This attempts and completes the current edit.
	 */
	
	public void editComplete() {
		
		if (_editingRow == -1) {
			return;
		}
		removeSubview(_textField);
		// _editingRow is reset only after dispatch; a repeated call then returns at the -1 check.
		performCommand(EDIT_COMPLETE, new Integer(_editingRow));
		_editingRow = -1;
	}
	
	/**
	 * Noticing something cheap and easy. This does nothing.
	 * @param watchable the WatchableI object we are watching
	 */
	
	public void notice(WatchableI watchable) {
	}
	
	/**
	 * Noticing something simple but with a name. This handles changes,
	 * expands and collapses; anything else is ignored.
	 * @param watchable the WatchableI object we are watching
	 * @param name the name of the event
	 */
	 
	public void notice(WatchableI watchable, String name) {

		if (name.equals("change")) {
			redrawNode((TreeNode) watchable);
		} else if (name.equals("expand")) {
			_noticeExpandCollapseFor((TreeNode) watchable, true);
		} else if (name.equals("collapse")) {
			_noticeExpandCollapseFor((TreeNode) watchable, false);
		}
	}
	
	/**
	 * Noticing something complex with a name. This handles inserts and removes;
	 * anything else is passed on to the simpler notice.
	 * @param watchable the WatchableI object we are watching
	 * @param name the name of the event
	 * @param data the extra data passed along
	 */
	
	public void notice(WatchableI watchable, String name, Object data) {
		
		if (name.equals("insert")) {
			// For insert and remove the data is the affected node, not the watchable.
			_addSubtree((TreeNode) data);
		} else if (name.equals("remove")) {
			_deleteSubtree((TreeNode) data);
		} else {
			notice(watchable, name);
		}
	}
	
	/**
	 * Noticing something really complex with a name. This is just a simple
	 * change with an extra bit of data. By default this just throws it away and
	 * calls the notice above.
	 * @param watchable the WatchableI object we are watching
	 * @param name the name of the event
	 * @param data the extra data passed along
	 */
	 
	public void wiseNotice(WatchableI watchable, String name, Object data) {
		notice(watchable, name);
	}
	
	/**
	 * Adds the object as one that we must watch.
	 * @param watchable the WatchableI object we are going to watch
	 */
	 
	public void watch(WatchableI watchable) {
		watchable.addWatcher(this);
	}
	
	/**
	 * Adds the object as one that we must stop watching.
	 * @param watchable the WatchableI object we are going to stop watching
	 */
	 
	public void ignore(WatchableI watchable) {
		watchable.removeWatcher(this);
	}
	
	/**
	 * Expand or collapse this node
	 */
	 
	private void _noticeExpandCollapseFor(TreeNode node, boolean expand) {
		if (expand) {
			expandRow(node.getRowNum(), false);
		} else {
			collapseRow(node.getRowNum(), false);
		}
	}
	
	// Reading the tree data
	
	/**
	 * Traverse and add these nodes. This adds this node and each of its
	 * siblings.
	 */
	 
	private void _addTree(TreeNode node) {

		TreeNode curNode = node;
		// Siblings of the starting node become top-level rows too.
		while (curNode != null) {
			_addSubtree(curNode);
			curNode = curNode.getSibling();
		}
	}
	
	/**
	 * Add the rows for this node and its descendants, draw them and watch them.
	 */
	 
	private void _addSubtree(TreeNode node) {

		if (node == null) {
			return;
		}
		// Rows are inserted at the node's row number before drawing, and every node in the subtree
		// is watched so later changes redraw it.
		addRows(1, node.getRowNum(), node.countDecendents());
		_redrawSubtree(node);
		node.addWatcherToAll(this);
	}
	
	/**
	 * We redraw the node, in the hopes to traverse all the way down the line
	 * and put all the data in.
	 */
	 
	private void _redrawSubtree(TreeNode node) {

		_redrawNode(node);
		TreeNode kidNode = node.getChild();
		while (kidNode != null) {
			_redrawSubtree(kidNode);
			kidNode = kidNode.getSibling();
		}
	}
	
	/**
	 * Pull out all the data nodes.
	 */
	 
	private void _deleteSubtree(TreeNode node) {

		// Removes the subtree's rows and stops watching its nodes.
		deleteRows(1, node.getRowNum(), node.countNodes());
		node.removeWatcherFromAll(this);
	}
	
	/**
	 * Cancel the tip on this node. This is getting rid of TextTip on this node.
	 */
	 
	private void _cancelTip() {
		TextTip.close();
	}
	
	/**
	 * Pop a menu on this node. This returns true if I should pop the menu.
	 * @param event the MouseEvent in question
	 * @return <code>true</code> if the menu should popup
	 */
	 
	private boolean _shouldPopMenu(MouseEvent event) {

		MlGridPos pos = XYToRowColumn(event.x, event.y);
		if (pos == null) {
			return false;
		}
		// Only the selected row gets a menu. A meta-key release pops it at once; otherwise the
		// press must have had the meta key, be a single click and miss the expand/collapse
		// control.
		if (pos.row != getSelectedRow()) {
			return false;
		}
		if (event.isMetaKeyDown()) {
			return true;
		}
		if (_lastMouseDownHadMenu == false) {
			return false;
		}
		if (event.clickCount() != 1) {
			return false;
		}
		if (XYIsPlusMinus(event.x, event.y) == true) {
			return false;
		}
		return true;
	}
	
	/**
	 * Flash the images of the nodes that need attention. The blinker is
	 * stopped once no node needs attention.
	 */
	 
	protected synchronized void flashImages() {
		
		if (Application.application() == null) {
			return;
		}
		if (_flashNodes(_rootNode) == false) {
			// blinker is non-null here, since only redrawNode starts the timer; it stops once no
			// node needs attention.
			blinker.stop();
			isBlinking = false;
			MainWindow.Spinner.stop();
		}
		flashState = (flashState == false) ? true : false;
	}
	
	/**
	 * Flash the nodes. This flashes this node, its children and its siblings,
	 * returning true if any of them needed attention.
	 */
	 
	private boolean _flashNodes(TreeNode node) {

		boolean flashed = false;
		if (node.needsAttention()) {
			flashed = true;
			// Only row and image are set, so the row's other cell values stay untouched.
			_res.clear();
			_res.add("row", node.getRowNum());
			_res.add("cellImage", (flashState == true) ? node.getImage() : node.getAltImage());
			setValues(_res);
		}
		if (node.getChild() != null) {
			// The recursive call comes before || so short-circuiting never skips a subtree.
			flashed = (_flashNodes(node.getChild()) || flashed);
		}
		if (node.getSibling() != null) {
			flashed = (_flashNodes(node.getSibling()) || flashed);
		}
		return flashed;
	}
	
	/**
	 * Actually redraw this one node.
	 */
	 
	private synchronized void _redrawNode(TreeNode node) {

		int rowNum = node.getRowNum();
		int topMargin = 0;
		// A 5-pixel top margin applies to depth-0 rows other than row 0 with _topFixedCount <= row
		// < _bottomFixedCount.
		if ((node.getDepth() == 0) && (rowNum != 0) && (rowNum >= _topFixedCount) && (rowNum < _bottomFixedCount)) {
			topMargin = 5;
		}
	
		_res.clear();
		_res.add("row",               node.getRowNum());
		_res.add("rowLevel",          node.getDepth());
		_res.add("cellImage",         node.getImage());
		_res.add("rowIsExpanded",     node.isExpanded());
		_res.add("rowExpands",        node.isExpandable());
		_res.add("cellFont",          node.getFont());
		_res.add("cellForeground",    node.getColor());
		_res.add("cellString",        node.getText());
		_res.add(USER_DATA,           node);
		_res.add("cellTopMargin",	  topMargin);
		
		setValues(_res);
	}

	/**
	 * Tells where we should be centered.
	 */
	private Rect _getPreferredCenterInRect() {
		// AWT window bounds are in screen coordinates; without an external window the whole screen
		// is used.
		ExternalWindow window = rootView().externalWindow();
		Rectangle bounds = new Rectangle(0, 0, 0, 0);
		if (window != null) {
			java.awt.Window awtNativeWindow = AWTCompatibility.awtWindowForExternalWindow(window);
			bounds = awtNativeWindow.bounds();
		} else {
			// center on screen
			Dimension screenSize = 
				Toolkit.getDefaultToolkit().getScreenSize();
			bounds = new Rectangle(0, 0, screenSize.width, 
				     screenSize.height);
		}
		// now we have java.awt.Rectangle bounds
		return new Rect(bounds.x, bounds.y, bounds.width,
						bounds.height);
	}
	
	/**
	 * Converts a point in this view into the screen point where a popup
	 * menu should appear.
	 */
	 
	private Point _getPopupPoint(int x, int y) {

		ExternalWindow window = rootView().externalWindow();
		Rectangle bounds = new Rectangle(0, 0, 0, 0);
		if (window != null) {
			java.awt.Window awtNativeWindow = AWTCompatibility.awtWindowForExternalWindow(window);
			bounds = awtNativeWindow.bounds();
		}
		// Example: point (5, 8) in a view at (20, 30) inside a window at (100, 200) maps to (125,
		// 238).
		return new Point(x + bounds.x + bounds().x, y + bounds.y + bounds().y);
	}
}
