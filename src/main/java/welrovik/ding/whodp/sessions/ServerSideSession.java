package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.UpdateMessage;

/** Server-side or aggregator-side of a <b>WDP</b> session.
<p>
Note that we do not share a common abstract superclass between
<code>PublishingSession</code> and <code>SubscribingSession</code>
as we do with client-side sessions and <code>ClientSideSession</code>.

@see	SubscribingSession
@see	PublishingSession */

public abstract class ServerSideSession extends Session
  {

  /** Number of quick retries to use when first pinging client endpoints. */

  static public int QUICK_RETRIES = 6;

  /** Retry interval for quick retries. */

  static public int QUICK_INTERVAL = 1500;

  public int initialMessageConfirmationNumber;

  public int clientGeneration;

  public int clientGeneration() { return clientGeneration; }

  /** Does this server-side session need to see a perhaps more up-to-date one? */

  public boolean needsRefreshingMoreThan(Session ses)
    {
    return false;
    }

  /** Clean up a concluded-but-lingering entity if its time has come */

  public void cleanupConcludedIfLingerDone()
    { if (System.currentTimeMillis() - lastActivityTime >
            service.expirationPolicy.concludedLinger())
        endSession(); }

  public void pingMessage(PingMessage msg)
    {
    if (hasConcluded())
      { ReplyMessage rep = ReplyMessage.notFoundFor(msg);
        msg.service.sendSimple(rep);
        return; }

    msg.session = this;
    if (sequenceCheck(msg)) return;

    ReplyMessage rep = new ReplyMessage(msg);
    rep.replyCode = ReplyMessage.OK;
    service.sendSimple(rep);
    lastSequenceReplySent = rep.getSequenceNumber();
    noteActivity();
    }

  public void updatePing()
    {
    UpdateMessage msg = new UpdateMessage();
    msg.targetEntityID = entity().localID();
    msg.setRetries(QUICK_RETRIES);
    msg.setRetryInterval(QUICK_INTERVAL);
    sendInSession(msg);
    }

  public Object relativeRole() { return SERVER_ROLE; }

  }
