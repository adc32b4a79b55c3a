/*
 * Receives one file over a data channel for a file transfer session. handleRequest answers the
 * peer's START by taking the control dinglet registered under the request's session id, linking it
 * both ways with the owning dinglet, and copying its save directory and the header file list. A
 * later takeOverStreams call reads a name line, a length line and then the bytes, writing them
 * under that directory while a progress dialog is updated. takeOverStreams reads _controlChannel
 * and dname, which handleRequest sets, so START must be handled first. weDidCancel and
 * theyDidCancel set the volatile _cancelled flag, which ends the read loop and silences error
 * alerts.
 */
package welrovik.ding.dinglet;

import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.ui2.FileProgressDialog;
import welrovik.ding.ui2.ProgressDialog;
import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jgl.Array;

class FileXferDataServer implements PeerCPHandler, FileXferComponent {
	Array _filePairs;		// A set of pairs of filenames and Longs representing the lengths of the files.
	FileXferDinglet _jefe;	// the dinglet whose guts we reside in to help it out.
    FileProgressDialog _prog;
    volatile boolean _cancelled = false;
    String dname = "";
    FileXferDinglet _controlChannel;
	
	FileXferDataServer(FileXferDinglet me) {
		_jefe = me;
	}
	
	/**
	 * Always true, because FileXferDinglet.handleRequest only makes this helper when the request
	 * carries a session id header.
	 */
	public boolean wantsMessage(PeerCPRequest request) {
		// no need for filter, as main CP dispatched on this
		return true;
	}
	
	public PeerCPResponse handleRequest(PeerCPRequest request) {
		if ("START".equals(request.getMethod())) {
			String sessionID = request.getHeader(FileXferDinglet.SESSION_ID);
			// The lookup removes the session from the static map, so a session id can link a data
			// channel only once; a second START with the same id gets the not-found response.
			_controlChannel = FileXferDinglet.locateControlDingletForSession(sessionID);
			if (_controlChannel != null && _controlChannel.getSessionID().equals(sessionID)) {
				_controlChannel.setDataDinglet(_jefe);
				_jefe.setControlDinglet(_controlChannel);
				setSaveDir(_controlChannel.getSaveDir());
				_filePairs = _jefe.getFilePairsFromRequest(request);	
				return _jefe.makeXitionProtoResponse(null);
			}
			else {
				return _jefe.makeNotFoundResponse(null);
			}
		}
		else {
			return _jefe.makeBadRequestResponse("FileXferDinglet doesn't handle " + request.getMethod() + " requests.");
		}
	}

    public void setSaveDir(String dir) {
        Debug.println("%% Setting save dir to " + dir);
        // Adds a trailing separator so that dname + ourfilename forms a path, e.g. "/tmp" becomes
        // "/tmp/".
        if (!dir.endsWith(File.separator))
            dir += File.separator;
        dname = dir;
    }
	
	// reads the file name and length sent by the peer, then the file's bytes, into the save dir.
	public void takeOverStreams(InputStream ids, OutputStream ods) {
		FileOutputStream fos = null;
		DataInputStream dis = new DataInputStream(ids);
		String filename, len;
        // Set only while the output file is being opened or written, so a failure then is reported
        // as a disk error; read failures leave it false and are reported as a lost connection.
        boolean exceptionDuringWrite = false;
        int fileXferProgressSize = 300;
        float currProgress = 1;
        long bytesWritten = 0;
        long NUM_UPDATES = 100;
		try {
            // the requested filename may be changed by the 
            // filename we get sent from the data source.
            filename = dis.readLine();
            Debug.println("%% Read " + filename + " for name");
            // A save name chosen on the control channel wins; when it is null or empty, the last
            // path part of the sent name is used, so "docs/a.txt" is saved as "a.txt".
            String ourfilename = _controlChannel.getSaveFileName();
            if (ourfilename == null || ourfilename.length() == 0)
                ourfilename = (filename != null) ? new File(filename).getName() : null;
            len = dis.readLine();
            Debug.println("%% Read " + len + " for length");
            if (filename != null && len != null) {
                long flen = Long.parseLong(len);
                // The dialog counts 300 points for the whole file, so with flen = 30000,
                // currProgress is 0.01 and timeToUpdate is 100 bytes between updates.
                currProgress =((float) fileXferProgressSize) / ((float) flen);
                long timeToUpdate = flen / fileXferProgressSize;
                long maxToUpdate = timeToUpdate;
                // getProgressReporter only applies the 500 when it first creates the dialog, and
                // the next line resets the size to 300 points anyway.
                _prog = _jefe.getProgressReporter(filename, 500);
                _prog.setFilesize(fileXferProgressSize);
                ((Dialog) _prog).show();
                File f = new File(dname + ourfilename);
                exceptionDuringWrite = true;
                fos = new FileOutputStream(f);
                exceptionDuringWrite = false;
                byte[] barray = new byte[1024];
                long bytesRead = 0;
                // don't write any more bytes than the file is long.
                Debug.println("%% Reading file of " + flen + " bytes");
                try {
                    while (bytesRead < flen && !_cancelled) {
                        int numread = dis.read(barray); // read a chunk
                        // A negative read means the sender closed the stream before flen bytes
                        // arrived; exceptionDuringWrite is still false, so this is reported as a
                        // lost connection.
                        if (numread < 0)
                            throw new IOException("Unexpected end of stream");
                        int len2Write = numread;
                        try {
                            // A cancel can arrive while read blocks, so the chunk just read is
                            // dropped instead of written.
                            if (!_cancelled)
                                fos.write(barray, 0, len2Write);
                        } catch (IOException ioFail) {
                            exceptionDuringWrite = true;
                            throw ioFail;
                        }
                        // With timeToUpdate = 100, the dialog is updated after the first chunk
                        // that takes bytesRead past 100, then past 200, and so on. The points are
                        // bytesRead * currProgress, so 1024 bytes shows 10 of 300.
                        if (bytesRead > maxToUpdate) {
                            maxToUpdate += timeToUpdate;
                            int points = (int) (bytesRead * currProgress);
                            _prog.bytesDone(points);
                        }
                        bytesRead += numread;
                        bytesWritten += len2Write;
                    }
                    fos.flush();
                    fos.close();
                    // flen * currProgress comes to the full 300 points, so the dialog ends at
                    // complete whether or not the loop was cut short.
                    _prog.bytesDone((int) (flen * currProgress));
                    if (!_cancelled)
                        ((ProgressDialog) _prog).showFinalStatus("Saved to " + f.getAbsolutePath());
                    else {
                        ((ProgressDialog) _prog).showFinalStatus("File transfer was cancelled.");
                        if (f != null && Alert.confirm("Delete partial file?")) {
                            if (!f.delete())
                                Alert.error("Could not delete file.");
                        }
                    }
                    // Clearing fos keeps the final cleanup from closing the file a second time.
                    fos = null;
                } catch (IOException streamProblem) {
                    if (!_cancelled) {
                        Debug.printException(streamProblem, true);
                        if (exceptionDuringWrite) {
                            Alert.error("Error writing file to disk.");
                        } else {
                            Alert.error("Network connection was lost.");
                        }
                    }
                }
            } else {
                Debug.println("### Unable to read necessary info from the sender.");
            }

        }
        catch (IOException e) {
            if (!_cancelled) {
                Debug.printException(e, true);
                if (exceptionDuringWrite) {
                    Alert.error("Error writing file to disk.");
                } else {
                    Alert.error("Network connection was lost.");
                }
            }
        }
        catch (NumberFormatException e) {
            Debug.println("### Unable to read necessary info from the sender.");
        }
        // Runs on every path, closing both streams and any file still open, and ignoring close
        // errors.
        try {
			if (dis != null)
					dis.close();
		}
		catch (IOException _e) {
		}
		try {
			if (ods != null)
				ods.close();
		}
		catch (IOException e) {
		}
		try {
			if (fos != null)
				fos.close();
		}
		catch (IOException e) {
		}
	}

    public void weDidCancel() {
        Debug.println("Helper" + this + " gets weDidCancel");
        _cancelled = true;
    }

    public void theyDidCancel() {
        Debug.println("Helper" + this + " gets theyDidCancel");
        _cancelled = true;
    }


    public void done() {
		return; // nothing to do, really.
	}
}
