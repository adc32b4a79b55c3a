/*
 * Drives one outgoing subscription to a remote WhoDP entity on behalf of a Subscribable. The
 * constructor turns the WhoDP URL into a peer address, beginSubscribing queues a subscribe
 * request, and the reply path either confirms the subscription or routes through peerError, which
 * picks a retry, redirect, downgrade or terminal status by reply code. Once subscribed, incoming
 * update and desubscribe requests are answered in sequence and applied to the subscriber. Each
 * status change goes through setStatus, so the subscriber always sees the same status as the
 * session.
 */
package welrovik.ding.whodp.sessions;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.RetrySubscriptionAction;
import welrovik.ding.whodp.WhoDPPeerAddress;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.Subscribable;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.InSessionMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.util.Debug;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/** <i>Client</i> side rendition of a WhoDP client session.
Note that any incoming subscription session, regardless of
which endpoint here is sending the updates -- aggregator or
publisher, uses the server-side rendition of Session.

@see	ServerSideSession */

public class SubscribingSession extends ClientSideSession
  {

  /** Possible status values for subscription:
  not subscribed, in the process of subscribing, successfully subscribed,
  subscription terminated due to lost subscription, and impossibility of subscribing
  to the entity as a peer has been investigated. */

  static public Object NOT_SUBSCRIBED = "NOT_SUBSCRIBED";
  static public Object SUBSCRIBED = "SUBSCRIBED";
  static public Object SUBSCRIBING = "SUBSCRIBING";
  static public Object LOST_SUBSCRIPTION = "LOST_SUBSCRIPTION";
  static public Object UNABLE_TO_SUBSCRIBE = "UNABLE_TO_SUBSCRIBE";

  /** Default delay, in seconds, before retrying a deferred subscription. */

  static public int DEFAULT_SUBSCRIBE_RETRY = 1200;

  /**
   * Only setStatus assigns this field, which keeps the subscriber's own record in step through
   * noteStatus.
   */
  Object status = NOT_SUBSCRIBED;

  public String sessionTypePrefix() { return "Sub"; }

  public WhoDPEntity entity()
    { return subscriber; }

  /**
   * If the host name cannot be resolved, the constructor returns early and peerAddress stays null;
   * beginSubscribing checks for exactly that case.
   */
  public SubscribingSession(Subscribable sub,
                            WhoDPService whodpService, URL whodpURL)
    { service = whodpService;

      InetAddress host = null;
      subscriber = sub;
      this.whodpURL = whodpURL;
      try
        { host = InetAddress.getByName(this.whodpURL.getHost()); }
      catch (UnknownHostException e)
        { Debug.printException(e);
          return; }
      int port = this.whodpURL.getPort();
      // URL.getPort returns -1 when the URL names no port, so a URL with no explicit port is
      // contacted on DEFAULT_WHODP_PORT.
      if (port == -1)
        port = WhoDPService.DEFAULT_WHODP_PORT;
      peerAddress = new WhoDPPeerAddress(host, port);
    }

  /** Originating enititiy that we are subscribing on behalf of. */

  Subscribable subscriber;

  /** WhoDP URL under which to (re)subscribe to our entity. */

  URL whodpURL;

  public void beginSubscribing()
    { if (peerAddress == null)
        { peerErrorCode = ReplyMessage.COMMUNICATIONS_IMPOSSIBLE;
          peerErrorMessage = "bad hostname in WhoDP URL";
          setStatus(UNABLE_TO_SUBSCRIBE);
          return; }

      SubscribeMessage smsg = new SubscribeMessage();
      // The remote entity is named by the file part of the URL, meaning its path plus any query
      // string.
      smsg.setTargetEntityString(whodpURL.getFile());
      if (service.getWhodpIdentity() != null)
        { smsg.setWhodpFrom(service.getWhodpIdentity().getWhodpURL().toString());
          smsg.setContent(service.getWhodpIdentity().suggestedDump()); }
      // This compares references, not equals; whenever the session URL is a different object from
      // the subscriber's own URL, the peer is asked to verify the subscriber's own WhoDP URL.
      if (whodpURL != subscriber.whodpURL())
        smsg.setVerifyWhodp(subscriber.whodpURL().toString());

      // Status is set before sending, so the subscriber already reads SUBSCRIBING while the
      // request is pending.
      setStatus(SUBSCRIBING);
      sendInSession(smsg);
    }

  /**
   * The local ID is stored before the concluded check, so the subscriber keeps it even when the
   * session ended while the request was in flight.
   */
  public void subscriptionConfirmed(ReplyMessage rmsg)
    { subscriber.setLocalID(rmsg.getEntityID());
      if (hasConcluded())
        { return; }                // unlikely peculiarity if client side sub'd expired in the interrim
      if (rmsg.getContent() != null)
        rmsg.getContent().applyTo(subscriber);
      setInactivityThresholdsFrom(rmsg);
      // The session is registered with the service only after confirmation, not when the request
      // is sent.
      service.addSession(this);
      setStatus(SUBSCRIBED); }

  public void endNormally()
    { super.endNormally();
      setStatus(NOT_SUBSCRIBED); }

  /**
   * Unlike endNormally, this leaves status untouched, so each caller sets the status that suits
   * its own case.
   */
  public void endSilently()
    { super.endNormally(); }

  /**
   * Branch order matters: version downgrade first, then specific reply codes, then implicit
   * subscriptions, and finally the generic error path.
   */
  public void peerError(ReplyMessage rep)
    { if (hasConcluded()) { endSilently(); return; }

      // server version conflict -- re-try if we haven't yet touched remote server
      if (rep.replyCode == ReplyMessage.BAD_VERSION
              &&  rep.getWhodpVersion() == null
              &&  downgradeTo("WDP/0.83"))
        { resetSession();
          // downgradeTo succeeds only if the target is earlier than the current version, so after
          // one downgrade a second BAD_VERSION no longer matches and falls through to the other
          // branches.
          beginSubscribing();
          return; }

      if (rep.replyCode == ReplyMessage.SESSIONLESS)
        { if (rep.getContent() != null)
            rep.getContent().applyTo(subscriber);
          setErrorsFrom(rep);
          endSilently();
          setStatus(NOT_SUBSCRIBED); }
      else if (rep.replyCode == ReplyMessage.SERVICE_UNAVAILABLE)
        { // server busy -- back off and retry later
          // The delay is in seconds; an RA field in the reply overrides it. With the default of
          // 1200, the retry is scheduled 1,200,000 ms from now.
          int retryInterval = DEFAULT_SUBSCRIBE_RETRY;
          Integer ri = (Integer) rep.getOtherField("RA");
          if (ri != null)
            retryInterval = ri;

          Debug.debugln("Deferring sub retry for " + retryInterval + " seconds");
          retrySubscriptionAfter(retryInterval); }

      else if (rep.replyCode == ReplyMessage.MOVED_PERMANENTLY)
        { ((PeerVizCard)subscriber).relocationUrlString =
            rep.getWhodpRedirect();
          setErrorsFrom(rep);
          endSilently();
          setStatus(UNABLE_TO_SUBSCRIBE); }

      else if (rep.replyCode == ReplyMessage.MOVED_TEMPORARILY)
        if (redirectSubscription(rep))		// true if further sub attempt will occur
          { endSilently(); }
        else		// after all our attempts, can't succeed
          { endSilently();
            peerErrorCode = ReplyMessage.TOO_MANY_RETRIES;
            peerErrorMessage = "WhoDP referral unfollowable";
            setStatus(UNABLE_TO_SUBSCRIBE);
          }
      else if (rep.replyCode == ReplyMessage.FORBIDDEN			// -or-
               ||  rep.replyCode == ReplyMessage.UNAUTHORIZED)		// unauthorized
        { setErrorsFrom(rep);
          endSilently();
          setStatus(UNABLE_TO_SUBSCRIBE); }
      else if (whodpURL != subscriber.whodpURL())	// failed implicit subscription
        { if (retrySubscription())		// handles clearing subscription flag
            endSilently();
          else		// irrecoverable
            { endSilently();
              peerErrorCode = ReplyMessage.TOO_MANY_RETRIES;
              setStatus(UNABLE_TO_SUBSCRIBE); } }
      else if (status == SUBSCRIBED && rep.replyCode == ReplyMessage.NOT_FOUND)
        { Debug.debugln("404 in middle of sub: erroneous remote expiration?");
          communicationFailedDeath(); }
      else
        { super.peerError(rep);
          if (status() == SUBSCRIBING)
            setStatus(UNABLE_TO_SUBSCRIBE);
          else
            setStatus(LOST_SUBSCRIPTION); }
    }

  public void sessionError()
    { super.sessionError();
      setStatus(LOST_SUBSCRIPTION); }

  /**
   * After the session ends, nothing more happens if it was NOT_SUBSCRIBED. If the subscription was
   * implicit or already SUBSCRIBED, a retry is tried and a successful one returns early; otherwise
   * the status becomes UNABLE_TO_SUBSCRIBE or LOST_SUBSCRIPTION.
   */
  protected void communicationsDeath()
    { super.communicationsDeath();
      if (status() == NOT_SUBSCRIBED)
        ;
      else
        { if (whodpURL != subscriber.whodpURL()
                ||		status() == SUBSCRIBED
          )
          { if (retrySubscription())
            return;
      else
        peerErrorCode = ReplyMessage.TOO_MANY_RETRIES; }
      if (status() == SUBSCRIBING)
        setStatus(UNABLE_TO_SUBSCRIBE);
      else
        setStatus(LOST_SUBSCRIPTION);
      } }

  public void communicationObsoleteDeath()
    { super.communicationObsoleteDeath();
      setStatus(LOST_SUBSCRIPTION); }

  /**
   * Returns false without retrying when the session URL is the subscriber's own URL object.
   */
  protected boolean considerRetryingSubscription()
    {
    if (whodpURL == subscriber.whodpURL())
      return false;
    return retrySubscription();
    }

  /** Retry in the future after N seconds. */

  private void retrySubscriptionAfter(int nsecs)
    {
    // The scheduled time is absolute, in epoch milliseconds.
    service.scheduleAction(new RetrySubscriptionAction(subscriber),
                           System.currentTimeMillis() + nsecs * 1000); }

  public boolean isSubscribed()
    { return status == SUBSCRIBED ? true : false; }

  /**
   * Only the two error statuses are reset; SUBSCRIBED and SUBSCRIBING are left as they are.
   */
  public void clearErrors()
    { if (status == LOST_SUBSCRIPTION)
        setStatus(NOT_SUBSCRIBED);
      else if (status == UNABLE_TO_SUBSCRIBE)
        setStatus(NOT_SUBSCRIBED); }

  public void setStatus(Object newStatus)
    { status = newStatus;
      subscriber.noteStatus(newStatus); }

  public Object status() { return status; }

  /**
   * An already concluded session is only ended normally so its status becomes NOT_SUBSCRIBED.
   * Otherwise the unsubscribe is queued behind any pending outgoing message.
   */
  public void unsubscribe()
    { if (hasConcluded()) { endNormally(); return; }
      InSessionMessage rmsg = new UnsubscribeMessage();
      rmsg.targetEntityID = subscriber.localID();
      sendInSession(rmsg); }

  public void unsubscribeSent()
    { endNormally(); }

  /* ========== WhoDP protocol methods ========== */

  /** Adopt new WhoDP URL; returns true if further sub attempt will occur. */

  public boolean redirectSubscription(WhoDPMessage ref)
    { endSilently();
      return subscriber.redirectSubscription(ref); }

  public boolean retrySubscription()
    { endSilently();
      return subscriber.retrySubscriptionThrough(service); }

  /**
   * sequenceCheck drops old messages and rejects gaps. For example, with lastSequenceReplySent at
   * 4, message 4 is a duplicate that gets OK again but is not acted on, while message 5 is
   * processed.
   */
  public void desubscribeMessage(DesubscribeMessage msg)
    { if (sequenceCheck(msg)) return;
      ReplyMessage rep = new ReplyMessage(msg);
      rep.replyCode = ReplyMessage.OK;
      boolean isDup = duplicateCheck(msg);	// do this before sending, which updates seq
      service.sendSimple(rep);
      lastSequenceReplySent = msg.getSequenceNumber();
      if (isDup) return;
      // A current-URL field in the request means a redirect; otherwise an implicit subscription is
      // retried and a direct one ends normally.
      if (msg.getWhodpCurrent() != null)
        redirectSubscription(msg);
      else
        if (whodpURL != subscriber.whodpURL())
          retrySubscription();
        else
          endNormally();
    }

  /**
   * After conclusion, the updater is told the entity is not found so it stops sending updates to
   * this session.
   */
  public void updateMessage(UpdateMessage msg)
    { if (hasConcluded())
        { ReplyMessage rep = ReplyMessage.notFoundFor(msg);
          msg.service.sendSimple(rep);
          return; }

      if (sequenceCheck(msg)) return;
      ReplyMessage rep = new ReplyMessage(msg);
      rep.replyCode = ReplyMessage.OK;
      // A repeated update is acknowledged again so the sender stops resending, but its content is
      // applied only once.
      if (!duplicateCheck(msg))
        { if (msg.getContent() != null)
            msg.getContent().applyTo(subscriber); }
      service.sendSimple(rep);
      lastSequenceReplySent = msg.getSequenceNumber(); }

  // should never happen
  public void unsubscribeMessage(UnsubscribeMessage msg)
    { sessionError(); }

  /**
   * Requests that make no sense for a subscriber end the session, and the overridden sessionError
   * marks it LOST_SUBSCRIPTION.
   */
  public void resumeMessage(ResumeMessage msg)
    { sessionError(); }

  public void depublishMessage(DepublishMessage msg)
    { sessionError(); }

  public void verifyMessage(VerifyMessage msg)
    { sessionError(); }

  public void replyMessage(ReplyMessage msg)
    { sessionError(); }

  public void pingMessage(PingMessage msg)
    { sessionError(); }
  }
