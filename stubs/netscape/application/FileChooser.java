// Stand-in for the Netscape IFC netscape.application library: a small working replacement written from this project's callers.
package netscape.application;

/**
 * Asks the user for a file with java.awt.FileDialog: mode 0 to open, 1 to
 * save. showModally blocks (the UI thread keeps handling events meanwhile)
 * until the dialog closes; then file() is the chosen name, or null when
 * cancelled, and directory() its folder (ending with a separator).
 */
public class FileChooser {
    public static final int LOAD_TYPE = 0;
    public static final int SAVE_TYPE = 1;

    private RootView rootView;
    private String title;
    private int type;
    private String directory;
    private String file;

    public FileChooser(RootView rootView, String title, int type) {
        this.rootView = rootView;
        this.title = title == null ? "" : title;
        this.type = type;
    }

    public void setTitle(String title) { this.title = title == null ? "" : title; }
    public String title() { return title; }
    public int type() { return type; }
    public void setDirectory(String directory) { this.directory = directory; }
    public String directory() { return directory; }
    public void setFile(String file) { this.file = file; }
    public String file() { return file; }

    public void showModally() {
        final java.awt.FileDialog dialog;
        java.awt.Frame spare = null;     // a parent made here, when the root view has no frame
        try {
            java.awt.Frame parent = AWTCompatibility.awtFrameForRootView(rootView);
            if (parent == null) parent = spare = new java.awt.Frame();
            dialog = new java.awt.FileDialog(parent, title,
                    type == SAVE_TYPE ? java.awt.FileDialog.SAVE : java.awt.FileDialog.LOAD);
        } catch (java.awt.HeadlessException e) {
            file = null;
            return;
        }
        if (directory != null) dialog.setDirectory(directory);
        if (file != null) dialog.setFile(file);

        Application app = Application.application();
        if (app == null || !app.isRunning() || !Application.isUIThread()) {
            dialog.setVisible(true);     // blocks this thread until closed
        } else {
            // The dialog blocks a helper thread; this (UI) thread keeps handling events.
            final boolean[] done = new boolean[1];
            final EventLoop loop = app.eventLoop();
            Thread t = new Thread("FileChooser") {
                public void run() {
                    try {
                        dialog.setVisible(true);
                    } finally {
                        synchronized (done) {
                            done[0] = true;
                        }
                        loop.addEvent(new Event());   // wakes the loop below
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            while (app.isRunning()) {
                synchronized (done) {
                    if (done[0]) break;
                }
                Event e = loop.getNextEvent(250);
                if (e == null) continue;
                loop.processEventReporting(e);
            }
        }
        file = dialog.getFile();
        String dir = dialog.getDirectory();
        if (dir != null && !dir.endsWith(java.io.File.separator)) dir = dir + java.io.File.separator;
        if (dir != null) directory = dir;
        dialog.dispose();
        if (spare != null) spare.dispose();
    }
}
