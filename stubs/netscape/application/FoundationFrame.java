// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/** The AWT Frame that holds an ExternalWindow's FoundationPanel. */
public class FoundationFrame extends java.awt.Frame {
    private ExternalWindow externalWindow;

    public FoundationFrame() {
        super();
    }

    public FoundationFrame(String title) {
        super(title);
    }

    public ExternalWindow externalWindow() { return externalWindow; }
    void setExternalWindow(ExternalWindow w) { externalWindow = w; }
}
