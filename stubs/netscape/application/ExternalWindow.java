// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.WindowAdapter;

/**
 * A top-level window: a FoundationFrame (created by createFrame() when first
 * needed) holding a FoundationPanel (from createPanel()) that shows a RootView.
 * bounds() is the outer frame; contentSize() the panel. Type 0 is undecorated.
 * The WindowOwner hears of every show, hide and resize; Will* may veto.
 */
public class ExternalWindow implements Window, Target {
    public static final int BLANK_TYPE = 0;
    public static final int TITLE_TYPE = 1;

    private int type;
    private FoundationPanel panel;
    private FoundationFrame frame;
    private Rect bounds = new Rect(0, 0, 300, 200);
    private String title = "";
    private WindowOwner owner;
    private boolean resizable = true;
    private boolean visible;
    private Size minSize;
    private Object menu;

    public ExternalWindow() {
        this(TITLE_TYPE);
    }

    public ExternalWindow(int type) {
        this.type = type;
        panel = createPanel();
        panel.setExternalWindow(this);
        panel.setRootView(new RootView());
    }

    /** Hook: the panel that shows the root view. */
    protected FoundationPanel createPanel() {
        return new FoundationPanel();
    }

    /** Hook: the AWT frame, called once when the native window is first needed. */
    protected FoundationFrame createFrame() {
        FoundationFrame f = new FoundationFrame(title);
        return f;
    }

    /** The frame, created (with its native peer) on first use. */
    FoundationFrame frame() {
        if (frame != null) return frame;
        FoundationFrame f;
        try {
            f = createFrame();
        } catch (RuntimeException e) {
            e.printStackTrace();
            f = new FoundationFrame(title);
        }
        frame = f;
        f.setExternalWindow(this);
        if (type == BLANK_TYPE && !f.isDisplayable()) f.setUndecorated(true);
        f.setTitle(title);
        f.setResizable(resizable);
        f.setLayout(new BorderLayout());
        f.add(panel, BorderLayout.CENTER);
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                postCommand("userClose");
            }
            public void windowActivated(java.awt.event.WindowEvent e) {
                postCommand("becameMain");
            }
            public void windowDeactivated(java.awt.event.WindowEvent e) {
                postCommand("resignedMain");
            }
        });
        f.addComponentListener(new ComponentAdapter() {
            public void componentMoved(java.awt.event.ComponentEvent e) { frameMoved(); }
            public void componentResized(java.awt.event.ComponentEvent e) { frameMoved(); }
        });
        if (minSize != null) f.setMinimumSize(new java.awt.Dimension(minSize.width, minSize.height));
        f.addNotify();
        f.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
        f.validate();
        return f;
    }

    private void postCommand(String cmd) {
        Application app = Application.application();
        if (app != null) app.performCommandLater(this, cmd, null);
    }

    /** AWT moved or resized the frame: keep bounds() current. */
    private void frameMoved() {
        FoundationFrame f = frame;
        if (f == null || !visible) return;
        java.awt.Rectangle r = f.getBounds();
        synchronized (boundsLock) {
            bounds.setBounds(r.x, r.y, r.width, r.height);
        }
    }

    /** The user resized the frame (UI thread): tell the owner. */
    void userResized(Size delta) {
        if (owner != null) owner.windowWillSizeBy(this, delta);
    }

    private java.awt.Insets insets() {
        FoundationFrame f = frame;
        return f == null ? new java.awt.Insets(0, 0, 0, 0) : f.getInsets();
    }

    /* Window */

    public FoundationPanel panel() { return panel; }
    public RootView rootView() { return panel.rootView(); }
    public void addSubview(View view) { rootView().addSubview(view); }

    // The project locks its windows (DingWindow.showSynchronously) while a modal loop runs, so
    // the AWT thread must never lock the window itself.
    private final Object boundsLock = new Object();

    public Rect bounds() {
        synchronized (boundsLock) {
            return new Rect(bounds);
        }
    }

    public Size contentSize() {
        java.awt.Insets i = insets();
        Rect b = bounds();
        return new Size(b.width - i.left - i.right, b.height - i.top - i.bottom);
    }

    public Size windowSizeForContentSize(int width, int height) {
        frame();
        java.awt.Insets i = insets();
        return new Size(width + i.left + i.right, height + i.top + i.bottom);
    }

    /** Moves and sizes the frame; a size change is first offered to the owner. */
    public void setBounds(int x, int y, int width, int height) {
        int dw = width - bounds.width, dh = height - bounds.height;
        if ((dw != 0 || dh != 0) && owner != null) {
            Size d = new Size(dw, dh);
            owner.windowWillSizeBy(this, d);
            width = bounds.width + d.width;
            height = bounds.height + d.height;
        }
        synchronized (boundsLock) {
            bounds.setBounds(x, y, width, height);
        }
        if (frame != null) {
            frame.setBounds(x, y, width, height);
            frame.validate();
        }
        Size cs = contentSize();
        RootView r = rootView();
        if (r != null) r.sizeTo(cs.width, cs.height);
    }

    public void setBounds(Rect r) { setBounds(r.x, r.y, r.width, r.height); }
    public void moveTo(int x, int y) { Rect b = bounds(); setBounds(x, y, b.width, b.height); }
    public void moveBy(int dx, int dy) { Rect b = bounds(); setBounds(b.x + dx, b.y + dy, b.width, b.height); }
    public void sizeTo(int w, int h) { Rect b = bounds(); setBounds(b.x, b.y, w, h); }
    public void sizeBy(int dw, int dh) { Rect b = bounds(); setBounds(b.x, b.y, b.width + dw, b.height + dh); }

    /** Centres the window on the screen. */
    public void center() {
        java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        Rect b = bounds();
        moveTo((d.width - b.width) / 2, (d.height - b.height) / 2);
    }

    public void setMinSize(int width, int height) {
        minSize = new Size(width, height);
        if (frame != null) frame.setMinimumSize(new java.awt.Dimension(width, height));
        Rect b = bounds();
        if (b.width < width || b.height < height)
            sizeTo(Math.max(b.width, width), Math.max(b.height, height));
    }

    public Size minSize() { return minSize == null ? new Size(0, 0) : new Size(minSize); }

    public void setTitle(String t) {
        title = t == null ? "" : t;
        if (frame != null) frame.setTitle(title);
    }
    public String title() { return title; }

    public void setOwner(WindowOwner owner) { this.owner = owner; }
    public WindowOwner owner() { return owner; }

    public void setResizable(boolean flag) {
        resizable = flag;
        if (frame != null) frame.setResizable(flag);
    }
    public boolean isResizable() { return resizable; }

    public int type() { return type; }
    public Object menu() { return menu; }
    public void setMenu(Object menu) { this.menu = menu; }

    public boolean isVisible() { return visible; }

    /* Show and hide */

    public void show() {
        if (visible) {
            moveToFront();
            return;
        }
        if (owner != null && !owner.windowWillShow(this)) return;
        Application app = Application.application();
        FoundationFrame f = frame();
        Rect b = bounds();
        f.setBounds(b.x, b.y, b.width, b.height);
        f.validate();
        RootView r = rootView();
        if (app != null) r.showSequence = app.nextShowSequence();
        Size cs = contentSize();
        r.sizeTo(cs.width, cs.height);
        r.setDirty(true);
        visible = true;
        if (app != null) app.addExternalWindow(this);
        f.setVisible(true);
        panel.requestFocus();
        if (r.focusedView() == null && r.defaultSelectedView() != null)
            r.setFocusedView(r.defaultSelectedView());
        if (Application.isUIThread()) r.drawDirtyViews();
        if (owner != null) owner.windowDidShow(this);
    }

    /**
     * Shows the window and, on the UI thread, processes events until it is
     * hidden (input to windows shown before it is dropped meanwhile). From
     * another thread it shows the window through the UI thread and waits.
     */
    public void showModally() {
        Application app = Application.application();
        if (app == null || !Application.isUIThread()) {
            if (app != null) app.performCommandAndWait(this, "show", null);
            else show();
            while (visible) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            return;
        }
        show();
        if (!visible) return;
        RootView r = rootView();
        app.beginModalSessionForView(r);
        try {
            EventLoop loop = app.eventLoop();
            while (visible && app.isRunning()) {
                Event e = loop.getNextEvent(250);
                if (e == null) continue;
                loop.processEventReporting(e);
            }
        } finally {
            app.endModalSessionForView(r);
        }
    }

    public void hide() {
        if (!visible) return;
        if (owner != null && !owner.windowWillHide(this)) return;
        visible = false;
        if (frame != null) frame.setVisible(false);
        Application app = Application.application();
        if (app != null) {
            app.removeExternalWindow(this);
            app.eventLoop().addEvent(new Event());   // lets a modal loop see the hide
        }
        if (owner != null) owner.windowDidHide(this);
    }

    /** Hides the window and frees its native resources (it may be shown again). */
    public void dispose() {
        hide();
        if (frame != null) frame.dispose();
    }

    public void moveToFront() {
        if (frame != null) frame.toFront();
    }

    public void moveToBack() {
        if (frame != null) frame.toBack();
    }

    /** Commands: show, hide, showModally, moveToFront, and the frame's own notices. */
    public void performCommand(String command, Object data) {
        if ("show".equals(command)) show();
        else if ("hide".equals(command)) hide();
        else if ("showModally".equals(command)) showModally();
        else if ("moveToFront".equals(command)) moveToFront();
        else if ("userClose".equals(command)) hide();
        else if ("becameMain".equals(command)) {
            Application app = Application.application();
            if (app != null && visible) app.setMainRootView(rootView());
            if (owner != null) owner.windowDidBecomeMain(this);
        } else if ("resignedMain".equals(command)) {
            if (owner != null) owner.windowDidResignMain(this);
        }
    }

    public String toString() {
        return getClass().getName() + "[" + title + ", " + bounds + "]";
    }
}
