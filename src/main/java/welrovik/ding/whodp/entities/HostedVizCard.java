package welrovik.ding.whodp.entities;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.util.RepliDelta;
import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.util.WatchableI;
import welrovik.ding.whodp.EntityManager;
import welrovik.ding.whodp.EntitySessionManager;
import welrovik.ding.whodp.WhoDPAccessPolicy;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.DictDumpData;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.RepliDeltaData;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPData;
import welrovik.ding.whodp.sessions.AssumptionSession;
import welrovik.ding.whodp.sessions.PublishingSession;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import jgl.Array;
import jgl.HashMap;
import jgl.Pair;

/** Publishable entities hosted locally. */
public class HostedVizCard extends VizCard implements Publishable
{
  /**
   * status() compares these by identity, so they must stay the very objects AssumptionSession
   * uses.
   */
  public static Object NOT_ASSUMED=AssumptionSession.NOT_ASSUMED;
  public static Object ASSUMED=AssumptionSession.ASSUMED;
  public static Object ASSUMING=AssumptionSession.ASSUMING;
  public static Object LOST_ASSUMPTION=AssumptionSession.LOST_ASSUMPTION;
  public static Object UNABLE_TO_ASSUME=AssumptionSession.UNABLE_TO_ASSUME;

 /** Aspect informed of when a new subscription is received. The object for the 
   * aspect is the identity of the new subscriber. */
  public static final String NEW_SUBSCRIBER_ASPECT="newSub";

 /** Aspect informed of when a subscription goes away. The object for the 
   * aspect is the identity of the departed subscriber. */
  public static final String END_SUBSCRIBER_ASPECT="endSub";

/** When hosted, message manager for this entity. */
  public EntityManager entityManager;

/** When entity hosted, sessions of the subscribers to this entity. */
  EntitySessionManager publishingSessions;

/** When entity hosted, session object for maintaining assumption. */
  AssumptionSession assumptionSession;

/** Last component of whodp URI for this entity (which defaults to /; the 
 * whodp domain + port define the rest). */
  public String localURI="/";

/** Numeric ID for this VizCard's whodp URI. */
  public Integer localID;

 /** May be null when HostedVizCard has not been assumed. */
  public WhoDPAccessPolicy accessPolicy;

 /** True iff assumption has completed since the whodp URL was last changed. */   
  private boolean everAssumed=false;

/** Whodp URL under which this presentity has been found when hosted from an
  * alternate peer. */
  public String relocationUrlString;

  /**
   * Null while no assumption session exists.
   */
  public String getPriorityNote() {if(assumptionSession==null) return null;
                                   else return assumptionSession.getPriorityNote();}

  public boolean canPublish() {return true;}

  /**
   * The raw URL is always stored; only while assumed is its host rewritten to the host of the
   * local publishing URL.
   */
  public void setPeercpURL(URL u)
  { setStringFor("pcp",u.toString());
    if(status()==ASSUMED)
    { try{patchPeerCPFrom(new URL(assumptionSession.localPublishingURLString()).getHost());}
      catch(MalformedURLException E)
      { Debug.debugln("@@@ HostedVizCard.setPeercpURL() MalformedURLException");}}}

  /**
   * Unlike VizCard, an empty localalias is returned as is and there is no URL-based fallback, so
   * this may return null.
   */
  public String getLocalName()
  { String aLocal=stringFor("localalias");
    if(aLocal==null) aLocal=stringFor("alias");
    return aLocal;}

  public void subscribeMessage(SubscribeMessage m)
  { // If this subscription was resent by the client (due to a network problem it
    // thought it had), then kill the old subscription. If it looks like a spurious
    // replacement, reply to the new client to tell them not to bother with that,
    // and then ignore it. Note, though, that it may be possible that this really
    // is a replacement -- but we can't assume it is. For example, it could have been
    // sent by a new client instance over an existing peer connection.
    PublishingSession s=(PublishingSession) publishingSessions.sessionForMessage(m);
    // An existing session for this message is killed when the client generation differs. With the
    // same generation, a repeated confirmation number is a duplicate SUB that the old session
    // answers, and nothing new is created.
    if(s!=null)
    { if(s.clientGeneration()!=m.getWhodpGeneration())
      { Debug.debugln("newer generation SUB kills: "+s.sessionInfo());
        s.communicationObsoleteDeath();}
      else
      { if(s.initialMessageConfirmationNumber==m.getConfirmationNumber().intValue())
        { s.duplicateSubscribeMessage(m);
          return;}
        else s.communicationObsoleteDeath();}} // (could possibly save a session init here by killing others also first)

    // Checked only when the SUB names a whodp. A mismatch gets a not-found reply pointing at this
    // card's host, and no session is made.
    if(m.getVerifyWhodp()!=null&&!m.getVerifyWhodp().equals(getWhodpURL().toString()))
    { Debug.debugln("SUB misdirect: "+m.getVerifyWhodp()+"       is not: "+getWhodpURL().toString());
      ReplyMessage r=ReplyMessage.notFoundFor(m);
        r.setNote("improper name; try host "+getWhodpURL().getHost()+" instead");
        m.service.sendSimple(r);
      return;}

    // Note that the localPortion of the keyURL may not be known until the new
    // session instance is bound below.
    if(!entityManager.service.verifier.verifyOriginator(m)) return;

    // Make sure this is allowed...
    HashMap requestedFields=m.getSuggestedFields();
    // Judged on the requester's whodp identity and the fields it asked for; a denial sends
    // access-denied and creates no session.
    if(!accessPolicy.allowsSubscriptionFor
         (m.getWhodpFrom(),requestedFields))
    { ReplyMessage r=ReplyMessage.accessDeniedFor(m);
      m.service.sendSimple(r);
      return;}

    // Looks OK, so do the subscription...
    PublishingSession s1=new PublishingSession(this);
    s1.peerAddress=m.peerAddress;
    publishingSessions.addSession(s1);
    s1.subscribeMessage(m);
    noteNewSubscriber(s1);}

  /**
   * The VizCard constructor has already installed and watched an empty dict through setPrezInfo;
   * this assigns p directly and watches it.
   */
  public HostedVizCard(ReplicatedDict p)
  { prezInfo=p;
    watch(prezInfo);}

  /**
   * prezInfo here is the empty dict installed by the VizCard constructor.
   */
  public HostedVizCard()
  { watch(prezInfo);}

  /**
   * Also runs from the VizCard constructor, before this class's field initializers.
   */
  public void setPrezInfo(ReplicatedDict p)
  { ReplicatedDict oldPInfo=prezInfo;
    super.setPrezInfo(p);
    ignore(oldPInfo);
    watch(prezInfo);}

  /**
   * Unlike VizCard, this merges d into the current dict, so keys missing from d are kept and each
   * put reaches watchers. d must be a jgl HashMap.
   */
  public void acceptStateDict(ReplicatedDict d)
  { HashMap m=(HashMap)d;
    Pair p;
    for(Enumeration e=m.begin();e.hasMoreElements();)
    { p=(Pair)e.nextElement();
      prezInfo.put(p.first, p.second);} }

  public void setEntityManager(EntityManager m) {entityManager=m;}

  public Integer localID() { return localID;}

  public void setLocalID(Integer i) { localID=i;}

  public WhoDPData whodpDump()
  { return new DictDumpData(prezInfo);}

  /**
   * Only the fields PersonalPresence extracts as suggested, not the whole dict.
   */
  public WhoDPData suggestedDump()
  { return new DictDumpData(PersonalPresence.extractSuggestedFields(this));}

  public String localURI() {return localURI;}

  public void setLocalURI(String s) {localURI=s;}

  /**
   * Only a change to a different non-null URL clears everAssumed; the super call then also resets
   * prezInfo to an empty dict.
   */
  public void setWhodpURL(URL newURL)
  { if(newURL!=null&&!newURL.equals(getWhodpURL())) everAssumed=false;
    super.setWhodpURL(newURL);}

  /**
   * s must be an AssumptionSession, or the cast throws.
   */
  public void setSession(Session s)
  { assumptionSession=(AssumptionSession)s;}

  public Object status()
  { if(assumptionSession==null) return NOT_ASSUMED;
    else return assumptionSession.status();}

  /**
   * The revocation test reads the session's current status, not newStatus. Any status other than
   * ASSUMED clears "auth".
   */
  public void noteStatus(Object newStatus)
  { if(newStatus!=ASSUMED) setBoolFor("auth",false);

    if(status()==NOT_ASSUMED) revokeAllSubscriptions(null);

    Debug.debugln("STATUS "+localURI()+" == "+newStatus);
    inform(STATUS,newStatus);}

  /**
   * Only peer codes 903, 904 and 906 count; 0, meaning no session, does not.
   */
  public boolean retryMightHelp()
  { if(errorCode()==ReplyMessage.COMMUNICATIONS_FAILED||errorCode()==ReplyMessage.COMMUNICATIONS_OBSOLETE||errorCode()==ReplyMessage.TOO_MANY_RETRIES) return true;
    else return false;}

  public boolean hasEverAssumed() { return everAssumed;}

  public int errorCode()
  { if(assumptionSession==null) return 0;
    else return assumptionSession.peerErrorCode;}

  public String errorMessage()
  { if(assumptionSession==null) return null;
    else return assumptionSession.peerErrorMessage;}

  /**
   * Both branches drop the session, so afterwards status() is NOT_ASSUMED and errorCode() is 0.
   */
  public void clearErrors()
  { if(status()==NOT_ASSUMED) assumptionSession=null;
    else assumptionSession=null;}

  public boolean isConnected()
  { if(status()!=ASSUMED) return false;
    else return true;}

  public boolean isConnecting()
  { if(status()!=ASSUMING) return false;
    else return true;}

  public boolean isErroneous()
  { if(status()==LOST_ASSUMPTION||status()==UNABLE_TO_ASSUME) return true;
    else return false;}

  public void removeSession(Session s)
  { publishingSessions.removeSession(s);}

 /** @return true iff this method call actually resulted in assumption. */
  public boolean assumeHostingThrough(WhoDPService s,String password,boolean authOwner)
  { // Only a card that is not assumed yet can begin assuming.
    if(status()!=NOT_ASSUMED) return false;

    // Registered and given a session manager before assumption starts, so incoming SUBs find
    // somewhere to go.
    makeAvailableForPublishingThrough(s);
    assume(s,password,authOwner);
    return true;}

  /**
   * Replaces any current session without unassuming it, and checks no status; assumeHostingThrough
   * is the guarded path.
   */
  public void assume(WhoDPService s,String password,boolean authOwner)
  { assumptionSession=new AssumptionSession(this,s);
    assumptionSession.beginAssuming(password,authOwner);}

  /**
   * A failed or absent assumption is simply dropped; a live one is asked to unassume and stays in
   * place to report status.
   */
  public void unassume()
  { if(isErroneous()||status()==NOT_ASSUMED)
      assumptionSession=null;
    else assumptionSession.unassume();}

  /**
   * Requires an assumption session.
   */
  public void setPendingRetry()
  { assumptionSession.setStatus(ASSUMING);}

  /**
   * everAssumed stays true until setWhodpURL changes to a different URL.
   */
  public void postAssumption()
  { setBoolFor("on",true);
    setBoolFor("auth",true);
    everAssumed=true;}

  /**
   * Does nothing without a session. Otherwise it unassumes before the session is dropped, then
   * unregisters and revokes every subscription.
   */
  public void stopAssumingThrough(WhoDPService s)
  { if(assumptionSession==null) return;
    assumptionSession.unassume();
    assumptionSession=null;
    removeFromPublishingThrough(s);}

  /**
   * The manager is created once and keeps the first service it was given.
   */
  public void makeAvailableForPublishingThrough(WhoDPService s)
  { s.addPublishable(this);
    if(publishingSessions==null)
    { publishingSessions=new EntitySessionManager(s);}}

  public void removeFromPublishingThrough(WhoDPService s)
  { s.removePublishable(this);
    revokeAllSubscriptions(null);}

  /**
   * Does nothing when the card was never made available for publishing; reason may be null.
   */
  public void revokeAllSubscriptions(String reason)
  { if(publishingSessions==null) return;
    PublishingSession s;
    for(Enumeration e=publishingSessions.begin();e.hasMoreElements();)
    { s=(PublishingSession)((Pair)e.nextElement()).second;
      s.revokeSubscription(reason);}}

 /* Revokes the subscriptions whose subscriber identity matches source; a null
  * source matches subscriptions without a subscriber identity. */
  public void revokeSubscriptionsFor(String source)
  { if(publishingSessions==null) return;
    PublishingSession s;
    for(Enumeration e=publishingSessions.begin();e.hasMoreElements();)
    { s=(PublishingSession)((Pair)e.nextElement()).second;
      if(source==null)
      { if(s.getSubscriberIdentity()==null) s.revokeSubscription(null);}
      else if(source.equals(s.getSubscriberIdentity())) s.revokeSubscription(null);}}

  /**
   * The match is on the string form of c's whodp URL.
   */
  public void revokeSubscriptionsFor(PeerVizCard c)
  { revokeSubscriptionsFor(c.getWhodpURL().toString());}

  public void communicationDeath(Session s){}

  /**
   * Ending the assumption session makes the presence non-authoritative. Ending a publishing
   * session unregisters it and tells watchers; other sessions are ignored.
   */
  public void sessionConcluded(Session s)
  { if(s==assumptionSession) PersonalPresence.becomeNonAuthoritative(this);
    else if(s instanceof PublishingSession)
    { publishingSessions.removeSession(s);
      noteLostSubscriber((PublishingSession)s);}}

 /** Note that a given requester may have both sent a SUB request and be
   * awaiting confirmation and have a SUCCESSFUL session. */
  public void noteNewSubscriber(PublishingSession s)
  { inform(NEW_SUBSCRIBER_ASPECT,s.getSubscriberIdentity());}

  public void noteLostSubscriber(PublishingSession s)
  { inform(END_SUBSCRIBER_ASPECT,s.getSubscriberIdentity());}

  /**
   * Identities may include null, one per session.
   */
  public Array allSubscriberIdentities()
  { Array a=new Array();
    if(publishingSessions==null) return a;
    for(Enumeration e=publishingSessions.begin();e.hasMoreElements();)
    { a.add(((PublishingSession)((Pair)e.nextElement()).second).getSubscriberIdentity());}
    return a;}

  /**
   * An identity that is not a valid URL yields a null slot, so there is still one entry per
   * session.
   */
  public Array allSubscriberCards()
  { Array a=new Array();
    if(publishingSessions==null) return a;
    PublishingSession s;
    PeerVizCard card;
    for(Enumeration e=publishingSessions.begin();e.hasMoreElements();)
    { s=(PublishingSession)((Pair)e.nextElement()).second;
      try{card=PeerVizCard.cardFor(s.getSubscriberIdentity());
          a.add(card);}
      catch(MalformedURLException U)
      { a.add(null);}}
    return a;}

 /** Retries the subscription to an erroneous card through the service of the
  * hosting assumption. */
  public void considerRetryingSubscription(PeerVizCard c)
  { if(!isConnected()) return;

    WhoDPService l=assumptionSession.service();
    if(c.isErroneous())
    { c.beginSubscriptionThrough(l);}
    }

 /** Supersedes the card's subscription if it is subscribed or connecting;
   * otherwise begins a subscription through the hosting service and
   * unsubscribes it again. */
  public void notifyOfAllowedStatus(PeerVizCard c)
  { if(!isConnected()) return;  // Only if hosting entity is connected.

    WhoDPService l=assumptionSession.service();
    // A card that is neither subscribed nor connecting is subscribed and then at once
    // unsubscribed.
    if(c.isSubscribed()||c.isConnecting()) c.intentionalSupercede();
    else
    { c.beginSubscriptionThrough(l);
      c.unsubscribe();
      }}

  /**
   * Only changes from prezInfo are handled, and o must be a RepliDelta. Upload to the host needs a
   * connection and an uploadable delta, but every subscriber gets every delta.
   */
  public void wiseNotice(WatchableI w,String aspect,Object o)
  { if(w!=prezInfo) return;
    RepliDeltaData rd=new RepliDeltaData((RepliDelta)o);
    if(isConnected()&&PersonalPresence.appropriateForUpload((RepliDelta)o)) assumptionSession.updateWith(rd);
    if(publishingSessions==null) return;
    if(publishingSessions.isEmpty()) return;
    PublishingSession s;
    for(Enumeration e=publishingSessions.begin();e.hasMoreElements();)
    { s=(PublishingSession)((Pair)e.nextElement()).second;
      s.updateWith(rd);}}

  /**
   * Hosted cards ignore these messages.
   */
  public void unsubscribeMessage(UnsubscribeMessage m){}
  public void pingMessage(PingMessage m){}
  public void relinquishMessage(RelinquishMessage m){}
  public void resumeMessage(ResumeMessage m){}
  public void verifyMessage(VerifyMessage m){}
  public void updateMessage(UpdateMessage m){}
  public void desubscribeMessage(DesubscribeMessage m){}
  public void depublishMessage(DepublishMessage m){}}
