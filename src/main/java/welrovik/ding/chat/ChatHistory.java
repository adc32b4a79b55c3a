/*
 * Keeps an ordered log of ChatEvents that can be replayed to an owner or written out as a
 * transcript. Replays hand each event to the owner's print. The owner hears historyChanged only
 * when setEvents replaces the whole list, not when addEvent appends. Transcripts write text lines
 * encoded with the shared HTML converter, and other valid events as bracketed descriptions.
 */
package welrovik.ding.chat;

import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.UnicodeConverter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import jgl.Array;

public class ChatHistory {

  private ChatHistoryOwner _owner;
  private Array _events;
		
  private static UnicodeConverter _unicode = UnicodeConverter.HTML_CONVERTER;
    
  public ChatHistory() {
    this(null);
  }

  public ChatHistory(ChatHistoryOwner owner) {
    setOwner(owner);
    // Starts with an empty list; this still notifies the owner when one is given.
    setEvents(null);
  }

  public void setOwner(ChatHistoryOwner owner) {
    _owner = owner;
  }

  public ChatHistoryOwner getOwner() {
    return _owner;
  }

  public synchronized void setEvents(Array v) {
    if (v == null) {
      _events = new Array();
    }
    else {
      // Copies the given array, so later changes to it do not reach the history.
      _events = new Array(v);
    }
    
    _notifyOwner();
  }

  public Array getEvents() {
    // Returns a copy, while elements walks the live list.
    return new Array(_events);
  }

  public Enumeration elements() {
    return _events.elements();
  }

  public synchronized void addEvent(ChatEvent e) {
    // Appends without notifying the owner.
    _events.add(e);
  }
		
  /**
   * Requires an owner; with none set, the first event throws.
   */
  public void print() {
    ChatEvent e;
    for (Enumeration events = _events.elements(); events.hasMoreElements();) {
      e = (ChatEvent) events.nextElement();
      _owner.print(e);
    }
  }
    
  public void print(VizCard filter) {
    ChatEvent e;
    for (Enumeration events = _events.elements(); events.hasMoreElements();) {
      e = (ChatEvent) events.nextElement();
      // A null filter replays only events with no origin; otherwise it replays events whose origin
      // equals the filter.
      if (e.getOrigin() == null && filter == null)	_owner.print(e);
      else if (e.getOrigin() != null && e.getOrigin().equals(filter)) _owner.print(e);
    }
  }

  public boolean writeTranscriptToFile(String fname) {
    if (fname == null) return false;
    return writeTranscriptToFile(new File(fname));		
  }
    
  /**
   * Returns false for a null file, or when opening, writing to or closing the file throws an
   * IOException.
   */
  public boolean writeTranscriptToFile(File fout) {
    if (fout == null) return false;
       	
    OutputStream out = null;    
    boolean ret = false;
    
    try {
      out = new BufferedOutputStream(
        new FileOutputStream(fout),
	16*1024			// Allow 16K buffer in case we're dumping a large chat
      );
      
      ret = writeTranscriptToStream(out);
      out.close();
    }
    catch (IOException e) {
      Debug.printException(e, true);
      ret = false;
    }
    
    return ret;
  }    
  
  public boolean writeTranscriptToStream(OutputStream outStream) {
    // Writes the text of all the lines from all the events of this history.

    if (outStream == null) return false;
		
    ChatEvent event;
    Enumeration e, events;
    String line;
    boolean closeWriter = false;
       	
    PrintStream out = null;
    
    // A caller's PrintStream is reused and left open; any other stream is wrapped, and closing the
    // wrapper closes the caller's stream too.
    if (outStream instanceof PrintStream) {
      out = (PrintStream) outStream;
    }
    else {
      out = new PrintStream(outStream);
      closeWriter = true;
    }
		
    for (events = this.elements(); events.hasMoreElements();) {
      event = (ChatEvent) events.nextElement();

      switch (event.getEventType()) {
        case ChatEvent.TEXT :
          // One chat event can have multiple ChatLine's
          for (e = event.getLines().elements(); e.hasMoreElements();) {
            line = ((ChatLine) e.nextElement()).toString();
            out.println(_unicode.encode(line));
          }
          break;

        case ChatEvent.INVALID :
          // Invalid events are not written
          break;
      
        default :
          // Other events are written as their description in brackets
          out.println("[" + event + "]");
      }

      // Flushes after each event, so a large transcript is pushed out event by event.
      out.flush();
    }
    // Write errors surface only through checkError; for example, a full disk yields false here.
    boolean ok = !out.checkError();
    if (closeWriter) {
      out.close();
    }
    
    return ok;
 }
		    
  private void _notifyOwner() {
    if (_owner != null) {
      _owner.historyChanged(this);
    }
  }    	
}
