package welrovik.ding.dinglet;

import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.DingletStatus;
import welrovik.ding.ui2.ProgressAdmirer;
import welrovik.util.Debug;

import java.io.IOException;

import jgl.Array;

/* this class is responsible for initiating and maintaining the control
  connection for a sending FileXferDinglet */

class FileXferControlClient extends FileXferController
  implements FileXferComponent,ProgressAdmirer {

  ////////////////////////////////////////// construction /
  
  FileXferControlClient(FileXferDinglet boss, 
                        Array arrayOfPairsOfHttpURLsAndFiles,
                        PeerCPClientConnection connection) {
    _jefe = boss;
    _files = arrayOfPairsOfHttpURLsAndFiles;
    _conn = connection;
  }


  ////////////////////////////////////////// action /
  public FileXferDinglet getBoss() {return _jefe;}
  
  public void send() {
    
    PeerCPRequest request = _jefe.makeRequest("START",
					      _jefe.getRequestURL(),
					      _jefe.messageText());
    _jefe.addFilesToRequest(request,_files);

    try {
      // write out the metadata to the peer, then read response
      PeerCPResponse response = null;
      DingletStatus status = new DingletStatus("FileXfer request status");
      status.notifyOnCancel(this);
      status.show();
      try {
        response = _conn.makeRequest(request);
      } finally {
        status.hide();
      }
    
      // A null response is treated as a cancel from the status dialog, and no alert is shown.
      if (response != null) {
        switch (response.getCode()) {
          case 403: // forbidden request
            Alert.notify("File send request was denied.");
            return;
          case 404: // not found (#no file reception)
            // A 404 means the peer has no file reception.
            _jefe.sendFailedError();
            return;
          case 101: // change-protocol ( no errors )
            // change protocol into plain ole streams ...    
            String xferID = response.getHeader("FileXferSessionId");
            // The data client is started before takeOverStreams, because that call blocks until
            // the peer sends done or cancel, or closes.
            _jefe.startDataClient(xferID); 
            takeOverStreams(_conn.getInputStream(),_conn.getOutputStream());
            return;
          default: // unknown response
            Alert.error("Unknown response from the other side.");
            return;
        }
      } else {
        Debug.println("%% Request cancelled.");
        return;
      }
    } catch (IOException ioe) {
      // Network and protocol failures end as alerts, so send() never throws.
      Debug.printException(ioe,true);
      Alert.error("A network error has occurred. (tcp)");
      return;
    } catch (PeerCPProtocolException pcppe) {
      Debug.printException(pcppe,true);
      Alert.error("A network error has occurred. (peercp)");
      return;
    } 
  }

  ////////////////////////////////////////// instance variables /

  // the files to send
  Array _files;

  // the boss for this helper
  FileXferDinglet _jefe;

  PeerCPClientConnection _conn;

  ////////////////////////////////////////// ProgressAdmirer ///

  public void actionCancelled() {
    // Called when the user cancels the status dialog while the request is pending.
    if (_conn != null) _conn.cancel();
  }
}
