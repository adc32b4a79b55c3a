// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

import java.util.LinkedList;

/**
 * The queue of Events for the UI thread. addEvent may be called from any
 * thread; processEvent runs on the UI thread: Application.willProcessEvent,
 * then the event's processor, then a redraw of the dirty views.
 */
public class EventLoop implements Runnable {
    private final LinkedList queue = new LinkedList();
    private boolean running;

    public EventLoop() {
    }

    public void addEvent(Event event) {
        if (event == null) return;
        synchronized (queue) {
            queue.addLast(event);
            queue.notifyAll();
        }
    }

    public void removeEvent(Event event) {
        synchronized (queue) {
            queue.remove(event);
        }
    }

    /** Waits for and removes the next event. */
    public Event getNextEvent() {
        synchronized (queue) {
            while (queue.isEmpty()) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return (Event) queue.removeFirst();
        }
    }

    /** Like getNextEvent, but gives null after waiting ms milliseconds. */
    Event getNextEvent(long ms) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                try {
                    queue.wait(ms);
                } catch (InterruptedException e) {
                }
            }
            return queue.isEmpty() ? null : (Event) queue.removeFirst();
        }
    }

    /** The next event, left in the queue, or null. */
    public Event peekNextEvent() {
        synchronized (queue) {
            return queue.isEmpty() ? null : (Event) queue.getFirst();
        }
    }

    public int eventCount() {
        synchronized (queue) {
            return queue.size();
        }
    }

    /** A snapshot of the queued events, oldest first. */
    Object[] queuedEvents() {
        synchronized (queue) {
            return queue.toArray();
        }
    }

    /** Handles one event on the calling (UI) thread. */
    public void processEvent(Event event) {
        if (event == null) return;
        Application app = Application.application();
        try {
            if (app != null) app.willProcessEvent(event);
            EventProcessor p = event.processor();
            if (p != null) p.processEvent(event);
            if (app != null) app.didProcessEvent(event);
        } finally {
            if (app != null) app.drawAllDirtyViews();
        }
    }

    /** Handles one event; a RuntimeException it throws is reported and skipped (the modal loops). */
    void processEventReporting(Event event) {
        try {
            processEvent(event);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /** Processes events until stopRunning(); an exception in one event is reported and skipped. */
    public void run() {
        synchronized (this) {
            running = true;
        }
        while (isRunning()) {
            Event e = getNextEvent(500);
            if (e == null) continue;
            try {
                processEvent(e);
            } catch (Throwable t) {
                if (t instanceof ThreadDeath) throw (ThreadDeath) t;
                t.printStackTrace();
            }
        }
    }

    public synchronized boolean isRunning() { return running; }

    public void stopRunning() {
        synchronized (this) {
            running = false;
        }
        addEvent(new Event());
    }
}
