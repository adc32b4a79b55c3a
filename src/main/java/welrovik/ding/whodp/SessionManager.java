/*
 * Holds sessions in a map keyed by a value that subclasses derive from either a session or an
 * incoming message, so a message can be matched to its session. Adding a session whose key is
 * already taken replaces the held one and ends it with communicationObsoleteDeath. Removal drops
 * the entry only if it still holds that exact session. Every message handler here is an empty
 * default that subclasses override as needed.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.Debug;

import java.util.Enumeration;

import jgl.HashMap;

abstract public class SessionManager  implements WhoDPMessageHandler {
  
  WhoDPService service;
  /**
   * Map from sessionKeyFrom values to Session objects, one session per key.
   */
  HashMap      sessions;

  public SessionManager (WhoDPService theService) {
    service = theService;
    sessions = new HashMap();
  }

  public Session sessionForMessage (WhoDPMessage aMessage) {
    Session result = (Session)sessions.get(sessionKeyFrom (aMessage));
    return result;

  }

  
  /**
   * A non-null result from add is the session already held under the same key. That entry is
   * removed and the new session added again so the new one is stored, then the old one is told it
   * is obsolete.
   */
  public void addSession (Session aSession) {
    Session supercededS = (Session)sessions.add
                                (sessionKeyFrom (aSession), aSession);
    if (supercededS != null) {
      sessions.remove(sessionKeyFrom (supercededS));
      sessions.add (sessionKeyFrom (aSession), aSession);
      Debug.debugln("Session superceded: "+supercededS.sessionInfo());
      Debug.debugln("                by: "+aSession.sessionInfo());
      Debug.debugln("                in: "+this);
      supercededS.communicationObsoleteDeath ();
    }
  }

  /**
   * Both key methods must give equal keys for a session and the messages that belong to it, or
   * lookups miss.
   */
  abstract public Object sessionKeyFrom (WhoDPMessage aMessage);
  
  abstract public Object sessionKeyFrom (Session s);
  
  public void removeSession (Session aSession) { 
    Object key = sessionKeyFrom (aSession);
    if (key == null) return;
    Session literalMatch = (Session)sessions.get(key);
    // The identity check keeps a session that was already superseded under its key from evicting
    // its replacement.
    if (literalMatch == aSession) sessions.remove(sessionKeyFrom (aSession));
  }

  public boolean isEmpty () { return sessions.isEmpty(); }
  
  public Enumeration begin () { return sessions.begin(); }
  
  public Enumeration elements () { return sessions.elements(); }

  // default handlers:
  
  public void subscribeMessage   (SubscribeMessage    aMessage) {}
  public void unsubscribeMessage (UnsubscribeMessage  aMessage) {}
  public void pingMessage        (PingMessage         aMessage) {}
  public void updateMessage      (UpdateMessage       aMessage) {}
  public void relinquishMessage  (RelinquishMessage   aMessage) {}
  public void desubscribeMessage (DesubscribeMessage  aMessage) {}
  public void resumeMessage      (ResumeMessage       aMessage) {}
  public void verifyMessage      (VerifyMessage       aMessage) {}
  public void depublishMessage   (DepublishMessage    aMessage) {}
  public void replyMessage       (ReplyMessage        aMessage) {} 

  


  
}
