/*
 * Provides an undecorated AWT window that shows an IFC RootView held by a StubFoundationPanel and
 * feeds AWT mouse callbacks into the application's event loop. The owner frame is found by walking
 * up from the parent component. When the parent is null, it falls back to the panel of the main
 * root view's external window. Painting turns the AWT clip into an IFC Rect and redraws only that
 * part of the root view. The position given to moveTo is stored and applied again in show, after
 * the native peer exists.
 */
package welrovik.ding.ui2;

import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;

import netscape.application.Application;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;

public class FramelessExternalWindow extends Window {

    private StubFoundationPanel _panel;
    private int _x;
    private int _y;
    private Component _parent;

    private static final Insets INSETS = new Insets(0, 0, 0, 0);

    /**
     * Climbs getParent from the given component and returns the first Frame it finds, or null if
     * the chain holds none.
     */
    private static Frame _findFrame(Component parent) {
        if (parent == null) {
            parent = Application.application().mainRootView().externalWindow().panel();
        }

        while (parent != null) {
            if (parent instanceof Frame) {
                return (Frame) parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    public FramelessExternalWindow(Component parent) {
        // The owner frame has to be computed before super runs, which is why the helper is static.
        // The null fallback is repeated below for _parent.
        super(_findFrame(parent));
        if (parent != null) {
            _parent = parent;
        } else {
            _parent = Application.application().mainRootView().externalWindow().panel();
        }
        _panel = new StubFoundationPanel(this);
    }

    public FramelessExternalWindow() {
        this(null);
    }

    public Component getParentComponent() {
        return _parent;
    }

    public RootView getRootView() {
        StubFoundationPanel panel = getPanel();
        return (RootView) (panel.getRootView());
    }

    public RootView rootView() {
        return getRootView();
    }

    public void setRootView(RootView rootView) {
        getPanel().setRootView(rootView);
    }

    public StubFoundationPanel getPanel() {
        return _panel;
    }

    public StubFoundationPanel panel() {
        return getPanel();
    }

    public void setPanel(StubFoundationPanel panel) {
        _panel = panel;
    }

    /**
     * Calls paint directly, without the background fill that AWT's default update does before
     * painting.
     */
    public void update(Graphics body) {
        paint(body);
    }

    public void paint(Graphics body) {
        // An IFC Graphics for the root view is made on each call and disposed afterward, and only
        // the clipped area is drawn.
        Rectangle rect = body.getClipBounds();
        netscape.application.Graphics view = new netscape.application.Graphics(getRootView());
        getRootView().draw(view, new Rect(rect.x, rect.y, rect.width, rect.height));
        view.dispose();
    }

    public boolean mouseDown(Event event, int x, int y) {
        // Each mouse callback wraps the AWT time, coordinates and modifiers in an IFC MouseEvent
        // of the matching type and returns true, so AWT treats the event as handled.
        _addEvent(new MouseEvent(event.when, MouseEvent.MOUSE_DOWN,
                                 x, y, event.modifiers));
        return true;
    }

    public boolean mouseDrag(Event event, int x, int y) {
        _addEvent(new MouseEvent(event.when, MouseEvent.MOUSE_DRAGGED,
                                 x, y, event.modifiers));
        return true;
    }

    public boolean mouseUp(Event event, int x, int y) {
        _addEvent(new MouseEvent(event.when, MouseEvent.MOUSE_UP,
                                 x, y, event.modifiers));
        return true;
    }

    public boolean mouseEnter(Event event, int x, int y) {
        _addEvent(new MouseEvent(event.when, MouseEvent.MOUSE_ENTERED,
                                 x, y, event.modifiers));
        return true;
    }

    public boolean mouseMove(Event event, int x, int y) {
        _addEvent(new MouseEvent(event.when, MouseEvent.MOUSE_MOVED,
                                 x, y, event.modifiers));
        return true;
    }

    public boolean mouseExit(Event event, int x, int y) {
        _addEvent(new MouseEvent(event.when, MouseEvent.MOUSE_EXITED,
                                 x, y, event.modifiers));
        return true;
    }

    /**
     * An event with no processor is aimed at this window's root view before it is queued on the
     * application's event loop.
     */
    private synchronized void _addEvent(netscape.application.Event event) {
        if (event.processor() == null) {
            event.setProcessor(getRootView());
        }
        Application.application().eventLoop().addEvent(event);
    }

    public Rect getBoundsRect() {
        Rectangle rect = super.bounds();
        return new Rect(rect.x, rect.y, rect.width, rect.height);
    }

    public Size windowSizeForContentSize(int width, int height) {
        // With no insets or title bar, the window is the same size as its content.
        return new Size(width, height);
    }

    public void setMinSize(int width, int height) {
        // Grows but never shrinks: bounds of 100x50 with a minimum of 80x60 give 100x60.
        Rect bounds = getBoundsRect();
        sizeTo(bounds.width > width ? (bounds.width) : (width),
               bounds.height > height ? (bounds.height) : (height));
    }

    public void sizeTo(int width, int height) {
        resize(width, height);
    }

    public void moveTo(int x, int y) {
        // Stored so that show can put the window back here. Before any moveTo both are 0, so show
        // places the window at 0,0.
        _x = x;
        _y = y;
        move(x, y);
    }

    public void show() {
        // addNotify creates the peer first so that reshape acts on a displayable window. The
        // current size is kept, and only the position comes from _x and _y.
        if (!isDisplayable()) {
            addNotify();
        }
        Rectangle rect = super.bounds();
        reshape(_x, _y, rect.width, rect.height);
        super.show();
    }

    public Insets insets() {
        return INSETS;
    }

}
