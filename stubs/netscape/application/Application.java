// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import netscape.util.Vector;

/**
 * The program: one instance, reachable from any thread with application().
 * run() calls init() and then processes the EventLoop on the calling thread
 * (the UI thread) until stopRunning(). Commands from other threads reach
 * the UI thread through performCommandLater/AndWait.
 */
public class Application implements EventProcessor, Runnable {
    private static Application application;
    private static Thread uiThread;

    private EventLoop eventLoop = new EventLoop();
    private RootView mainRootView;
    private Vector externalWindows = new Vector();
    private Vector dirtyRoots = new Vector();
    private Vector modalStack = new Vector();   // of Object[] { View, Long }
    private long showCounter;
    private boolean running;

    public Application() {
        application = this;
    }

    public static Application application() { return application; }

    /** True on the thread that runs the event loop (or any thread before it starts). */
    static boolean isUIThread() {
        return uiThread == null || Thread.currentThread() == uiThread;
    }

    public EventLoop eventLoop() { return eventLoop; }

    /** Hook: set the program up; runs on the UI thread before events are processed. */
    public void init() {
    }

    /** Hook: called after the event loop stopped. */
    public void cleanup() {
    }

    public void run() {
        uiThread = Thread.currentThread();
        running = true;
        init();
        if (running) eventLoop.run();
        running = false;
        cleanup();
    }

    public void stopRunning() {
        running = false;
        eventLoop.stopRunning();
    }

    public boolean isRunning() { return running; }

    /** Hook: called on the UI thread before each event is processed. */
    public void willProcessEvent(Event event) {
    }

    /** Hook: called on the UI thread after each event was processed. */
    public void didProcessEvent(Event event) {
    }

    /** Events whose processor is the application itself are swallowed. */
    public void processEvent(Event event) {
    }

    /* Commands across threads */

    private static class CommandEvent extends Event implements EventProcessor {
        Target target;
        String command;
        Object data;
        boolean done;
        Throwable failure;

        CommandEvent(Target target, String command, Object data) {
            this.target = target;
            this.command = command;
            this.data = data;
            setProcessor(this);
        }

        public void processEvent(Event e) {
            try {
                target.performCommand(command, data);
            } catch (RuntimeException ex) {
                failure = ex;
                throw ex;
            } catch (Error ex) {
                failure = ex;
                throw ex;
            } finally {
                synchronized (this) {
                    done = true;
                    notifyAll();
                }
            }
        }
    }

    public void performCommandLater(Target target, String command, Object data) {
        eventLoop.addEvent(new CommandEvent(target, command, data));
    }

    /** With ignorePrevious, a same target+command still queued is dropped first. */
    public void performCommandLater(Target target, String command, Object data, boolean ignorePrevious) {
        if (ignorePrevious) {
            Object[] queued = eventLoop.queuedEvents();
            for (int i = 0; i < queued.length; i++) {
                if (!(queued[i] instanceof CommandEvent)) continue;
                CommandEvent ce = (CommandEvent) queued[i];
                if (ce.target == target && command != null && command.equals(ce.command))
                    eventLoop.removeEvent(ce);
            }
        }
        performCommandLater(target, command, data);
    }

    /** Runs the command on the UI thread and waits until it is done. */
    public void performCommandAndWait(Target target, String command, Object data) {
        if (isUIThread()) {
            target.performCommand(command, data);
            return;
        }
        CommandEvent ce = new CommandEvent(target, command, data);
        eventLoop.addEvent(ce);
        synchronized (ce) {
            while (!ce.done) {
                try {
                    ce.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /* Windows and drawing */

    public RootView mainRootView() { return mainRootView; }
    public void setMainRootView(RootView root) { mainRootView = root; }

    /** The windows now shown. */
    public Vector externalWindows() {
        return (Vector) externalWindows.clone();
    }

    void addExternalWindow(ExternalWindow w) {
        if (!externalWindows.contains(w)) externalWindows.addElement(w);
        if (mainRootView == null) mainRootView = w.rootView();
    }

    void removeExternalWindow(ExternalWindow w) {
        externalWindows.removeElement(w);
    }

    synchronized long nextShowSequence() { return ++showCounter; }

    void rootNeedsDrawing(RootView root) {
        synchronized (dirtyRoots) {
            if (dirtyRoots.indexOfIdentical(root) < 0) dirtyRoots.addElement(root);
        }
        if (!isUIThread()) eventLoop.addEvent(new Event());  // wake the loop to draw
    }

    /** Redraws every root view with a dirty area (UI thread). */
    public void drawAllDirtyViews() {
        Object[] roots;
        synchronized (dirtyRoots) {
            roots = dirtyRoots.elementArray();
            dirtyRoots.removeAllElements();
        }
        for (int i = 0; i < roots.length; i++) {
            RootView r = (RootView) roots[i];
            if (r.hasDirtyRect()) r.drawDirtyViews();
        }
    }

    /* Modal sessions */

    /** While active, input goes only to the view's root and to windows shown later. */
    public void beginModalSessionForView(View view) {
        modalStack.addElement(new Object[] { view, Long.valueOf(nextShowSequence()) });
    }

    public void endModalSessionForView(View view) {
        for (int i = modalStack.size() - 1; i >= 0; i--) {
            if (((Object[]) modalStack.elementAt(i))[0] == view) {
                modalStack.removeElementAt(i);
                return;
            }
        }
    }

    /** Whether input events for this root pass the current modal session. */
    boolean acceptsInputFor(RootView root) {
        if (modalStack.size() == 0) return true;
        Object[] top = (Object[]) modalStack.lastElement();
        View v = (View) top[0];
        RootView modalRoot = v instanceof RootView ? (RootView) v : v.rootView();
        if (root == modalRoot) return true;
        return root.showSequence > ((Long) top[1]).longValue();
    }

    /* Clipboard */

    /** The system clipboard's text, or "" when there is none. */
    public static String clipboardText() {
        try {
            java.awt.datatransfer.Clipboard cb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
            Object s = cb.getData(java.awt.datatransfer.DataFlavor.stringFlavor);
            return s == null ? "" : s.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static void setClipboardText(String text) {
        try {
            java.awt.datatransfer.StringSelection sel = new java.awt.datatransfer.StringSelection(text == null ? "" : text);
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
        } catch (Throwable e) {
            // no clipboard available (headless): nothing to set
        }
    }
}
