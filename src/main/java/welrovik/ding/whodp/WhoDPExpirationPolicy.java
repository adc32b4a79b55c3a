/*
 * Abstract policy, bound to the service it was built with, that supplies two session limits and a
 * linger time as ints. It decides whether a publishing or relinquishing session has expired and
 * sets inactivity headers on a message for either kind.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.PublishingSession;
import welrovik.ding.whodp.sessions.RelinquishingSession;

abstract public class WhoDPExpirationPolicy {
 
  WhoDPService service;

  public WhoDPExpirationPolicy (WhoDPService ser) {
    service = ser;
  }
 
  abstract public int pubSessionMax();

  abstract public int relSessionMax();

  abstract public int concludedLinger();

  abstract public boolean publishingSessionHasExpired (PublishingSession se);

  abstract public boolean relinquishingSessionHasExpired (RelinquishingSession se);

  abstract public void setPublishingInactivityHeaders (WhoDPMessage msg);

  abstract public void setRelinquishingInactivityHeaders (WhoDPMessage msg);

}
