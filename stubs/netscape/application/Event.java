// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * Something that happened, queued on the EventLoop and handed to its processor
 * on the UI thread. Mouse types are -1..-6, key types -11/-12.
 */
public class Event implements Cloneable {
    protected long timeStamp;
    protected int type;
    protected EventProcessor processor;

    public Event() {
        timeStamp = System.currentTimeMillis();
    }

    public Event(long timeStamp, int type) {
        this.timeStamp = timeStamp;
        this.type = type;
    }

    public int type() { return type; }
    public void setType(int type) { this.type = type; }
    public long timeStamp() { return timeStamp; }
    public void setTimeStamp(long t) { timeStamp = t; }
    public EventProcessor processor() { return processor; }
    public void setProcessor(EventProcessor p) { processor = p; }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String toString() {
        return getClass().getName() + "[type=" + type + "]";
    }
}
