/*
 * Carries an event's origin, its type and a payload that depends on the type: a line list for
 * TEXT, the peer to join for CONNECT, and nothing for JOIN, LEAVE and ALERT. Each constructor
 * fixes the type from its arguments. The typed getters return null when the type does not match.
 */
package welrovik.ding.chat;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.entities.VizCard;

import java.util.Enumeration;

import jgl.Array;

public class ChatEvent {

  public final static int INVALID = 0;
  public final static int TEXT = 1;
  /** ChatProtocolMessage's name for TEXT: a text event carries lines. */
  public final static int TEXT_LINES = TEXT;
  public final static int JOIN = 2;
  public final static int LEAVE = 3;
  public final static int ALERT = 4;
  public final static int CONNECT = 5;

  private VizCard _origin;
  private int _type = INVALID;
  private Object _data;

  public ChatEvent(VizCard origin, int type) {
    // Accepts only payload-free types; for example, new ChatEvent(user, TEXT) becomes INVALID,
    // because TEXT and CONNECT get their payloads from the other constructors.
    switch (type) {
      case JOIN :
      case LEAVE :
      case ALERT :
		break;

		default :
			type = INVALID;
		break;
	}

    _init(origin, type, null);
  }

  public ChatEvent(VizCard origin, PeerVizCard toConnectTo) {
    _init(origin, CONNECT, toConnectTo);
  }

  public ChatEvent(VizCard origin, String text) {
    // The text is handed to ChatLine.linesFromText with the same origin, and the result is stored
    // as the line list.
    _init(origin, TEXT, ChatLine.linesFromText(origin, text));
  }

  /**
   * Wraps a single line in a one-element list and takes the origin from that line, which must not
   * be null.
   */
  public ChatEvent(ChatLine lines) {
    Array v = new Array();
    v.add(lines);

    _init(lines.getOrigin(), TEXT, v);
  }

  private void _init(VizCard origin, int type, Object data) {
    _origin = origin;
    _type = type;
    _data = data;
  }

  public int getEventType() {
    return _type;
  }

  public VizCard getOrigin() {
    return _origin;
  }

  public Object getData() {
    return _data;
  }

  public PeerVizCard getConnectPeer() {
    if (_type == CONNECT) {
      return (PeerVizCard) _data;
    }
    else {
      return null;
    }
  }

  public Array getLines() {
    if (_type == TEXT) {
      return (Array) _data;
    }
    else {
      return null;
    }
  }

  /**
   * Text events give each line followed by a newline; the other types need a non-null origin with
   * a local name.
   */
  public String toString() {
    String ret = "";
		
    switch (_type) {
      case INVALID :
      ret = "Invalid event.";
      break;
			
	  case TEXT :
		StringBuffer sbuf = new StringBuffer();
		for (Enumeration e = getLines().elements(); e.hasMoreElements();) {
			sbuf.append((ChatLine) e.nextElement()).append("\n");
		}
		ret = sbuf.toString();
	  break;
			
	  case JOIN :
		ret = getOrigin().getLocalName() + " has joined.";
	  break;
			
	  case LEAVE :
		ret = getOrigin().getLocalName() + " has left.";
	  break;
			
	  case ALERT :
		ret = getOrigin().getLocalName() + " goes ding!";
	  break;
			
	  case CONNECT :
		ret = getOrigin().getLocalName() + " requests a connect to "
			+ getConnectPeer().getLocalName() + ".";
	  break;
    }
		
      return ret;
  }
}
