package welrovik.ding.dinglet;

import welrovik.ding.ui2.Alert;
import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class FileXferController {
  
  public abstract FileXferDinglet getBoss();
  
  public void takeOverStreams(InputStream in,OutputStream out) {
    _in = new DataInputStream(in);
    _out = new DataOutputStream(out);
    try {
      // Reads one line only, either done or cancel. Any other text is ignored, and both streams
      // are closed afterwards.
      String s = _in.readLine(); 
      if (s != null) {
        if (s.equals("done")) {
          _done = true;
          Debug.println(this.getClass().getName()+" received done.");
        } else if (s.equals("cancel")) { // other guy cancelled
          Debug.println(this.getClass().getName()+" received cancel");
          getBoss().theyDidCancel();
        } 
      } 
    } catch (IOException ioe) {
      // possibly normal shutdown, so don't complain unless it wasn't
      // me or unless it wasn't 'done' inputline
      
      // YOU I/O errored, but I was already done or cancelled.  I don't
      // report.
      if (!_cancelled && !_done) {
        Debug.printException(ioe,true);
        Alert.error("Network error on file transfer.");
      }
    } finally {
      if (_in != null) {
        try {_in.close();}
        catch (IOException ioe) {}
      }
      if (_out != null) {
        try {_out.close();}
        catch (IOException ioe) {}
      }
    }
  }
  
  public void weDidCancel() {
    // YOU tell me that *I* did the cancelling and that you shouldn't be
    // alerted.
    Debug.println("Helper "+this+" gets weDidCancel");
    // Set before writing, so the read error caused by our own close is not reported.
    _cancelled = true;
    _writeMessage("cancel");
  }

  public void theyDidCancel() {
    // YOU tell me that *they* did the cancelling and that you should be
    // alerted.
    Debug.println("Helper "+this+" gets theyDidCancel");
    _cancelled = true;
    if (_out != null) {
      try {
        _out.close();
      } catch (IOException ioe) {
      }
    }
  }
  
  public void done() {
    // Set before writing, so the read error caused by our own close is not reported.
    _done = true;
    _writeMessage("done");
    if (_out != null) {
      try {_out.close();}
      catch (IOException ioe) {}
    } 
    if (_in != null) {
      try {_in.close();}
      catch (IOException ioe) {}
    } 
  }
  private void _writeMessage(String m) {
    if (_out != null) {
      try {
        // No newline is written. Closing right after ends the line, because readLine returns the
        // pending text at end of stream.
        _out.writeBytes(m);
      } catch (IOException ioe) {
        Debug.printException(ioe,true);
      } finally {
        // _out is set to null, so later writes and closes on this helper do nothing.
        try {if (_out != null) _out.close();}
        catch (IOException ioe2) {}
        _out = null;
      }
    }
  }
  
  ////////////////////////////////////////// instance vars /
  DataOutputStream _out;
  DataInputStream _in;
  boolean _cancelled = false;
  boolean _done = false;
}
