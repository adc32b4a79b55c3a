/*
 * Keeps one peer's sessions, its last activity time and its message generation, and drives a
 * pending revisit through the service scheduler. Adding or removing sessions keeps smallestRevisit
 * at the least revisit interval, and an add may schedule an earlier revisit. A revisit that finds
 * recent activity only reschedules. Incoming messages go to the session keyed from them, or get a
 * not-found reply. A generation change or the peer's death ends every session, and death then
 * removes the peer from the service.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.Debug;
import welrovik.util.ScheduledItem;

import java.util.Enumeration;

import jgl.HashMap;

/*
 * Tracks the sessions held with one peer and its activity. A revisit is
 * scheduled at the smallest revisit interval of its sessions; on revisit
 * after inactivity, the most pressing session gets an inactivity response.
 */

public class WhoDPPeer extends PeerSessionManager {
  
  public WhoDPPeerAddress peerAddress;
  public int whodpGeneration;
  public long lastActivityTime = System.currentTimeMillis();
  /**
   * Never above DEFAULT_INACTIVITY_INTERVAL, since it starts there and both addSession and
   * resetSmallestRevisit only lower it from that value.
   */
  public int smallestRevisit = DEFAULT_INACTIVITY_INTERVAL;
  ScheduledItem scheduledRevisit;
  
  public WhoDPPeer (WhoDPService aService) {
    super (aService);
  }

  /**
   * The superclass add runs first, so a superseded session is ended before the new one is tied to
   * this peer. The peer's activity time then moves up to the session's only if that is later.
   */
  synchronized public void addSession (Session s) {
    super.addSession(s);
    s.setPeer (this);
    noteActivity (s);
    if (s.revisitInterval() < smallestRevisit) {
      smallestRevisit = s.revisitInterval();
    };
    scheduleForRevisitIfNecessary (lastActivityTime);
  }
  
  public void scheduleForRevisitIfNecessary () {
    scheduleForRevisitIfNecessary (lastActivityTime);
  }
  
  public void scheduleForRevisitIfNecessary (long lastActivity) {
    if (sessions.isEmpty()) return; // nothing to revisit
    // With last activity at 1,000,000 ms and smallestRevisit at 3,600,000, the revisit lands at
    // 4,600,000.
    long newTime = lastActivity + smallestRevisit;
    if (scheduledRevisit == null ||
        scheduledRevisit.done) { // also handle case where it's fired but not yet removed
      scheduleRevisit (newTime);
    } else {
      // A pending revisit earlier than newTime is kept; otherwise a new item is scheduled.
      if (scheduledRevisit.time < newTime) return; // already scheduled sooner
      scheduleRevisit (newTime);
    }
  }
  
  public void scheduleRevisit (long atTime) {
    RevisitPeerAction ra = new RevisitPeerAction (this);
    scheduledRevisit = new ScheduledItem (ra, atTime);
    service.scheduleAction (scheduledRevisit);
  }
  
  public void sessionConcluded (Session s) {
    removeSession (s);
  }

  synchronized public void removeSession (Session s) {
    super.removeSession (s);
    // Only removing a session at the current minimum can raise it, so other removals skip the
    // rescan.
    if (s.revisitInterval() == smallestRevisit) {
      resetSmallestRevisit ();
    }
  }

  public void resetSmallestRevisit () {
    smallestRevisit = DEFAULT_INACTIVITY_INTERVAL;
    Session s;
    for (Enumeration e = elements(); e.hasMoreElements();) {
      s = (Session) e.nextElement();
      if (s.revisitInterval() < smallestRevisit) {
        smallestRevisit = s.revisitInterval();
      }
    }
  }
  
  /**
   * A revisit due at T+3,600,000 after activity at T+1,000,000 sees 2,600,000 ms of inactivity,
   * which is under the interval. It therefore reschedules for T+4,600,000 instead of acting.
   */
  synchronized public void revisit () {
    long effectiveInactivity = System.currentTimeMillis() - lastActivityTime;
    if (effectiveInactivity < smallestRevisit) {
      scheduleForRevisitIfNecessary (lastActivityTime);
      return;
    }
    Session terminalSession = getTerminalSession ();
    if (terminalSession == null) return; // empty session list?
    terminalSession.inactivityResponse ();
  }

  /**
   * Scans every session. One that reports expiry from inactivity, or that needsRefreshingMoreThan
   * the current pick, replaces that pick, so a later session can displace an earlier expired one.
   * Returns null when there are no sessions or none is picked.
   */
  synchronized public Session getTerminalSession () {
    Session result = null;
    Session s;
    for (Enumeration e = elements(); e.hasMoreElements();) {
      s = (Session) e.nextElement();
      if (s.hasExpiredDueToInactivity()) {
        result = s;
      } else if (s.needsRefreshingMoreThan (result)) {
        result = s;
      }
    }
    return result;
  }
  
  public void noteActivity (WhoDPMessage msg) {
    // Takes the message timestamp as is, even when it is earlier than the current value, unlike
    // the Session overload.
    lastActivityTime = msg.getTimestamp();
  }
  
  public void noteActivity () {
    lastActivityTime = System.currentTimeMillis();
  }

  public void noteActivity (Session s) {
    if (s.lastActivityTime > lastActivityTime) {
      lastActivityTime = s.lastActivityTime;
    }
  }

  synchronized public void flipToNewGeneration (WhoDPMessage msg) {
    whodpGeneration = msg.getWhodpGeneration();    
    Session session;
    // Loops over a clone because each death call is expected to take its session out of the map;
    // any session left afterwards causes a throw.
    for (Enumeration e = ((HashMap)sessions.clone()).elements(); e.hasMoreElements();) {
      session = (Session) e.nextElement();
      Debug.debugln("Obsolete generation: " + session.sessionInfo());
      session.communicationObsoleteDeath ();
    }
    if (!isEmpty()) {
      Debug.printStack();
      throw new RuntimeException ("Peer flip error: please report.");
    }
  }
  
  public void dieOfExpiration () {
    die ();
  }

  public void dieOfCommunicationsFailure () {
    die ();
  }
  
  synchronized public void die () {
    Session session;
    // Same clone pattern as flipToNewGeneration, but leftover sessions are only logged before the
    // peer is removed from the service.
    for (Enumeration e = ((HashMap)sessions.clone()).elements() ; e.hasMoreElements() ;) {
      session = (Session) e.nextElement();
      session.cascadeCommunicationFailedDeath ();
    }
    if (!isEmpty()) {
      Debug.printStack();
      Debug.println ("@@@@@ PEER DEATH ERROR: please report.");
      Debug.println ("      "+sessions.size()+"sessions left");
    }
    service.removePeer (this);
  }

  public void unsubscribeMessage (UnsubscribeMessage message) {
    // Routes to the session keyed from the message; with no match, the sender gets a not-found
    // reply. The handlers below follow the same pattern.
    Session s = sessionForMessage (message);
    if (s != null) {
      s.unsubscribeMessage (message);
    } else {
      ReplyMessage reply = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(reply);
    }
  }
  
  public void pingMessage (PingMessage message) {
    Session s = sessionForMessage (message);
    if (s != null) {
      s.pingMessage (message);
    } else {
      ReplyMessage reply = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(reply);
    }
  }
  
  public void updateMessage (UpdateMessage message) {
    Session s = sessionForMessage (message);
    if (s != null) {
      s.updateMessage (message);
    } else {
      ReplyMessage reply = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(reply);
    }
  }
  
  public void desubscribeMessage (DesubscribeMessage message) {
    Session s = sessionForMessage (message);
    if (s != null) {
      s.desubscribeMessage (message);
    } else {
      ReplyMessage reply = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(reply);
    }
  }
  
  public void resumeMessage (ResumeMessage message) {
    Session s = sessionForMessage (message);
    if (s != null) {
      s.resumeMessage (message);
    } else {
      ReplyMessage reply = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(reply);
    }  }
  
  public void depublishMessage (DepublishMessage message) {
    Session s = sessionForMessage (message);
    if (s != null) {
      s.depublishMessage (message);
    } else {
      ReplyMessage reply = ReplyMessage.notFoundFor(message);
      message.service.sendSimple(reply);
    };
  }
  
  /**
   * Milliseconds: 3,600,000 is one hour. It is the starting value and upper bound of
   * smallestRevisit.
   */
  public static int DEFAULT_INACTIVITY_INTERVAL = 3600000; // an hour

}
