// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * An animation: a numbered run of frames advanced by a Timer at frameRate ms per
 * frame; the owner hears of each frame change and of the end of a run.
 * Playback modes: 0 forward once, 1 forward looping, 2 bounce, 3 backward once,
 * 4 backward looping.
 */
public abstract class DrawingSequence extends Image implements Target {
    public static final int FORWARD = 0;
    public static final int FORWARD_LOOP = 1;
    public static final int BOUNCE = 2;
    public static final int BACKWARD = 3;
    public static final int BACKWARD_LOOP = 4;

    private DrawingSequenceOwner owner;
    private int frameRate = 100;
    private int playbackMode = FORWARD;
    private boolean resetOnStop;
    private boolean resetOnStart = true;
    private int currentFrame;
    private int direction = 1;
    private Timer timer;
    private String name;

    public DrawingSequence() {
    }

    public DrawingSequence(DrawingSequenceOwner owner) {
        this.owner = owner;
    }

    /** Number of frames in the sequence. */
    public abstract int frameCount();

    public void setOwner(DrawingSequenceOwner owner) { this.owner = owner; }
    public DrawingSequenceOwner owner() { return owner; }
    public void setName(String name) { this.name = name; }
    public String name() { return name; }

    public void setFrameRate(int ms) {
        frameRate = Math.max(1, ms);
        if (timer != null) timer.setDelay(frameRate);
    }
    public int frameRate() { return frameRate; }
    public void setPlaybackMode(int mode) { playbackMode = mode; }
    public int playbackMode() { return playbackMode; }
    public void setResetOnStop(boolean b) { resetOnStop = b; }
    public boolean doesResetOnStop() { return resetOnStop; }
    public void setResetOnStart(boolean b) { resetOnStart = b; }
    public boolean doesResetOnStart() { return resetOnStart; }

    public int currentFrameNumber() { return currentFrame; }

    public void setCurrentFrameNumber(int n) {
        int count = frameCount();
        if (count <= 0) n = 0;
        else if (n < 0) n = 0;
        else if (n >= count) n = count - 1;
        if (n != currentFrame) {
            currentFrame = n;
            if (owner != null) owner.drawingSequenceFrameChanged(this);
        }
    }

    /** Goes back to the first (or, backwards, the last) frame. */
    public void reset() {
        boolean back = playbackMode == BACKWARD || playbackMode == BACKWARD_LOOP;
        direction = back ? -1 : 1;
        setCurrentFrameNumber(back ? frameCount() - 1 : 0);
    }

    public void start() {
        if (timer != null) return;
        timer = new Timer(this, "nextFrame", frameRate);
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (resetOnStop) reset();
    }

    public boolean isAnimating() { return timer != null; }

    /** Moves one frame on by the playback mode; false when a one-shot run ended. */
    public boolean nextFrame() {
        int count = frameCount();
        if (count <= 1) return playbackMode == FORWARD_LOOP || playbackMode == BACKWARD_LOOP || playbackMode == BOUNCE;
        int n = currentFrame;
        switch (playbackMode) {
            case FORWARD_LOOP: n = (n + 1) % count; break;
            case BACKWARD_LOOP: n = (n - 1 + count) % count; break;
            case BOUNCE:
                if (n + direction < 0 || n + direction >= count) direction = -direction;
                n += direction;
                break;
            case BACKWARD:
                if (n == 0) return false;
                n--;
                break;
            default:
                if (n >= count - 1) return false;
                n++;
        }
        setCurrentFrameNumber(n);
        return true;
    }

    public void performCommand(String command, Object data) {
        if ("nextFrame".equals(command) && timer != null) {
            if (!nextFrame()) {
                if (timer != null) timer.stop();
                timer = null;
                if (owner != null) owner.drawingSequenceCompleted(this);
                if (resetOnStop) reset();
            }
        }
    }
}
