// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import java.awt.event.ComponentAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The AWT Panel that shows a RootView. Its AWT listeners turn mouse and key
 * input into IFC events queued for the UI thread (processor: the RootView),
 * and paint() only copies the RootView's off-screen buffer, so view code never
 * runs on the AWT thread.
 */
public class FoundationPanel extends java.awt.Panel {
    private RootView rootView;
    private ExternalWindow externalWindow;

    public FoundationPanel() {
        super(null);
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        Listener l = new Listener();
        addMouseListener(l);
        addMouseMotionListener(l);
        addKeyListener(l);
        addComponentListener(new ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent e) {
                post(new ResizeEvent());
            }
        });
    }

    /** A panel of the given size that shows a new RootView of the same size. */
    public FoundationPanel(int width, int height) {
        this();
        resize(width, height);
        setRootView(new RootView());
        rootView.bounds.sizeTo(width, height);
    }

    public RootView rootView() { return rootView; }

    /** Shows the root view in this panel (replacing the previous one). */
    public void setRootView(RootView root) {
        if (rootView != null && rootView != root) {
            rootView.setPanel(null);
            rootView.setExternalWindow(null);
        }
        rootView = root;
        if (root == null) return;
        root.setPanel(this);
        root.setExternalWindow(externalWindow);
        Application app = Application.application();
        if (app != null) root.showSequence = app.nextShowSequence();
        // Installing a root view gives it the panel's size without a resize notice.
        if (externalWindow != null) {
            Size cs = externalWindow.contentSize();
            root.bounds.sizeTo(cs.width, cs.height);
        } else if (getWidth() > 0 && getHeight() > 0) {
            root.bounds.sizeTo(getWidth(), getHeight());
        }
        root.setDirty(true);
    }

    public ExternalWindow externalWindow() { return externalWindow; }

    void setExternalWindow(ExternalWindow w) {
        externalWindow = w;
        if (rootView != null) rootView.setExternalWindow(w);
    }

    public void addNotify() {
        super.addNotify();
        if (rootView != null) rootView.setDirty(true);
    }

    public void update(java.awt.Graphics g) {
        paint(g);
    }

    /** Copies the root view's buffer; asks for a full redraw when there is none. */
    public void paint(java.awt.Graphics g) {
        RootView r = rootView;
        if (r == null) return;
        if (!r.copyBufferTo(g)) r.setDirty(true);
    }

    /** Queues an event for the UI thread, for this panel's root view. */
    void post(Event e) {
        Application app = Application.application();
        if (app == null || rootView == null) return;
        if (e.processor() == null) e.setProcessor(rootView);
        app.eventLoop().addEvent(e);
    }

    /** Brings the root view (and the window's bounds) to the panel's new size, on the UI thread. */
    private class ResizeEvent extends Event implements EventProcessor {
        ResizeEvent() {
            setProcessor(this);
        }

        public void processEvent(Event e) {
            RootView r = rootView;
            if (r == null) return;
            int w = getWidth(), h = getHeight();
            if (externalWindow != null && (w != r.width() || h != r.height())) {
                Size delta = new Size(w - r.width(), h - r.height());
                externalWindow.userResized(delta);
            }
            r.panelResized(w, h);
        }
    }

    /** AWT masks 1 shift, 2 ctrl, 4 meta (also right button), 8 alt (also middle button). */
    static int modifiers(java.awt.event.InputEvent e) {
        return e.getModifiers() & 15;
    }

    /** AWT 1.0 code of a key that sends no character, or 0. */
    static int specialKey(int code) {
        switch (code) {
            case java.awt.event.KeyEvent.VK_HOME: return KeyEvent.HOME;
            case java.awt.event.KeyEvent.VK_END: return KeyEvent.END;
            case java.awt.event.KeyEvent.VK_PAGE_UP: return KeyEvent.PGUP;
            case java.awt.event.KeyEvent.VK_PAGE_DOWN: return KeyEvent.PGDN;
            case java.awt.event.KeyEvent.VK_UP: case java.awt.event.KeyEvent.VK_KP_UP: return KeyEvent.UP_ARROW;
            case java.awt.event.KeyEvent.VK_DOWN: case java.awt.event.KeyEvent.VK_KP_DOWN: return KeyEvent.DOWN_ARROW;
            case java.awt.event.KeyEvent.VK_LEFT: case java.awt.event.KeyEvent.VK_KP_LEFT: return KeyEvent.LEFT_ARROW;
            case java.awt.event.KeyEvent.VK_RIGHT: case java.awt.event.KeyEvent.VK_KP_RIGHT: return KeyEvent.RIGHT_ARROW;
            case java.awt.event.KeyEvent.VK_INSERT: return KeyEvent.INSERT;
            case java.awt.event.KeyEvent.VK_DELETE: return KeyEvent.DELETE_KEY;
            default:
                if (code >= java.awt.event.KeyEvent.VK_F1 && code <= java.awt.event.KeyEvent.VK_F12)
                    return KeyEvent.F1 + (code - java.awt.event.KeyEvent.VK_F1);
                return 0;
        }
    }

    private class Listener implements MouseListener, MouseMotionListener, KeyListener {
        private void mouse(java.awt.event.MouseEvent e, int type) {
            post(new MouseEvent(e.getWhen(), type, e.getX(), e.getY(), modifiers(e)));
        }

        public void mousePressed(java.awt.event.MouseEvent e) {
            requestFocusInWindow();
            mouse(e, MouseEvent.MOUSE_DOWN);
        }
        public void mouseReleased(java.awt.event.MouseEvent e) { mouse(e, MouseEvent.MOUSE_UP); }
        public void mouseClicked(java.awt.event.MouseEvent e) {
        }
        public void mouseEntered(java.awt.event.MouseEvent e) { mouse(e, MouseEvent.MOUSE_ENTERED); }
        public void mouseExited(java.awt.event.MouseEvent e) { mouse(e, MouseEvent.MOUSE_EXITED); }
        public void mouseDragged(java.awt.event.MouseEvent e) { mouse(e, MouseEvent.MOUSE_DRAGGED); }
        public void mouseMoved(java.awt.event.MouseEvent e) { mouse(e, MouseEvent.MOUSE_MOVED); }

        public void keyPressed(java.awt.event.KeyEvent e) {
            int k = specialKey(e.getKeyCode());
            if (k != 0) post(new KeyEvent(e.getWhen(), k, modifiers(e), true));
        }

        public void keyTyped(java.awt.event.KeyEvent e) {
            char c = e.getKeyChar();
            if (c == java.awt.event.KeyEvent.CHAR_UNDEFINED || c == 127) return;
            post(new KeyEvent(e.getWhen(), c, modifiers(e), true));
        }

        public void keyReleased(java.awt.event.KeyEvent e) {
            int k = specialKey(e.getKeyCode());
            if (k == 0) {
                char c = e.getKeyChar();
                if (c == java.awt.event.KeyEvent.CHAR_UNDEFINED) return;
                k = c;
            }
            post(new KeyEvent(e.getWhen(), k, modifiers(e), false));
        }
    }
}
