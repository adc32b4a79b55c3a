/*
 * Runs a UDP message service. The constructors record port, preferred address and watcher, and
 * initialize builds the entity, peer and message managers and the service URL. startup binds the
 * socket and starts two threads that both run this object: the read thread parses datagrams,
 * answers corrupt ones with error replies, and handles each message at once or queues it, while
 * the do thread pops queued actions and runs them or hands them to an event loop. Accepted
 * messages pass through receiveMessage, which filters them and double-dispatches to per-type
 * methods that delegate to the managers.
 */
package welrovik.ding.whodp;

import welrovik.ding.scope.server.USpawner;
import welrovik.ding.util.ActionEvent;
import welrovik.ding.util.PhrameConverter;
import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.Publishable;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SessionInitiatingMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.ByteUtils;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.Logger;
import welrovik.util.Phrame;
import welrovik.util.ProtoVersion;
import welrovik.util.ScheduledItem;
import welrovik.util.SchedulingQueue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import jgl.HashMap;

import netscape.application.EventLoop;

public class WhoDPService implements Runnable, WhoDPMessageHandler {
  /**
   * Mirrors the message layer's limit; readLoop sizes its one receive buffer and each packet from
   * it.
   */
  public static int MAX_PACKET_LENGTH = WhoDPMessage.MAX_PACKET_LENGTH;
  /**
   * Used when the port is 0 or unset; initialize then leaves the port out of the service URL.
   */
  public static int DEFAULT_WHODP_PORT = 2222;

  /**
   * Bounds checked by versionCheck: senders older than the earliest are always refused, and
   * senders newer than the latest are refused only when they ask for that check.
   */
  public static ProtoVersion WHODP_VERSION_EARLIEST = new ProtoVersion("WDP/0.83");
  public static ProtoVersion WHODP_VERSION_LATEST = new ProtoVersion("WDP/0.87");

  public static final String LOGGER_SERVICE = "whodpMisc";

  // Server software ID
  String software;
  public EntityManager entityManager;
  public PeerManager peerManager;
  public MessageManager messagesManager;

  public WhoDPVerifier verifier;
  public WhoDPExpirationPolicy expirationPolicy;

  Thread readLoop;
  Thread doLoop;
  public SchedulingQueue doQ;
  private WhoDPServiceWatcher watcher;

  private USpawner scopeSpawner;

  DatagramSocket socket;
  int port;
  InetAddress _prefAddr;
  public URL serviceBase;
  private String publicBase; // Used in error messages, etc.

  HostedVizCard whodpIdentity;

  /**
   * Start time in whole seconds, set by startup before any thread runs.
   */
  public int whodpGeneration;

  private EventLoop _eventLoop;

  // Cache of default state info applied to VizCards.
  private HashMap _defaultPrezInfo;


  // For app, used to log most Service obs.
  private static final String USE_LOG_SERVICE = "whodp";

  // Special log tokens for WhoDPService itself.
  public static final Object RELINQUISH_BEGIN = "REL    ";
  /**
   * Every log token is a seven-character string, so the type field that whodpLog writes first has
   * the same width on every line.
   */
  public static final Object
      RELINQUISH_NOT_FOUND = "rel 404", RELINQUISH_UNAUTHORIZED = "rel 401";
  public static final Object
      RELINQUISH_END_BY_REQUEST = "RES    ",
      RELINQUISH_END_BY_ERROR = "res err",
      RELINQUISH_END_BY_REPOSSESSION = "res rep";
  public static final Object SERVICE_STARTUP = "STARTED";

  public static final Object ENTITY_ADDED_LIVE = "LIVEADD";

  /**
   * The string is stored even when it is not a valid URL; in that case serviceBase keeps its
   * previous value and the exception is only printed.
   */
  public void setPublicBase(String publicBase) {
    this.publicBase = publicBase;
    try {
      serviceBase = new URL(publicBase);
    } catch (MalformedURLException ex) {
      Debug.printException(ex);
    }
  }

  public String getPublicBase() {
    return publicBase;
  }

  public void setSoftware(String software){
    this.software = software;
  }

  public String getSoftware() {
    return software;
  }

  public WhoDPService() {
    initialize();
  }

  public WhoDPService(int port) {
    this.port = port;
    initialize();
  }

  public WhoDPService(int port, WhoDPServiceWatcher watcher) {
    this.port = port;
    this.watcher = watcher;
    initialize();
  }

  public WhoDPService(WhoDPServiceWatcher watcher) {
    this.watcher = watcher;
    initialize();
  }

  public WhoDPService(int port, InetAddress addr, WhoDPServiceWatcher watcher) {
    this._prefAddr = addr;
    this.port = port;
    this.watcher = watcher;
    initialize();
  }

  /**
   * Called by every constructor after port, address and watcher are set, so the URL below reflects
   * them; the managers all receive this service.
   */
  public void initialize() {
    Handler.install();
    entityManager = new EntityManager(this);
    peerManager = new PeerManager(this);
    messagesManager = new MessageManager(this);
    expirationPolicy = new NeverExpiresPolicy(this);
    verifier = new WhoDPVerifier(this);
    try {
      InetAddress address = null;
      String ipAddr = null;
      if( _prefAddr == null){
        address = InetAddress.getLocalHost();
        ipAddr = new String(ByteUtils.ipStringFor(address.getAddress()));
      }else{
        address = _prefAddr;
        ipAddr = new String(ByteUtils.ipStringFor(address.getAddress()));
      }
      // The default port is left out of the service URL.
      if (port == 0 || port == DEFAULT_WHODP_PORT) {
        port = DEFAULT_WHODP_PORT;
      } else {
        ipAddr = ipAddr + ":" + Integer.toString(port);
      }
      serviceBase = new URL("whodp://" + ipAddr);
      publicBase = serviceBase.toString();
    } catch (java.io.IOException ex) {
      // A failed local-host lookup or URL build leaves serviceBase and publicBase unset.
      Debug.debugln("@@@ WhoDPService::initialize IOException");
    }
  }

  private void setGeneration(){
    // Milliseconds are divided down to seconds before the int cast, e.g. 5,000,999 ms gives 5000.
    whodpGeneration = (int)(System.currentTimeMillis() / 1000);
  }

  public HostedVizCard getWhodpIdentity() {
    return whodpIdentity;
  }

  public void setWhodpIdentity(HostedVizCard identity) {
    whodpIdentity = identity;
  }

  public void applyDefaultPrezInfoTo(VizCard viz) {
    // Loaded once and cached; a missing config path, or a value that is not a Phrame converting to
    // a HashMap, caches an empty map so the config is not read again.
    if (_defaultPrezInfo == null) {
      try {
        Object thing = Config.getConfig().getObject("whodp.defaultState");
        _defaultPrezInfo = (HashMap) (new PhrameConverter()).dephrame((Phrame)thing);
      } catch (ConfigBadPathException e) {
        // No config for it; leave _defaultPrezInfo as an empty dict.
        _defaultPrezInfo = new HashMap();
      } catch (ClassCastException e) {
        // Also no config for it; _defaultPrezInfo is empty.
        _defaultPrezInfo = new HashMap();
      }
    }
    // With no defaults there is nothing to merge, so the card is left untouched.
    if (_defaultPrezInfo.size() == 0)
      return;
    // Merges the cached defaults into the card's own presence info.
    PersonalPresence.mergeDictsSubmissive(viz.prezInfo(), _defaultPrezInfo);
  }

  public void setScopeSpawner(USpawner us) {
    scopeSpawner = us;
  }

  /**
   * True only after startup has created both threads and while both are still alive.
   */
  public boolean isRunning() {
    if (readLoop == null)
      return false;
    if (doLoop == null)
      return false;
    if (!readLoop.isAlive())
      return false;
    if (!doLoop.isAlive())
      return false;
    return true;
  }

  public int getPort(){
    return port;
  }

  public void addPublishable(Publishable entity) {
    entityManager.add(entity);
    // Entities added before startup are not logged; the log line has no peer address, so it ends
    // in <unknown>.
    if (isRunning())
      whodpLog(ENTITY_ADDED_LIVE, entity, null);
  }

  public void removePublishable(Publishable entity) {
    entityManager.remove(entity);
  }

  public boolean hasEntityAtPath(String path) {
    WhoDPEntity entity = entityManager.entityAtPath(path);
    if (entity == null)
      return false;
    else
      return true;
  }

  public WhoDPEntity entityAtPath(String path) {
    return entityManager.entityAtPath(path);
  }

  public void addSession(Session s) {
    peerManager.addSession(s);
  }

  public void sessionConcluded(Session s) { // FIXME: looks like this duplicates removeSession
    removeSession(s);
  }

  public void removePeer(WhoDPPeer p) {
    peerManager.removePeer(p);
  }

  public void removeSession(Session s) { // And this one
    peerManager.removeSession(s);
  }

  public long lastPeerActivity(WhoDPPeerAddress whoDpAddr) {
    return peerManager.lastPeerActivity(whoDpAddr);
  }

  public Session getSessionForMessage(WhoDPMessage msg) {
    return null; // FIXME: need a session lookup
  }

  public URL serviceBase() {
    return serviceBase;
  }

  public DatagramSocket getDatagramSocket() {
    return socket;
  }

  public void beUserAgent() {
    // TODO: Not yet implemented.
  }

  public void bePublishAuthority() {
    // TODO: Not yet implemented.
  }

  public synchronized EventLoop getEventLoop() { return _eventLoop; }
  public synchronized EventLoop setEventLoop(EventLoop evl) {
    EventLoop prev = _eventLoop;
    _eventLoop = evl;
    return prev;
  }

  public void startup()  throws java.io.IOException {
    setGeneration(); // Set our gen before we spin anything up.
    doQ = new SchedulingQueue();
    // With no preferred address the socket listens on the port across all local addresses.
    if( _prefAddr == null)
      socket = new DatagramSocket(port); // FIXME CATCH IO ERROR, inc. ADDR IN USE
    else
      socket = new DatagramSocket(port, _prefAddr);
    Debug.debugln("WhoDPService started on port " + port);
    readLoop = new Thread(this);
    readLoop.setName("WhoDP read loop");
    // Priorities are relative to the calling thread; reading gets one step more than processing so
    // packets are drained ahead of queued work.
    readLoop.setPriority(readLoop.getPriority() + 2);
    doLoop = new Thread(this);
    doLoop.setName("WhoDP do loop");
    doLoop.setPriority(doLoop.getPriority() + 1);
    readLoop.start();
    doLoop.start();
    // The watcher hears of startup only after both threads are running.
    noteStartOfService();
    whodpLog(SERVICE_STARTUP, Integer.toString(port));
  }

  /**
   * Needs a prior startup, since the threads, queue and socket are all created there.
   */
  public void shutdown() {
    readLoop.stop();
    doLoop.stop();
    doQ.cleanup();
    socket.close(); // already killed WhoDPService read loop
  }

  /**
   * Both service threads run this same method, so it picks the loop by comparing the current
   * thread with the two stored threads; an IOException ends that thread after logging.
   */
  public void run() {
    String which = Thread.currentThread().getName();
    try {
      if (Thread.currentThread() == readLoop) {
        readLoop();
        return;
      }
      if (Thread.currentThread() == doLoop) {
        doLoop();
        return;
      }
      Debug.debugln("@@@ WhoDPService::run bad thread");
    } catch (java.io.IOException ex) {
      Debug.debugln("@@@ WhoDPService::run " + which + " loop died");}
  }

  public void readLoop() throws java.io.IOException {
    WhoDPMessage msg = null;
    // One buffer is reused for every packet, so each packet is parsed or handed off before the
    // next receive overwrites it.
    byte[] buf = new byte[MAX_PACKET_LENGTH];
    while (true) {
      DatagramPacket inPacket = new DatagramPacket(buf, MAX_PACKET_LENGTH);
      try {
        socket.receive(inPacket);
      } catch (IOException ex) {
        Debug.printException(ex);
        // Rethrowing ends the read thread; run logs that the loop died.
        throw ex;
      }
      // Do our own sniff and shunt.
      if ((buf[0] == '9') && (buf[1] == '1') && (buf[2] == '1')) {
        // Packets whose first three bytes are the characters 9, 1, 1 are never parsed here; they
        // go to the scope spawner, or are dropped if none is set.
        if (scopeSpawner != null)
          scopeSpawner.handlePacket(inPacket, socket);
        continue;
      }
      try {
        msg = this.messageFromPacket(inPacket);
        // Corrupt messages are never queued or dispatched; at most an error reply is sent.
        if (msg.corrupt) {
          Debug.debugln("WhoDPService.readLoop() corrupt message:" + msg.displayString());
          handleCorruptMessage(msg);
        } else {
          // we may execute the verification immediately, but for now,
          // just deal with it as do() does.
          if (!immediateProcessing(msg))
            doQ.push(new IncomingWDPMsgAction(msg));
        }
      } catch (RuntimeException ex) {
        // A die at this level isn't actually all that fatal: just lost
        // this packet.
        Debug.printException(ex);
        if (msg != null)
          Debug.debugln("@@@ partial message: " + msg.displayString());
        else
          Debug.debugln("@@@ no partial message");
        Debug.debugln("@@@ \7 readLoop continuing");
        // A runtime failure costs only this packet; the loop goes on to the next receive.
        msg = null;
      }
    }
  }

  // Some processing is not queued, but is done by the read loop itself.
  private boolean immediateProcessing(WhoDPMessage msg) {
    return messagesManager.immediateProcessing(msg);
  }

  private void handleCorruptMessage(WhoDPMessage msg) {
    // We don't reply to them if (a) they're replies, or (b) they involve a
    // version problem we can't verify.
    if (!msg.canBeRepliedTo())
      return;
    // A message that can be replied to gets a bad-version reply on a version mismatch and a
    // bad-request reply otherwise; neither reply is cached.
    if (msg.versionMismatch()) {
      resendSimple(msg.badVersionReply());
    } else {
      resendSimple(msg.badRequestReply());
    }
  }

  /**
   * Synchronized on the service, so parsing never overlaps the synchronized send methods.
   */
  protected synchronized WhoDPMessage messageFromPacket(DatagramPacket pkt){
    return WhoDPMessage.messageFrom(pkt, this);
  }

  // Runs queued actions, handing them to the event loop when one is set.
  public void doLoop() throws java.io.IOException {
    QueuedAction action;
    EventLoop evl;

    while (true) {
      action = (QueuedAction)doQ.pop();
      // Cancelled actions are dropped when popped, so cancelling works even after scheduling.
      if (action.cancelled())
        continue;
      // With an event loop set, the action runs on that loop's thread and this loop moves straight
      // on; the check is made per action, so setEventLoop takes effect for the next one.
      if ((evl = getEventLoop()) != null) {
        evl.addEvent(new ActionEvent(action));
        continue;
      } else {
        // TODO: A long-running action blocks continued processing of doQ.
        try {
          action.doIt();
        } catch (RuntimeException ex) {
          // Again, some things might not be fatal to an individual message.
          Debug.printException(ex);
          Debug.debugln("@@@ \7 doLoop continuing");
        }
      }
    }
  }

  public void receiveMessage(WhoDPMessage msg) {
    // Order matters: panic discards come first, then a cached reply may answer a repeated request,
    // and only messages past both count as peer activity.
    if (messagesManager.panic(msg)) {
      Debug.debugln("PANIC discard: " + msg.displayString());
      return;
    }
    if (messagesManager.tryReplyCache(msg))
      return;
    notePeerActivity(msg);
    // The message calls back the handler method for its own type on this service.
    msg.dispatchTo(this);
  }

  public void subscribeMessage(SubscribeMessage msg) {
    // Session-initiating messages refused by versionCheck have already been answered, so they stop
    // here.
    if (versionCheck(msg))
      return;
    entityManager.subscribeMessage(msg);
  }

  public void relinquishMessage(RelinquishMessage msg) {
    if (versionCheck(msg))
      return;
    entityManager.relinquishMessage(msg);
  }

  /**
   * Verify, reply and peer-level messages go straight to their manager with no version check.
   */
  public void verifyMessage(VerifyMessage msg) {
    entityManager.verifyMessage(msg);
  }

  public void unsubscribeMessage(UnsubscribeMessage msg) {
    peerManager.unsubscribeMessage(msg);
    return;
  }

  public void resumeMessage(ResumeMessage msg){
    peerManager.resumeMessage(msg);
    return;
  }

  public void pingMessage(PingMessage msg) {
    peerManager.pingMessage(msg);
    return;
  }

  public void updateMessage(UpdateMessage msg) {
    peerManager.updateMessage(msg);
    return;
  }

  public void desubscribeMessage(DesubscribeMessage msg) {
    peerManager.desubscribeMessage(msg);
    return;
  }

  public void depublishMessage(DepublishMessage msg) {
    peerManager.depublishMessage(msg);
    return;
  }

  public void replyMessage(ReplyMessage msg) {
    messagesManager.replyMessage(msg);
    return;
  }

  /**
   * Returns true when the message was refused and a bad-version reply sent. Example: a sender at
   * WDP/0.80 is refused; one at WDP/0.90 is refused only if it asked for version verification.
   */
  private boolean versionCheck(SessionInitiatingMessage sim) {
    // They are unacceptably behind us in version.
    if (WHODP_VERSION_EARLIEST.laterThan(sim.getWhodpVersion())) {
      resendSimple(ReplyMessage.badVersionFor(sim));
      return true;
    }
    // Optional: they are unacceptably ahead of us in version
    if (sim.getVersionVerify() &&
        WHODP_VERSION_LATEST.earlierThan(sim.getWhodpVersion())) {
      resendSimple(ReplyMessage.badVersionFor(sim));
      return true;
    }
    return false;
  }

  public void notePeerActivity(WhoDPMessage msg) {
    peerManager.notePeerMessage(msg);
  }

  // A reply is cached before it is sent.
  public synchronized void sendSimple(WhoDPMessage msg) {
    // Only replies may be sent this way: the cast fails for any other message type. Caching before
    // sending lets the reply be replayed for a repeated request.
    messagesManager.cacheReply((ReplyMessage) msg);
    send(msg);
  }

  // This is a message handled by the code, but otherwise not cached.
  public synchronized void resendSimple(WhoDPMessage msg) {
    send(msg);
  }

  // Sending a message to a peer that will require a sequenced reply.
  public synchronized void sendConfirming(WhoDPMessage msg) {
    // The message is prepared before the message manager takes over sending and waiting for the
    // reply.
    msg.presendSetup();
    messagesManager.send(msg);
  }

  private void send(WhoDPMessage msg) {
    DatagramPacket outPacket = msg.toDatagramPacket();
    try{
      socket.send(outPacket);
    }catch(IOException ex) {
      // Send failures are only logged; callers get no signal that the packet was lost.
      Debug.debugln("@@@ WhoDPService::send IOException");
    }
  }

  public void scheduleAction(QueuedAction action, long interval) {
    // The queue exists only after startup, so scheduling before then fails.
    doQ.schedule(action, interval);
  }

  public void scheduleAction(ScheduledItem item) {
    doQ.schedule(item);
  }

  public void whodpLog(Object type, WhoDPEntity e, InetAddress addr) {
    // Writes one line of type, entity URI and peer address, with <unknown> for a missing part; the
    // cast needs type to be a String, as the log tokens are.
    String begin = (String) type + " ";
    if (e != null) {
      begin += e.localURI() + " ";
    } else {
      begin += "<unknown>" + " ";
    }
    if (addr != null) {
      begin += addr.getHostAddress();
    } else {
      begin += "<unknown>";
    }

    Logger.getLogger().log(USE_LOG_SERVICE, begin);
  }

  public void whodpLog(Object type, String entityURI, InetAddress addr) {
    String begin = (String) type + " ";
    if (entityURI != null) {
      begin += entityURI + " ";
    } else {
      begin += "<unknown>" + " ";
    }
    if (addr != null) {
      begin += addr.getHostAddress();
    } else {
      begin += "<unknown>";
    }

    Logger.getLogger().log(USE_LOG_SERVICE, begin);
  }

  public void whodpLog(Object type, String str) {
    // E.g. whodpLog(SERVICE_STARTUP, "2222") logs "STARTED 2222".
    String begin = (String) type + " ";
    if (str != null)
      begin += str;
    Logger.getLogger().log(USE_LOG_SERVICE, begin);
  }

  // Watcher notifications.
  public WhoDPServiceWatcher getWatcher() {
    return watcher;
  }

  public void relinquishStart(GuestedVizCard gvc) {
    // The watcher is optional; every notification is skipped when none was given.
    if (watcher != null) {
      watcher.relinquishStart(gvc);
    }
  }

  public void relinquishEndRequest(GuestedVizCard gvc) {
    if (watcher != null) {
      watcher.relinquishEndRequest(gvc);
    }
  }

  public void relinquishEndError(GuestedVizCard gvc) {
    if (watcher != null) {
      watcher.relinquishEndError(gvc);
    }
  }

  public void relinquishEndRepossess(GuestedVizCard gvc) {
    if (watcher != null) {
      watcher.relinquishEndRepossess(gvc);
    }
  }

  public void noteStartOfService() {
    if (watcher != null)
      watcher.serviceStart();
  }
}
