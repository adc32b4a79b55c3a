package welrovik.ding.dinglet;

import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.widgets.WhoDPSafeFileChooser;
import welrovik.util.Debug;

import java.io.File;
import java.io.OutputStream;
import java.security.SecureRandom;

import jgl.Array;
import jgl.Pair;

import netscape.application.Application;

/*
** this class is responsible for initiating and maintaining the
** control connection for a receiving FileXferDinglet
*/

class FileXferControlServer extends FileXferController
  implements PeerCPHandler,FileXferComponent {

  FileXferControlServer(FileXferDinglet jefe) {
    _jefe = jefe;
  }

  ////////////////////////////////////////// callbacks /

  public FileXferDinglet getBoss() {return _jefe;}

  /**
   * Accepts every message. handleRequest rejects anything other than START.
   */
  public boolean wantsMessage(PeerCPRequest request) {
    return true;
  }

  public PeerCPResponse handleRequest(PeerCPRequest request) {

    // choose correct action
    if ("START".equals(request.getMethod())) {

      _filePairs = _jefe.getFilePairsFromRequest(request);

      byte[] ba = request.getData();
      if ((ba != null) && (ba.length > 0)) {
        // The deprecated hibyte constructor with 0 maps each byte to one char, ISO-8859-1 style.
        String sendersMessage = new String(ba,0);
        _jefe.setMessageText(sendersMessage);
      }

      // hand the pair of files through
      if (_filePairs == null) return _jefe.makeBadRequestResponse("No files were specified in the request.");

      // Only the first pair is shown to the user: first is the name, second the size.
      Pair dataForThisFile = (Pair) _filePairs.front();

      // toString() on second is only reached when first is a String.
      if ((dataForThisFile != null) && (dataForThisFile.first instanceof String)) {
        _jefe.setFilename(dataForThisFile.first.toString());
        _jefe.setFileSize(dataForThisFile.second.toString());
      }
      
      _jefe.makePending();
    
      // sleep while waiting for the user's decision (see didAccept)
      while (_stowedResponse == null) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {}
      }
      
      return _stowedResponse;
    } else
      return _jefe.makeBadRequestResponse("FileXferDinglet"
                                          +" doesn't handle "+request.getMethod()
                                          +" requests.");
  }

  public void didAccept(boolean permission) {
    
    if (permission) {
      // I pop up a chooser to YOU.
      WhoDPSafeFileChooser chooser = new WhoDPSafeFileChooser(
        Application.application().mainRootView(),
	"Save file...",
	1);
      chooser.setFile((String) ((Pair) _filePairs.front()).first); 
      chooser.showModally();

      String dir = chooser.directory();
      
      if ((dir == null) || (chooser.file() == null)) {
        _stowedResponse = _jefe.makeForbiddenResponse("File transfer not accepted.");
        return;
      } else if (!(new File(dir).exists() && new File(dir).isDirectory())) {
        Alert.error("That's not a valid directory.");
        // An invalid directory reopens the chooser. Each retry stacks one more call until a valid
        // directory or a cancel.
        didAccept(permission);
        return;
      }

      /* this must occur after the chooser returns:
	  cache directory & the filename itself so that we know where
	  this all goes and how to go about finding the file then...
	*/
      _jefe.setSaveDir(dir);
      _jefe.setSaveFileName(chooser.file());

      Debug.println("%% dir as returned from FileChooser: "+dir);
      PeerCPResponse response = _jefe.makeXitionProtoResponse(null);
      
      // provide a session number that the sender will send back in its second req.
      String sessionID = Long.toString((long) (new SecureRandom().nextDouble() * 9.223372036854776E18));
      response.setHeader("FileXferSessionId", sessionID);
      _jefe.setSessionID(sessionID);
      _jefe.registerControlDingletForSession(sessionID);

      // Set last, so the polling loop never sees a response before the save location and session
      // ID are recorded.
      _stowedResponse = response;
    
    } else    // announcing refusal.
      _stowedResponse = _jefe.makeForbiddenResponse("File transfer not accepted.");
  }
  
  ////////////////////////////////////////// instance variables /
  // in case of pending file transfer.
  Array _filePairs;
  private volatile PeerCPResponse _stowedResponse;
  FileXferDinglet _jefe;
  Object sem = new Object();
  File placeDir;
  private OutputStream _out;
}
