package welrovik.ding.client;

/** Thrown in the event of a malformed configuration file. */
public class VizodexFormatException extends RuntimeException {

    /**
     * Unchecked; read() and write() catch it and return false.
     */
    public VizodexFormatException() { super(); }

    public VizodexFormatException(String msg) { super(msg); }

}
