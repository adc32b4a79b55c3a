/*
 * Runs one thread per peer link. The thread reads lines from the peer, decodes them with the
 * shared HTML converter and passes each to the manager. Reading stops at end of stream, on an I/O
 * error, or when a send error has been recorded. sendOutgoing encodes and writes a line on the
 * caller's thread and stores the stream's error state in the flag that ends the read loop and
 * drives isGood. When the loop exits, the thread removes itself from its manager and closes both
 * streams; callers must start it.
 */
package welrovik.ding.chat;

import welrovik.ding.client.PeerVizCard;
import welrovik.util.UnicodeConverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class ChatConnection extends Thread {

  private final static String THREAD_NAME = "ChatConnection";

  private static int _connectionNumber = 0;

  private PeerVizCard _peer;
  private DataInputStream _inStream;
  private PrintStream _outStream;

  private ChatConnectionManager _manager;

  private boolean _errorCaught = false;

  // Default unicode interpreter -- used for encoding/decoding data transmitted through
  // the outgoing/incoming streams, respectively.
  private static UnicodeConverter _unicode = UnicodeConverter.HTML_CONVERTER;

  private ChatConnection(ThreadGroup group) {
    // Threads are named from the shared counter in creation order, e.g. "ChatConnection 1".
    super(group, THREAD_NAME + " " + (++_connectionNumber));
  }

  public ChatConnection(
    ChatConnectionManager manager,
    PeerVizCard        peer,
    InputStream        inStream,
    OutputStream       outStream,
    ThreadGroup        group
  ) {
    this(group);

    _setPeer(peer);
    _setStreams(inStream, outStream);
    _setManager(manager);
  }

  public ChatConnection(
    ChatConnectionManager manager,
    PeerVizCard        peer,
    InputStream        inStream,
    OutputStream       outStream
  ) {
    this(manager, peer, inStream, outStream, null);
  } 

  public void run() {
    String inLine;
    try {
      // The error flag is checked only between lines, so a failed send stops reading once the
      // blocked readLine returns.
      while ((_inStream != null) && (!_errorCaught)) {
        // Returns null at end of stream, which breaks the loop.
        inLine = _inStream.readLine();

        if (inLine != null) {
          // Decode incoming text and pass text to manager
          handleIncoming(_unicode.decode(inLine));
        }
        else {
          break;
        }
      }
    }
    catch (IOException e) { _errorCaught = true; }
    catch (NullPointerException e) { _errorCaught = true; }
    
    // Notify manager (its removeConnection also closes this connection)
    _manager.removeConnection(this);
    // Closes here too, in case the manager no longer listed this connection and so skipped closing
    // it.
    close();
  }

  public String toString() {
  	String localName = "unknown";
  	if (getPeer() != null) {
  		localName = getPeer().getLocalName();
  	}
    // For example: "ChatConnection 2(alice)", or "(unknown)" when no peer is set.
    return getName() + "(" + localName + ")";
  }

  public void sendOutgoing(String text) {    	
    try {
	  // Send the encoded text to the peer in the other connection
	  _outStream.println(_unicode.encode(text));
	  // PrintStream hides write exceptions, so checkError (which also flushes) is the only failure
	  // signal; each send overwrites the flag with its own result.
	  _errorCaught = _outStream.checkError();
    }
    catch (NullPointerException e) {
      // Reached after close has nulled the streams.
      _errorCaught = true;
    } 
  }

  public void handleIncoming(String text) {
    // Input from connection -- pass back to manager
    // NOTE: text is already decoded at this point
    _manager.handleIncoming(this, text);
  }

  /**
   * Safe to call more than once: each close is guarded, and the fields are nulled afterwards, so
   * later sends take the NullPointerException path.
   */
  public void close() {
    try {
      try { if (_inStream != null) _inStream.close(); }
      catch (IOException e) { }
      if (_outStream != null) _outStream.close();
    }
    catch (NullPointerException e) { }

    // Set directly: wrapping null in a PrintStream throws.
    _inStream = null;
    _outStream = null;
  }

  public PeerVizCard getPeer() {
    return _peer;
  }

  public void _setPeer(PeerVizCard v) {
    _peer = v;
  }

  private void _setManager(ChatConnectionManager manager) {
    _manager = manager;
  }

  public ChatConnectionManager getManager() {
    return _manager;
  }

  /**
   * Reflects only the error flag, not whether the thread is alive or the streams are open.
   */
  public boolean isGood() {
    if (_errorCaught) return false;
    return true;
  }

  private void _setStreams(InputStream in, OutputStream out) {
    // Existing streams of the right type are used as-is; others are wrapped.
    _inStream = (in instanceof DataInputStream) ? 
      (DataInputStream) in : new DataInputStream(in);
    _outStream = (out instanceof PrintStream) ?
      (PrintStream) out : new PrintStream(out);
  }
}
