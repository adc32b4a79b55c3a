package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.WhoDPPeer;
import welrovik.ding.whodp.WhoDPPeerAddress;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.WhoDPEntity;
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
import welrovik.util.Debug;
import welrovik.util.Logger;
import welrovik.util.ProtoVersion;

/** Server-side rendition of a WhoDP client session; may be publishing or subscribing session
from either the client's or the accepting server's perspective.

@see	SubscribingSession
@see	PublishingSession */

public abstract class Session implements WhoDPMessageHandler
  {

  /** Lingering time, in milliseconds, to remember the last message of a concluded session,
  to be able to respond to a duplicate. */

  static public int CONCLUSION_LINGER = 10000;

  /* ========== NOTE that we don't make use of the WhoDP communication states in
  incoming server-side sessions, only in client-side subscription and publishment sessions. ========== */

  Object commState = NEONATAL;

  static public Object NEONATAL = "NEONATAL";          // initial state
  static public Object AWAITING_ACTIVITY = "AWAITING_ACTIVITY";  // after unacknowledged subscribe/pub msg
  static public Object AWAITING_ACK = "AWAITING_ACK";      // after any unacknowledged msg
  static public Object DECEASED = "DECEASED";          // successful or unsuccessful conclusion

  static public Object CLIENT_ROLE = "client-role";
  static public Object SERVER_ROLE = "server-role";

  abstract public Object relativeRole();

  public WhoDPService service;

  WhoDPPeer peer;

  public WhoDPPeerAddress peerAddress;

  public WhoDPPeer getPeer()
    { return peer; }

  public void setPeer(WhoDPPeer pr)
    { peer = pr; }

  public WhoDPPeerAddress getPeerAddress()
    { return peerAddress; }

  public WhoDPService service() { return service; }

  /** WhoDP version to which we expect to adhere with our peer.
  Not finalized until the first reply or request from our peer
  is received. */

  ProtoVersion whodpVersion = WhoDPMessage.WHODP_VERSION;

  public void setWhodpVersion(ProtoVersion ver)
    { whodpVersion = ver; }

  public ProtoVersion getWhodpVersion()
    { return whodpVersion; }

  public boolean downgradeTo(String ver)
    {
    return downgradeTo(new ProtoVersion(ver));
    }

  public boolean downgradeTo(ProtoVersion ver)
    {
    if (ver.earlierThan(whodpVersion))
      { setWhodpVersion(ver);
        return true; }
    else
      return false;
    }

  public String sessionInfo()
    { return sessionTypePrefix() + "Ses " + entity().shortID() + " " +
        peerAddress.ip.getHostAddress() + ":" +
        peerAddress.port + (concluded ? " CONCLUDED" : ""); }

  abstract public String sessionTypePrefix();

  /** Time stamp of last activity, in milliseconds since the epoch. */

  public long lastActivityTime;

  public void noteActivity()
    {
    if (hasConcluded())
      return;
    lastActivityTime = System.currentTimeMillis(); }

  /** Number of milliseconds until we should revisit this session,
  or Integer.MAX_VALUE if we don't need to think about it. */

  abstract public int revisitInterval();

  abstract public boolean hasExpiredDueToInactivity();

  /** Is this server-side session lagging a more up-to-date one and should be told to re-sync? */

  abstract public boolean needsRefreshingMoreThan(Session ses);

  /** Follow-up response to the problem of inactivity: either ping to initiate activation, if
  we are sensitive to tickling, or else expire the session. */

  abstract public void inactivityResponse();

  public int clientGeneration() { return 0; }

  public Integer getEntityID()
    { return entity().localID(); }

  abstract public WhoDPEntity entity();

  public void sendInSession(WhoDPMessage msg)
    {
    msg.service = service;
    msg.peerAddress = peerAddress;
    msg.session = this;
    msg.sequenceNumber = ++currentSequenceNumber;
    if (pendingOutMessage != null)
      pendingOutMessage.followWith(msg);
    else
      finallySend(msg);
    }

  private void finallySend(WhoDPMessage msg)
    {
    pendingOutMessage = msg;
    if (msg != null)
      { msg.service.sendConfirming(msg); noteActivity(); }
    }

  public void popMessage(WhoDPMessage msg)
    { if (msg != pendingOutMessage)
        { Debug.debugln("Session.popMessage() msg = " + msg.displayString());
          Debug.debugln("       pendingOutMessage = " +
                        (pendingOutMessage == null ? null :
                         pendingOutMessage.displayString()));
          throw new RuntimeException("OUCH! Shouldn't get here!"); }
      if (hasConcluded()) return;
      finallySend(msg.followupMessage); }

  /** Sequence number of the last outgoing in-session message. */

  public int currentSequenceNumber = -1;

  /** Sequence number of client request message last replied to. */

  public int lastSequenceReplySent = -1;

  WhoDPMessage pendingOutMessage;

  /** Has this session (or logical signal of one) concluded, either successfully,
  or with failure? */

  public boolean concluded = false;

  public boolean hasConcluded()
    { return concluded; }

  /** Back to the state of a new session, keeping peer and version, so the first message can be
  sent again (after a 505 downgrade). */

  public void resetSession()
    { concluded = false; commState = NEONATAL; pendingOutMessage = null;
      currentSequenceNumber = -1; lastSequenceReplySent = -1;
      peerErrorCode = 0; peerErrorMessage = null; }

  public synchronized void subscribeMessage(SubscribeMessage msg)
    { Logger.getLogger().log("whodpMisc", "@@@ Session::subscribeMessage nonsensical");
      sessionError(); }
  public abstract void unsubscribeMessage(UnsubscribeMessage msg);
  public synchronized void updateMessage(UpdateMessage msg)
    { }
  public abstract void desubscribeMessage(DesubscribeMessage msg);
  public synchronized void relinquishMessage(RelinquishMessage msg)
    { Logger.getLogger().log("whodpMisc", "@@@ Session::relinquishMessage nonsensical");
      sessionError(); }
  public abstract void resumeMessage(ResumeMessage msg);
  public abstract void depublishMessage(DepublishMessage msg);

  /* ========== sequence numbering methods ========== */

  /** Checks and possibly responds to message with low reply number.
  Returns <code>true</code> if we have violated sequencing
  and have thus responded and processed the message. */

  protected boolean sequenceCheck(WhoDPMessage msg)
    { if (msg.getSequenceNumber() < lastSequenceReplySent)      // old message
        { return true; }
      else if (msg.getSequenceNumber() > lastSequenceReplySent + 1)
        { service.sendSimple(ReplyMessage.notFoundFor(msg));
          sessionError();
          return true; }
      else
        return false; }

  /** Checks for duplicate message.  Returns <code>true</code> if we
  have here a duplicate of the previous message. */

  protected boolean duplicateCheck(WhoDPMessage msg)
    { boolean rslt = msg.getSequenceNumber() == lastSequenceReplySent;
      if (rslt) Debug.print(".dup");
      return rslt; }

  /* ========== WhoDP specific methods ========== */

  /** Conclude as a result of successful operation and stop any
  further interactions with our remote peer. */

  public void endNormally()
    { endSession(); }

  public void endSession()
    {
    concluded = true;
    setDeceasedState();
    entity().sessionConcluded(this);
    if (peer != null)
      peer.sessionConcluded(this); }

  /** Encoded WhoDP error number. */

  public int peerErrorCode;

  /** Error message if applicable. */

  public String peerErrorMessage;

  public void setErrorsFrom(ReplyMessage rmsg)
    { peerErrorCode = rmsg.replyCode;
      peerErrorMessage = rmsg.getNote(); }

  public void peerError(ReplyMessage rep)
    { setErrorsFrom(rep);
      Debug.print(".peX");
      endSession(); }

  protected void sessionError()
    { Debug.print(".seX");
      endSession(); }

  public void communicationFailedDeath()
    { Debug.print(".uam");
      if (peer != null)
        peer.dieOfCommunicationsFailure();
      else
        cascadeCommunicationFailedDeath(); }

  /** Invoked when communication fails and there is no peer to cascade the failure through. */

  public void cascadeCommunicationFailedDeath()
    { Debug.print(".cfX");
      peerErrorCode = ReplyMessage.COMMUNICATIONS_FAILED;
      peerErrorMessage = "no WhoDP response; check network connection and URL";
      communicationsDeath(); }

  public void communicationObsoleteDeath()
    { Debug.print(".coX");
      peerErrorCode = ReplyMessage.COMMUNICATIONS_OBSOLETE;
      endSession(); }

  protected void communicationsDeath()
    { endSession(); }

  private void setAwaitAckState()
    { commState = AWAITING_ACK; }

  private void setAwaitingActivityState()
    { commState = AWAITING_ACTIVITY; }

  private void setDeceasedState()
    { commState = DECEASED; }

  private boolean isAwaitingAck()
    { return commState != AWAITING_ACK ? false : true; }

  private boolean isAwaitingActivity()
    { return commState != AWAITING_ACTIVITY ? false : true; }

  /** Is this peer (still) active, or have we concluded one way or another? */

  public boolean isActive()
    { return (commState == AWAITING_ACTIVITY)
          || (commState == AWAITING_ACK) ? true : false; }

  private boolean isDeceased()
    { return commState != DECEASED ? false : true; }

  /* ========== implement the WhoDPMessageHandler interface ========== */

  public abstract void pingMessage(PingMessage msg);
  public abstract void verifyMessage(VerifyMessage msg);
  public abstract void replyMessage(ReplyMessage msg);

  }
