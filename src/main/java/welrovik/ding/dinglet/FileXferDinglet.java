package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.FileComposer;
import welrovik.ding.ui2.FileDisplayer;
import welrovik.ding.ui2.FileHandler;
import welrovik.ding.ui2.FileProgressDialog;
import welrovik.ding.ui2.ProgressAdmirer;
import welrovik.ding.ui2.ProgressDialog;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.Phrame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import jgl.Array;
import jgl.Container;
import jgl.HashMap;
import jgl.Pair;

import netscape.application.Bitmap;

/**
 * FileXferDinglet does file transfers between peers.
 * Remember, when you move messages or files around,
 * a dinglet <em>is not</em> an entity that is moved around
 * but rather a representation of that entity.
 * A dinglet acts either as a control channel or as a data channel,
 * delegating the work to a client or server helper.
 */
public class FileXferDinglet extends Dinglet implements ProgressAdmirer, Runnable {
    public static final String DINGLET_TYPE = "FILEXFER";
    public static final String DINGLET_KIND = "File Transfer";
    public static final String FILENAME_KEY = "filename";
    public static final String SESSION_ID = "FileXferSessionId";
    public static final String FILENAME_PREFIX = "Filename";
    public static final String FILESIZE_PREFIX = "Filesize";
    public static final String CANCEL_MSG = "cancel";
    public static final String DONE_MSG = "done";
    protected FileProgressDialog progress;
    protected File myFile;
    protected String myFilename;    // remembers the name of the file
    protected String _myFileSize;
    /**
     * Shared by all instances: maps a session ID to its control dinglet. Entries are removed on
     * first lookup.
     */
    private static HashMap _sessions = new HashMap();

    private static final boolean CONTROL = true;
    private static final boolean DATA = false;

    // if true, then this is a control channel
    boolean _type = CONTROL;
    /**
     * Null until handleRequest or _dosend creates it. weDidCancel, theyDidCancel and
     * takeOverStreams all call through it without checking.
     */
    FileXferComponent _helper;

    FileXferDinglet _controlChannel;
    FileXferDinglet _dataChannel;
    Array _files;
    String _sessionID;
    String _saveDir = ".";
    String _saveFileName;

    public FileXferDinglet() {
        // new FileXferDinglets get created on receipt and on composition.
    }

    // creates the data channel dinglet for a session
    private FileXferDinglet(Array files, PeerVizCard peer, String sessionID) {
        Debug.println("%% Constructing a FileXferDinglet for a DataClient role: " + this);
        _files = files;
        _type = DATA;
        _sessionID = sessionID;
        _controlChannel = FileXferDinglet.locateControlDingletForSession(sessionID);
        primaryPeer = peer;
    }

    /**
     * Called by the progress dialog, which this dinglet registers with in getProgressReporter. It
     * cancels this channel first, so the end of stream the peer's answer brings is not taken for a
     * lost connection, then the linked control and data channels.
     */
    public void actionCancelled() {
        Debug.println("%% FileXferDinglet received actionCancelled");
        weDidCancel();
        if (_controlChannel != null) {
            _controlChannel.weDidCancel();
        }
        if (_dataChannel != null) {
            _dataChannel.weDidCancel();
        }
    }

    // tell client or server that we have cancelled
    public void weDidCancel() {
        Debug.println("_type " + _type + " gets weDidCancel");
        _helper.weDidCancel();
    }

    // tell client or server that the other side has cancelled
    public void theyDidCancel() {
        Debug.println("_type " + _type + " gets theyDidCancel");
        // A control channel forwards the peer's cancel to its data channel so both helpers stop.
        if (_type == CONTROL && _dataChannel != null) {
            _dataChannel.theyDidCancel();
        }
        _helper.theyDidCancel();
    }

    // tells the helper to "pick up" the streams and start sending
    // (if we're the data client) or receiving (if we're the data
    // server) the actual data.
    public void takeOverStreams(InputStream ids, OutputStream ods) {
        _helper.takeOverStreams(ids, ods);
    }

    /**
     * Takes the properties of the arriving message and handles
     * the request with either a data server or a control server helper.
     */
    public PeerCPResponse handleRequest(PeerCPRequest request) {
        // Properties are taken before the helper is chosen, whichever role results.
        takePropertiesFromMessage(request);

        // a data request is dispatched by the server if the message contains a
        // session id in the headers.  without one, this dinglet is the
        // ControlServer.

        if (request.getHeader(SESSION_ID) != null) {
            Debug.println("%% Making a FileXferDataServer helper.");
            _helper = new FileXferDataServer(this);
        } else {
            Debug.println("%% Making a FileXferControlServer helper.");
            _helper = new FileXferControlServer(this);
        }

        return ((PeerCPHandler) _helper).handleRequest(request);
    }

    public void send() {
        // Runs the send on its own thread so the caller is not blocked by connecting.
        new Thread(this).start();
    }

    public void run() {
        _dosend();
    }

    public void openFrom(Dinglet prevDing) {
        FileDisplayer fd = new FileDisplayer(this);
        fd.setMessageText(messageText());
        if (myFilename != null) {
            fd.setFilename(myFilename);
        } else {
            fd.setFilename("unknown");
        }
        if (_myFileSize != null) {
            // Shown in whole kilobytes, rounded down: "1500" shows as "1". A non-numeric size
            // throws NumberFormatException.
            long fs = Long.parseLong(_myFileSize) / 1024;
            fd.setFileSizeString(Long.toString(fs));
        } else {
            fd.setFileSizeString("??");
        }
        ((EventDisplayer) fd).show();
    }

    /**
     * Sends the files through a data client helper if this is a data
     * channel, or through a control client helper otherwise.
     *
     * @see FileXferDataClient#send()
     */
    public void _dosend() {
        // A null or empty file list only raises an alert; no connection is made.
        if (_files != null && _files.size() > 0) {
            try {
                PeerCPClientConnection peer = new PeerCPClientConnection(primaryPeer);
                if (_type == DATA) {
                    Debug.println("%% Making a FileXferDataClient helper.");
                    _helper = new FileXferDataClient(this, _files, peer);
                    ((FileXferDataClient) _helper).send();
                } else {
                    Debug.println("%% Making a FileXferControlClient helper.");
                    _helper = new FileXferControlClient(this, _files, peer);
                    ((FileXferControlClient) _helper).send();
                }
            } catch (PeerOfflineException e) {
                sendFailedError();
            } catch (MalformedURLException e) {
                // A malformed address gets its own alert; every other failure goes through
                // sendFailedError.
                Alert.error("This peer's address is corrupted.");
            } catch (IOException e) {
                sendFailedError();
            } catch (PeerCPProtocolException pcpe) {
                sendFailedError();
            }
        } else {
            Alert.error("Must select a file first.");
        }
    } // ~_dosend


    // Static dinglet registry facilities

    public static void install() {
        FileXferDinglet di = new FileXferDinglet();
        // The class is registered, not this instance; the instance serves only to get the class.
        PeerCPRegistry.setHandler(DINGLET_TYPE, di.getClass());
    }

    public String dingletType() {
        return DINGLET_TYPE;
    }

    public Bitmap getIcon() {
        return Bitmap.bitmapNamed(DingPrefs.fileImage());
    }

    public String dingletKind() {
        return DINGLET_KIND;
    }

    /**
     * Open a dialog to compose a file transfer to the primary peer.
     */
    public void compose(DingletHarness dh, Vector toPeer) {
        // The toPeer argument is not used; the composer is given only primaryPeer.
        Dialog d = new FileComposer(dh, this);
        Vector vv = new Vector();
        vv.addElement(primaryPeer);
        ((FileHandler) d).setNodes(vv);
        d.show();
    }

    public void initiate(VizCard vc) {
    }

    public void initiate(Container c) {
    }

    // registers this control dinglet for the session and starts sending over a new data dinglet
    void startDataClient(String sessid) {
        _sessionID = sessid;
        // Register first: the data dinglet's constructor looks up and removes this entry.
        registerControlDingletForSession(sessid);
        FileXferDinglet data = new FileXferDinglet(_files, primaryPeer, sessid);
        setDataDinglet(data);
        data.send();
    }

    public String getSaveDir() {
        return _saveDir;
    }

    public String getSaveFileName() {
        return _saveFileName;
    }

    public void setSaveFileName(String name) {
        _saveFileName = name;
    }

    public void setSaveDir(String dir) {
        _saveDir = dir;
    }

    /**
     * Put ourself into the inbox.
     */
    public void makePending() {
        addPendingTo(parent);
    }

    void setControlDinglet(FileXferDinglet f) {
        _controlChannel = f;
    }

    /**
     * A data channel forwards to its control channel. A control channel notifies its helper only
     * when that helper is a FileXferController.
     */
    public void done() {
        if (_controlChannel != null)
            _controlChannel.done();
        else if (_helper instanceof FileXferController)
            ((FileXferController) _helper).done();
    }

    /**
     * Pairs "FilenameN" headers with "FilesizeN" by the suffix; e.g. Filename2 is matched with
     * Filesize2. Names without a size are skipped. Order follows header enumeration, not N.
     * Returns null when nothing matches, and throws NumberFormatException on a non-numeric size.
     */
    public Array getFilePairsFromRequest(PeerCPRequest request) {
        Enumeration e = request.getHeaders().keys();
        Array sizes = null;  // created only on first need to avoid useless mem
        int renum = FILENAME_PREFIX.length();
        while (e.hasMoreElements()) {
            String aKey = (String) e.nextElement();
            if (aKey.startsWith(FILENAME_PREFIX)) {
                String num = aKey.substring(renum);
                String fname = request.getHeader(aKey);
                String flen = request.getHeader(FILESIZE_PREFIX + num);
                Debug.println("%% Found file " + num + " info: " + fname + " (" + flen + "bytes) ");
                if (flen != null) {
                    if (sizes == null)
                        sizes = new Array();
                    sizes.add(new Pair(fname, new Long(flen)));
                }
            }
        }
        return sizes;
    }

    void setSessionID(String sd) {
        _sessionID = sd;
    }

    String getSessionID() {
        return _sessionID;
    }

    /**
     * Reads _files, not the files argument. Entries are numbered from 1, and elements that are
     * neither File nor Pair are skipped without using up a number.
     */
    public void addFilesToRequest(PeerCPRequest req, Array files) {
        Enumeration e = _files.elements();
        int count = 0;
        while (e.hasMoreElements()) {
            String fname = "", flen = "";
            Object o = e.nextElement();
            if (o instanceof File) {
                fname = ((File) o).getName();
                flen = Long.toString(((File) o).length());
                count++;
                req.setHeader(FILENAME_PREFIX + count, fname);
                req.setHeader(FILESIZE_PREFIX + count, flen);
            } else if (o instanceof Pair) {
                fname = ((Pair) o).first.toString();
                flen = ((Pair) o).second.toString();
                count++;
                req.setHeader(FILENAME_PREFIX + count, fname);
                req.setHeader(FILESIZE_PREFIX + count, flen);
            }
        }
    }

    /**
     * One-shot: the entry is removed as it is returned. A null ID returns null.
     */
    static FileXferDinglet locateControlDingletForSession(String sessionID) {
        if (sessionID != null)
            return (FileXferDinglet) _sessions.remove(sessionID);
        else
            return null;
    }

    void registerControlDingletForSession(String sessionID) {
        _sessions.put(sessionID, this);
    }

    void setDataDinglet(FileXferDinglet f) {
        _dataChannel = f;
    }

    // Done with filexer-specific methods

    /**
     * sets the filename locally to the file, but *does not* try to create the file locally.
     * Unless a server helper is set, the file must already exist.
     */

    public void setFilename(String s) {
        Debug.println("Filename set to " + s);
        File f = new File(s);

        // Receiving helpers accept a name that does not exist yet, since the file is about to be
        // written. Otherwise the file must already exist. On success _files is replaced by this
        // single file.
        if ((_helper instanceof FileXferControlServer) ||
            (_helper instanceof FileXferDataServer) ||
            f.exists()) {
            _files = new Array();
            _files.add(f);
            myFilename = s;
        } else {
            Alert.error("No such file.");
        }
    }

    public void setFileSize(String fs) {
        _myFileSize = fs;
    }

    public String getFilename() {
        return myFilename;
    }

    /**
     * The user has noticed an incoming file and
     * decides to accept it; the ControlServer helper
     * is told of the acceptance.
     */

    public void accept() {
        if (_helper instanceof FileXferControlServer) {
            FileXferControlServer ccs = (FileXferControlServer) _helper;
            ccs.didAccept(true);
        } else {
            Debug.println("### accept is being called on a non-controlserver FileXferDinglet!");
        }
    }

    // or he decides to refuse it
    public void deny() {
        Debug.println("%% User refused file send. Will alert sender.");
        if (_helper instanceof FileXferControlServer) {
            FileXferControlServer hlp = (FileXferControlServer) _helper;
            hlp.didAccept(false);
        }
    }

    /**
     * The dialog is created once. fname and len apply only on that first call; later calls return
     * the same dialog unchanged.
     */
    public FileProgressDialog getProgressReporter(String fname, int len) {
        if (progress == null) {
            progress = new FileProgressDialog("File Transfer Status:", 300);
            progress.setFilename(fname);
            ((ProgressDialog) progress).notifyOnCancel(this);
            progress.setFilesize(len);
        }
        return progress;
    }

    /**
     * Only the filename is saved; size and file list are not.
     */
    public Phrame toPhrame() {
        Phrame p = super.toPhrame();
        if (myFilename != null) {
            p.set(FILENAME_KEY, myFilename);
            Debug.println("Saved FileXferDinglet filename " + myFilename + " from myFilename");
        }
        return p;
    }

    public void fromPhrame(Phrame p) {
        super.fromPhrame(p);
        // Becomes null if the phrame has no filename entry.
        myFilename = (String) p.get(FILENAME_KEY);
    }

    public boolean isToBeKeptOnReceipt() {
        return DingPrefs.inboxKeepFiles();
    }
}
