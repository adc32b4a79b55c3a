// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * Sends performCommand(command, data) to its target every delay ms, on the UI
 * thread (through the application's EventLoop), until stop(). Ticks that find the
 * previous one still queued are dropped.
 */
public class Timer implements EventProcessor {
    private static java.util.Timer scheduler;

    private Target target;
    private String command;
    private Object data;
    private int delay;
    private int initialDelay;
    private boolean repeats = true;
    private java.util.TimerTask task;
    private boolean pending;

    public Timer(Target target, String command, int delay) {
        this.target = target;
        this.command = command;
        this.delay = delay;
        this.initialDelay = delay;
    }

    private static synchronized java.util.Timer scheduler() {
        if (scheduler == null) scheduler = new java.util.Timer("IFC Timer", true);
        return scheduler;
    }

    public synchronized void start() {
        if (task != null) return;
        task = new java.util.TimerTask() {
            public void run() { tick(this); }
        };
        long first = Math.max(1, initialDelay);
        if (repeats) scheduler().schedule(task, first, Math.max(1, delay));
        else scheduler().schedule(task, first);
    }

    public synchronized void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    public synchronized boolean isRunning() { return task != null; }

    /** Runs on the scheduler thread: queue one tick on the UI thread. */
    private void tick(java.util.TimerTask t) {
        synchronized (this) {
            if (t != task || pending) return;
            pending = true;
        }
        Application app = Application.application();
        TimerEvent e = new TimerEvent(t);
        if (app != null) app.eventLoop().addEvent(e);
        else processEvent(e);
    }

    /** Called on the UI thread with the queued tick. */
    public void processEvent(Event event) {
        java.util.TimerTask t = ((TimerEvent) event).task;
        Target tg;
        synchronized (this) {
            pending = false;
            if (t != task) return;
            if (!repeats) task = null;
            tg = target;
        }
        if (tg != null) tg.performCommand(command, data);
    }

    private class TimerEvent extends Event {
        java.util.TimerTask task;

        TimerEvent(java.util.TimerTask task) {
            this.task = task;
            setProcessor(Timer.this);
        }
    }

    public synchronized void setTarget(Target target) { this.target = target; }
    public synchronized Target target() { return target; }
    public void setCommand(String command) { this.command = command; }
    public String command() { return command; }
    public void setData(Object data) { this.data = data; }
    public Object data() { return data; }

    /** Changes the period; a running timer restarts with it. */
    public synchronized void setDelay(int delay) {
        this.delay = delay;
        this.initialDelay = delay;
        if (task != null) {
            stop();
            start();
        }
    }
    public int delay() { return delay; }
    public void setInitialDelay(int ms) { initialDelay = ms; }
    public int initialDelay() { return initialDelay; }
    public void setRepeats(boolean r) { repeats = r; }
    public boolean repeats() { return repeats; }
}
