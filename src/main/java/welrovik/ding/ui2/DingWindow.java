package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import netscape.application.AWTCompatibility;
import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.ExternalWindow;
import netscape.application.FoundationFrame;
import netscape.application.FoundationPanel;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;
import netscape.application.WindowOwner;

public class DingWindow extends ExternalWindow {
	public static String DEFAULT_ICON_NAME;

	static String CHECK_SIZE_CMD = "DingWindow.checkSize".intern();

	static String SHOW_CMD = "DingWindow.showSynchronously".intern();

	/**
		 * The minimum size of the window.
		 */
	private Size _minSize = new Size(0, 0);

	private Bitmap _iconBitmap;

	static {
		DEFAULT_ICON_NAME = "logoframes/frame1.gif";
	}

	private DingWindowDelegatingOwner _delegatingOwner;

	private boolean _modal = false;

	/** Whether the window can be resized. */
	private boolean _resizable = true;

	public DingWindow() {
		this(1);
	}

	public DingWindow(int type) {
		super(type);

		// DingRootView casts its external window back to DingWindow when resized, so every
		// DingWindow needs this root view.
		panel().setRootView(new DingRootView());

		// The superclass always sees the delegating owner, which receives SHOW_CMD and
		// CHECK_SIZE_CMD. setOwner and owner keep the caller's owner behind it.
		_delegatingOwner = new DingWindowDelegatingOwner(this);
		super.setOwner(_delegatingOwner);
	}

	/**
		 * setOwner() calls on this object will actually be done via my delegating
		 * owner.
		 */
	public void setOwner(WindowOwner owner) {
		_delegatingOwner.setTrueOwner(owner);
	}

	/**
		 * owner() returns this object's true owner.
		 */
	public WindowOwner owner() {
		return _delegatingOwner.getTrueOwner();
	}

	public void sizeTo(int w, int h) {
		Rect bounds = bounds();
		setBounds(bounds.x, bounds.y, w, h);
	}

	public void sizeBy(int w, int h) {
		Rect bounds = bounds();
		setBounds(bounds.x, bounds.y, bounds.width + w, bounds.height + h);
	}

	public void moveBy(int dx, int dy) {
		Rect bounds = bounds();
		setBounds(bounds.x + dx, bounds.y + dy, bounds.width, bounds.height);
	}

	/** Sets the background color for the window. */

	public void setBackgroundColor(Color c) {
		((DingPanel) panel()).setBackgroundColor(c);
		rootView().setColor(c);
	}

	/** Gets the background color for the window. */

	public Color backgroundColor() {
		return rootView().color();
	}

	/** Shows the window from the main thread. */
	public void show() {
		// _modal is read later on the main thread by showSynchronously. Two shows queued back to
		// back both use the later value.
		_modal = false;
		Main.getMain().performCommandInMainThread(
				_delegatingOwner,
				SHOW_CMD,
				null,
				true);
	}

	/** Shows the window modally from the main thread. */
	public void showModally() {
		_modal = true;
		Main.getMain().performCommandInMainThread(
				_delegatingOwner,
				SHOW_CMD,
				null,
				true);
	}

	/**
	 * Shows the window, modally if requested. Showing an already visible
	 * window is reported and ignored.
	 */
	synchronized void showSynchronously() {
		if (isVisible()) {
			Debug.println("---------------------DingWindow.show[Modally]():\n");
			Debug.println(
				"Attempted to show an already visible window (PROBABLY A BUG):");
			Thread.dumpStack();
			Debug.println("---------------------");
			return;
		}
		if (_modal) {
			// Where modals cannot be resizable, the superclass default is left unchanged.
			if (PlatformUtils.supportsResizableModals()) {
				super.setResizable(_resizable);
			}
			try {
				super.showModally();
			} catch (NullPointerException e) {
				Debug.printException(e, true);
				Debug.debugln("IGNORED");
			}
		} else {
			super.setResizable(_resizable);
			super.show();
		}
	}

	protected boolean mayShow() {
		return true;
	}

	public void preshow() {
	}

	/**
	 * Chrome size is only known once the window is shown, so the minimum is applied here.
	 */
	public void postshow() {
		_updateMinSize();
	}

	protected boolean mayHide() {
		return true;
	}

	/**
	 * Hides the window.
	 */
	public void hide() {
		// Give the focus back to the root view.
		rootView().setFocusedView(rootView());
		if (!isVisible()) {
			return;
		}
		try {
			// Every hide of a visible window blocks the calling thread for 250 ms. An interrupt
			// just ends the wait early.
			Thread.currentThread().sleep(250);
		} catch (InterruptedException e) {
		}
		try {
			super.hide();
		} catch (NullPointerException e) {
			Debug.debugln("+ win.hide() - multiple hide");
		}
	}

	public void posthide() {
	}

	/**
	 * Hiding first gives the focus reset and delay. A repeat dispose only logs.
	 */
	public void dispose() {
		hide();
		try {
			super.dispose();
		} catch (NullPointerException e) {
			Debug.debugln("+ win.dispose() - multiple dispose");
		}
	}

	/**
		 * The minimum size is the size of the minimum contents area plus the size of
	* the window 'chrome'.
		 */
	public void setMinSize(int w, int h) {
		_minSize.width = w;
		_minSize.height = h;
		// While hidden the size is only stored, and postshow() applies it.
		if (isVisible()) {
			_updateMinSize();
		}
	}

	public Size minSize() {
		return _minSize;
	}

	/**
	 * The root view minimum excludes the chrome. For example, bounds 400x300 with content 390x270
	 * is 10x30 of chrome, so a 200x150 window minimum gives the root view 190x120.
	 */
	private void _updateMinSize() {
		Size minSize = minSize();

		int extraWidth = bounds().width - contentSize().width;
		int extraHeight = bounds().height - contentSize().height;

		super.setMinSize(minSize.width, minSize.height);
		((View) rootView()).setMinSize(
			_minSize.width - extraWidth,
			_minSize.height - extraHeight);

		// Grow the window if it is now below its minimum size.
		checkSize();
	}

	/**
	 * Queued on the application's command queue and run later through the delegating owner.
	 */
	public void checkSizeLater() {
		Application.application().performCommandLater(
			_delegatingOwner,
			CHECK_SIZE_CMD,
			null);
	}

	/**
	 * Only ever grows the window, and does not call sizeTo when it already meets the minimum.
	 */
	public void checkSize() {
		Size minSize = minSize();

		int width = Math.max(bounds().width, minSize.width);
		int height = Math.max(bounds().height, minSize.height);

		if (width != bounds().width || height != bounds().height) {
			sizeTo(width, height);
		}
	}

	public Size maxSize() {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		return new Size(d.width, d.height);
	}

	public synchronized void setResizable(boolean resizable) {
		_resizable = resizable;
	}

	/**
	 * Move our bounds onscreen.
	 */
	public void adjustPositionOnscreen() {
		Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		Rect bounds = bounds();
		if (bounds.x < 0) {
			bounds.moveTo(0, bounds.y);
		} else if (bounds.x + bounds.width > sd.width) {
			bounds.moveTo(sd.width - bounds.width, bounds.y);
		}
		if (bounds.y < 0) {
			bounds.moveTo(bounds.x, 0);
		} else if (bounds.y + bounds.height > sd.height) {
			bounds.moveTo(bounds.x, sd.height - bounds.height);
		}
		moveTo(bounds.x, bounds.y);
	}

	public void willSizeBy(Size delta) {
	}

	public void becameMain() {
	}

	public void resignedMain() {
	}

	/**
	 * Backstop in case a message is sent to me which I don't respond to. This
	 * normally indicates a programming error.
	 */
	public void performCommand(String command, Object argument) {
		try {
			super.performCommand(command, argument);
		} catch (NoSuchMethodError e) {
			Debug.println(
				"DingWindow.performCommand(): Unrecognized command \""
					+ command
					+ "\", ignoring.");
		}
	}

	/**
	 * Modal windows never get the icon.
	 */
	private synchronized void _showIcon() {
		if (!_modal) {
			_setIconOnFrame(getAWTFrame());
		}
	}

	private synchronized void _setIconOnFrame(Frame frame) {
		Bitmap bmap = _iconBitmap;
		if (bmap == null) {
			bmap = Bitmap.bitmapNamed(DEFAULT_ICON_NAME);
		}
		int[] pix = new int[bmap.height() * bmap.width()];
		bmap.grabPixels(pix);
		Bitmap bm2 = new Bitmap(pix, bmap.width(), bmap.height());
		if (frame != null) {
			frame.setIconImage(AWTCompatibility.awtImageForBitmap(bm2));
		}
		bm2.flush();
	}
	/**
	 * Applied now only when visible. Otherwise createFrame applies it.
	 */
	public void setIconBitmap(Bitmap bmap) {
		_iconBitmap = bmap;
		if (isVisible()) {
			_showIcon();
		}
	}
	protected FoundationFrame createFrame() {
		FoundationFrame ff = super.createFrame();
		_setIconOnFrame(ff);
		return ff;
	}

	/** Default to our panel */
	protected FoundationPanel createPanel() {
		return new DingPanel();
	}

	/**
		 * Returns the AWT Frame used to implement this window, or null if this window
	 * isn't implemented via a Frame.
		 */
	public Frame getAWTFrame() {
		return AWTCompatibility.awtFrameForRootView(rootView());
	}

	public java.awt.Window getAWTWindow() {
		return AWTCompatibility.awtWindowForExternalWindow(this);
	}

	public java.awt.Insets getAWTInsets() {
		java.awt.Window w = getAWTWindow();
		java.awt.Insets i = null;
		// Uses the real window insets when there is an AWT window. Otherwise it uses fixed
		// estimates: 45 at top with an in-window menu bar, 25 without, and 3 on the other sides.
		if (w != null) {
			i = w.insets();
		} else {
			/** Rough guesses with and without a menu bar in the window. */
			if (PlatformUtils.displaysMenuBarInWindow()
				&& menu() != null)
				i = new java.awt.Insets(45, 3, 3, 3);
				else
					i = new java.awt.Insets(25, 3, 3, 3);
		}
		return i;
	}


}
