package welrovik.ding.chat;

import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.ChatDinglet;
import welrovik.ding.dinglet.ChatSender;
import welrovik.ding.ui2.Alert;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import jgl.Array;
import jgl.Container;
import jgl.InvalidOperationException;
import jgl.Queue;

/**
 * Owns all peer connections and a single daemon thread that drains the outgoing queue, so senders
 * never block on network writes (leave() alone writes its LEAVE itself).
 */
public class ChatConnectionManager 
 implements PeerLinkManager, Runnable {
    
  static final int TEXT     = 1;
  static final int JOIN     = 2;
  static final int LEAVE    = 3;
  static final int ALERT    = 4;
  static final int CONNECT  = 5;

  private ChatEngine _engine = null;

  /**
   * Queue entry. Target is null for all connections, a ChatConnection for one, or a Container of
   * ChatConnections.
   */
  private class _TargetedMessage {
	Object target, object;

	_TargetedMessage(Object t, Object o) {
	  target = t;
	  object = o;
	}

	public String toString() {
	  return ("[target=" + target + ", object=" + object + "]");
	}
  }

  private Array _connections = new Array();
  private DingletHarness _harness = null;
  private Queue _outgoingQueue = new Queue();
  private Thread _outgoingThread = null;
  private boolean _active = false;
  private VizCard _lastFailedConnectPeer;

  public ChatConnectionManager(DingletHarness harness) {
    _harness = harness;
  }

  /**
   * First drains anything queued before the thread started, then sleeps until _queueMessage calls
   * notifyAll. Returns once _active is false when checked after a wake-up.
   */
  public void run() {
    _TargetedMessage tm = null;

    while ((tm = _dequeMessage()) != null) {
	  _send(tm.target, tm.object);
    }

    while (_active) {
	  synchronized (_outgoingQueue) {
        try {
		  if (_outgoingQueue.isEmpty() && _active) _outgoingQueue.wait();
        }
        catch (InterruptedException e) { }
	  }

	  while ((tm = _dequeMessage()) != null) {
		_send(tm.target, tm.object);
	  }
    }
  }

  public void setEngine(ChatEngine engine) {
    _engine = engine;
  }

  public ChatEngine getEngine() {
    return _engine;
  }

  public Container getPeers() {
    Array v = new Array();
    // Enumerates a clone so concurrent adds and removes do not disturb the walk. Only peers whose
    // threads are still running are listed.
    Array conns = (Array) _connections.clone();
    ChatConnection conn;
        
    Enumeration e = conns.elements();
    while (e.hasMoreElements()) {
      conn = (ChatConnection) e.nextElement();
      if (conn.isAlive()) {
        v.add(conn.getPeer());
      }
    }

    return v;
  }

  public void severLinkToPeer(VizCard peer) {
    ChatConnection connection = _connectionForPeer(peer);
    if (connection != null) {
      removeConnection(connection);
    }
  }

  public void send(VizCard target, ChatEvent e) {
    // The event is dropped when there is no live connection to the target.
    ChatConnection conn = _connectionForPeer(target);

    if (conn != null) _queueMessage(conn, e);
  }

  /**
   * Elements must be ChatConnection objects, not peers, because _send casts each one.
   */
  public void send(Container targets, ChatEvent e) {
    _queueMessage(targets, e);
  }

  public void send(ChatEvent e) {
    _queueMessage(null, e);
  }

  /**
   * Sends LEAVE on the calling thread, so it goes out before the links close, then removes every
   * connection. Clearing _active and waking the outgoing thread lets it stop.
   */
  public void leave() {
    _send(null, new ChatEvent(_engine.getUser(), ChatEvent.LEAVE));

    for (Enumeration e = ((Array) _connections.clone()).elements(); e.hasMoreElements();) {
      removeConnection((ChatConnection) e.nextElement());
    }

    synchronized (_outgoingQueue) {
      _active = false;
      _outgoingQueue.notifyAll();
    }
  }

  /**
   * Accepts a ready protocol message or a ChatEvent to convert. Anything else is logged and
   * dropped.
   */
  private void _send(Object target, Object msg) {
    ChatProtocolMessage pMsg = null;

    if (msg instanceof ChatProtocolMessage) {
      pMsg = (ChatProtocolMessage) msg;
    }
    else if (msg instanceof ChatEvent) {
      pMsg = ChatProtocolMessage.newMessage((ChatEvent) msg);
    }
    else {
      Debug.debugln("###ChatConnectionManager._send(): Unknown object:" + msg);
      return;
    }

    // Broadcasting also prunes connections whose threads have ended.
    if (target == null) {
		for (Enumeration e = ((Array) _connections.clone()).elements(); e.hasMoreElements();) {
		ChatConnection conn = (ChatConnection) e.nextElement();

		if (conn.isAlive()) {
		  _sendImmediately(conn, pMsg);
		}
		else {
		  removeConnection(conn);
		}
      }
    }
    else if (target instanceof ChatConnection) {
      _sendImmediately((ChatConnection) target, pMsg);
    }
    else if (target instanceof Container) {
      for (Enumeration e = ((Container) target).elements(); e.hasMoreElements();) {
          ChatConnection conn = (ChatConnection) e.nextElement();

		_sendImmediately(conn, pMsg);
      }
    }
  }

  private void _sendImmediately(ChatConnection target, ChatProtocolMessage msg) {
    target.sendOutgoing(msg.getTransmission());
  }

  /**
   * CONNECT events never reach the engine. They make this side open its own link to the named
   * peer, unless a link exists or the peer is the local user.
   */
  void handleIncoming(ChatConnection conn, String text) {
    ChatProtocolMessage msg = new ChatProtocolMessage(text);
    ChatEvent e = msg.toEvent(conn.getPeer());

    // If the engine has been severed, ignore all incoming messages
    if (_engine == null) return;

    if (e.getEventType() == ChatEvent.CONNECT) {
	  // If we're already connected to this peer, move on
	  if (_connectionForPeer(e.getConnectPeer()) != null) return;

          // If this is connection to ourselves, fuggedaboutit
          if (e.getConnectPeer().whodpURL().equals(_engine.getUser().whodpURL())) return;

	  // open connection
    	  ChatSender sender = new ChatSender();
    	  sender.setParent(_harness);
    	  sender.setPrimaryPeer(e.getConnectPeer());
    	  sender.setSessionID(_engine.getSessionID());
    	  if (!sender.connect(ChatDinglet.JOIN_EXISTING_ACTION)) {
    		  Debug.debugln("###Received CONNECT for " + msg.getArgument() + " but failed to connect.");
									// Connection failed.  Inform user that a connection failed.
									// Note that this is not repeated for consecutive failures
									// to the same peer.
									if (!e.getConnectPeer().equals(_lastFailedConnectPeer)) {
										_lastFailedConnectPeer = e.getConnectPeer();
										Alert.
											notify("Could not connect to " + 
											_lastFailedConnectPeer.getLocalName() +
											" who has joined " + conn.getPeer().getLocalName() + ".");
									}
				
									return;
    	  }
    }
    else {
    	_engine.handleEvent(e);
    }
  }

  public void addConnection(PeerVizCard peer, InputStream in, OutputStream out) {
	// At most one live connection per peer. A dead one triggers cleanup of all dead connections
	// before the new one is added.
	Thread t = _connectionForPeer(peer);

	if (t != null) {
	  if (t.isAlive()) {
		Debug.debugln("###ChatConnectionManager.addConnection(): tried to create second connection to peer");
		return;
	  }
	  // We found a dead peer.  Clean it up instead of making another connection
	  Debug.debugln("###ChatConnectionManager.addConnection(): had dead connection to peer");
	  cleanupConnections();
	}

	addConnection(new ChatConnection(this, peer, in, out));
  }

  public void addConnection(ChatConnection nc) {
    if (nc == null) return;
    _active = true;
    // The outgoing thread is created on the first connection, or again once the previous one has
    // finished, and started once even when two links are added at once. As a daemon it does not
    // keep the VM running.
    synchronized (this) {
      if (_outgoingThread == null || !_outgoingThread.isAlive()) {
        _outgoingThread = new Thread(this, "Outgoing Chat Thread");
        _outgoingThread.setDaemon(true);
      }

      if (!_outgoingThread.isAlive()) {
        _outgoingThread.start();
      }
    }
		
    // The container may be synchronized, but this will be insufficient to guarantee
    // that nc isn't added, as the connection might already be in the container at
    // a position indexed above the one from which enumeration began.
    if (_connections.contains(nc)) return;

    // Synchronize this on the connections container            
    synchronized(_connections) {
      _connections.add(nc);
    }

    // Have the connection start up and handle itself
    nc.start();

	Debug.debugln("ChatConnectionManager.addConnection(): to " + nc.getPeer().getLocalName());

      if (_engine != null) {
		_engine.handleEvent(new ChatEvent(nc.getPeer(), ChatEvent.JOIN));
      }

    // Broadcasts a CONNECT (origin: local user, data: new peer) to every connection, including the
    // new one. Each receiver then links to the new peer itself in handleIncoming.
    send(new ChatEvent(_engine.getUser(), nc.getPeer()));
  }		

  // return the connection with peer peer, else null if none found
  public ChatConnection _connectionForPeer(VizCard peer) {
	// Enumerating through a clone of _connections should be sufficient for remaining
	// synchronized without the use of a synchronized block, since _connections can
	// never get split while it's in this DS -- no index manipulation occurs.
    Array conns = (Array) _connections.clone();
    ChatConnection conn;
        
    Enumeration e = conns.elements();
    while (e.hasMoreElements()) {
      conn = (ChatConnection) e.nextElement();
      if (conn.isAlive()) {
        if (peer.equals(conn.getPeer())) return conn;
      }
    }

    return null;
  }

  /**
   * Removes, closes and reports LEAVE once; later calls for the same connection stop at the
   * contains check.
   */
  public void removeConnection(ChatConnection c) {
    synchronized (_connections) {
      if (!_connections.contains(c)) return;
      _connections.remove(c);
      c.close();
      if (_engine != null) {
        _engine.handleEvent(new ChatEvent(c.getPeer(), ChatEvent.LEAVE));
      }
    }
  }

  /**
   * Works on a clone because removeConnection changes _connections during the walk. Java monitors
   * are reentrant, so the nested lock in removeConnection does not block.
   */
  public void cleanupConnections() {
    synchronized (_connections) {
	  Array connections = (Array) _connections.clone();
      Enumeration e = connections.elements();
      while (e.hasMoreElements()) {
        ChatConnection conn = (ChatConnection) e.nextElement();
        if (!conn.isAlive()) {
          removeConnection(conn);
        }
      }
    }
  }

  /**
   * Null messages are ignored. notifyAll wakes the outgoing thread waiting in run.
   */
  private void _queueMessage(Object target, Object msg) {
    if (msg == null) return;

    synchronized (_outgoingQueue) {
	  _outgoingQueue.push(new _TargetedMessage(target, msg));
	  _outgoingQueue.notifyAll();
	}
  }

  private _TargetedMessage _dequeMessage() {
	_TargetedMessage tm = null;

    synchronized (_outgoingQueue) {
      try {
        // Pop on an empty queue throws; the catch turns that into null, which ends the drain loops
        // in run.
        tm = (_TargetedMessage) _outgoingQueue.pop();
      }
      catch (InvalidOperationException e) { }
	}

	return tm;
  }
}
