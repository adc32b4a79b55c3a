/*
 * Sends the data half of a file transfer from the sending side. send() issues a START request that
 * carries the file list and the transfer session id, and on a 101 reply hands the raw connection
 * streams to takeOverStreams(). That method writes the file name and the decimal size, each ending
 * in a newline, then the file bytes in 1024-byte chunks, while updating a progress dialog scaled
 * to 300 units. The cancel callbacks set a volatile flag that the copy loop checks between chunks.
 */
package welrovik.ding.dinglet;

import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.FileProgressDialog;
import welrovik.util.Debug;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jgl.Array;

class FileXferDataClient 
  implements FileXferComponent {

  ////////////////////////////////////////// construction /
  
  FileXferDataClient(FileXferDinglet boss,
                     Array arrayOfPairsOfHttpURLsAndFiles,
                     PeerCPClientConnection connection) {
    _jefe = boss;
    _files = arrayOfPairsOfHttpURLsAndFiles;
    _conn = connection;
    Debug.println("%% DataClient construction:"+
                  "\n  "+_jefe+
                  "\n  "+_files+
                  "\n  "+_conn); 
  }

  ////////////////////////////////////////// action /

  /* sends the data request and, once accepted, streams the file. */
  public void send() throws IOException, PeerCPProtocolException {
    
    PeerCPRequest request = _jefe.makeRequest("START",
					      _jefe.getRequestURL());
    
    _jefe.addFilesToRequest(request,_files);
    
    // The session id header lets the receiving side match this second request to the transfer its
    // control connection already accepted.
    request.setHeader("FileXferSessionId",_jefe.getSessionID());

    PeerCPResponse response = null;

    // write out the metadata to the peer, then read response
    response = _conn.makeRequest(request);

    switch (response.getCode()) {
      case 403: // forbidden request
        Alert.error("File send request was cancelled.");
        return;
      case 404: // not found (#no file reception)
        Alert.error("Either that user doesn't exist there or doesn't have"
                +" file reception capabilities.");
        return;
      // A 101 reply means the peer switched protocols, so after this point the connection carries
      // plain bytes instead of requests.
      case 101: // change-protocol ( no errors )
        // change protocol into plain ole streams ...    
        _jefe.setSessionID(response.getHeader("FileXferSessionId"));
        takeOverStreams(_conn.getInputStream(),_conn.getOutputStream());
        return;
      default: // unknown response
        Alert.error("Unknown response from the other side.");
        return;
    }
  }

  public void takeOverStreams(InputStream in,OutputStream out) {
    DataOutputStream dout = new DataOutputStream(out);
    FileInputStream fis = null;
    _outStream = dout;
    boolean writing = true;
    FileProgressDialog progressDialog = null;
    try {
      float factor = 1.0f;
      long byteCount = 0;
      long totalFilesize = 100;

      // the progress dialog is updated at every 1/300 of the file
      long nextCheckpoint = 100;
      long checkpointStep;

      // Only the front element of the array is sent, and it is cast to File.
      File fileToSend = (File) _files.front();
      if (fileToSend.exists()) {
        Debug.println("%% Opening "+fileToSend+" to send.");
        fis = new FileInputStream(fileToSend);
        dout.writeBytes(fileToSend.getName());
        dout.write('\n');
        totalFilesize = fileToSend.length();
        // determine file checkpoints
        factor = 300f/(float)totalFilesize;
        checkpointStep = (totalFilesize/300);
        nextCheckpoint = checkpointStep;
        progressDialog = _jefe.getProgressReporter(
	  fileToSend.getName(), 300);
        progressDialog.setFilesize(300);
        progressDialog.show();
        dout.writeBytes(Long.toString(totalFilesize));
        dout.write('\n');
        byte[] ba = new byte[1024];
        int readCount = 0;
        // The loop ends when the flag is set or when the bytes written reach the length read
        // before the copy began.
        while ((! _cancelled) && (byteCount < totalFilesize)) {
          try {
            readCount = fis.read(ba);
          } catch (IOException ioe2) {
            // we're reading ...
            writing = false;
            throw ioe2;
          }
          // The flag is checked again because a cancel may arrive while the read is blocked.
          // Without this check, one more chunk would be written.
          if (! _cancelled) {
            dout.write(ba,0,readCount);
          }
          // The check uses the count from before this chunk is added, so each report lags by one
          // read.
          if (byteCount > nextCheckpoint) {
            progressDialog.bytesDone((int)(byteCount*factor));
            nextCheckpoint += checkpointStep;
          }
          byteCount += readCount;
        }
        // This forces the dialog to full even when the last checkpoint was skipped.
        progressDialog.bytesDone(300);
        dout.flush();
      } else {
        throw new FileNotFoundException(fileToSend.toString());
      }

      Debug.println("%% File send done.");

      if (!_cancelled) {
        progressDialog.showFinalStatus("File transfer complete.");
        _jefe.done(); 
      } else {
        progressDialog.showFinalStatus("File transfer cancelled.");
      }
    } catch (FileNotFoundException e) {
      Alert.error("Chosen file not found to send.");
    } catch (IOException e2) {
      // After a cancel, theyDidCancel has closed the stream, so the resulting write error is
      // expected and not shown to the user.
      if (!_cancelled) {
        if (!writing) {
          Alert.error("Couldn't read file to send.");
        } else {
          Alert.error("Error sending file to receive.");
        }
      }
    } finally {
      _close(fis,dout);
    }
  }
 
  private void _close(InputStream in, OutputStream out) {
    if (out != null) {
      try {
        out.close();
      } catch (IOException e2) {}
    }
    if (in != null) {
      try {
        in.close();
      } catch (IOException e2) {}
    }
  }

  /**
   * Only the flag is set here. The loop stops after its current chunk, and the finally block then
   * closes the streams.
   */
  public void weDidCancel() {
    Debug.println("%% Helper "+this+" gets weDidCancel");
    _cancelled = true;
    Debug.println("%% _cancelled == "+_cancelled);
  }

  public void theyDidCancel() {
    Debug.println("%% Helper "+this+" gets theyDidCancel");
    _cancelled = true;
    if (_outStream != null) {
      try {
        _outStream.close();
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Completion is reported by calling the boss's done() from takeOverStreams, so this method has
   * nothing to do.
   */
  public void done() {}

  ////////////////////////////////////////// instance variables / 

  // the files to send
  Array _files;

  // the boss for this helper
  FileXferDinglet _jefe;

  PeerCPClientConnection _conn;

  volatile boolean _cancelled = false;

  OutputStream _outStream;
}
