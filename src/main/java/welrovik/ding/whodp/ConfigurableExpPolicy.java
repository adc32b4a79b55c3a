/*
 * Expiration policy whose timeouts are plain public fields, seeded from static defaults in
 * milliseconds. A publishing or relinquishing session expires once the time since its peer's last
 * activity, as reported by the service, exceeds the matching maximum. Concluded sessions never
 * expire under this policy. The same minima and maxima are written into outgoing message headers
 * so the peer paces its own activity.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.PublishingSession;
import welrovik.ding.whodp.sessions.RelinquishingSession;

public class ConfigurableExpPolicy extends WhoDPExpirationPolicy {

    /**
     * These statics are not final, and the instance fields copy them at construction, so changing
     * a default affects only policies built afterwards.
     */
    public static int PUBLISHING_SESSION_MIN_DEFAULT =   30000;
    public static int PUBLISHING_SESSION_MAX_DEFAULT =   60000;

    public static int RELINQUISHING_SESSION_MIN_DEFAULT =   15000;
    public static int RELINQUISHING_SESSION_MAX_DEFAULT =   30000;

    public static int CONCLUDED_LINGER_DEFAULT =  15000;

    public int pubSessionMin =  PUBLISHING_SESSION_MIN_DEFAULT;
    public int pubSessionMax =  PUBLISHING_SESSION_MAX_DEFAULT;

    public int relSessionMin =  RELINQUISHING_SESSION_MIN_DEFAULT;
    public int relSessionMax =  RELINQUISHING_SESSION_MAX_DEFAULT;

    public int concludedLinger =  CONCLUDED_LINGER_DEFAULT;

    public ConfigurableExpPolicy(WhoDPService service) {
        super(service);
    }

    public int pubSessionMax () { return pubSessionMax; }
    public int relSessionMax () { return relSessionMax; }
    public int concludedLinger () { return concludedLinger; }

    /**
     * The boundary is inclusive: with pubSessionMax 60000, an idle time of 60000 is still live and
     * 60001 has expired.
     */
    public boolean publishingSessionHasExpired (PublishingSession pubSession) {
        if (pubSession.concluded)
            return  false;
        long idle = (System.currentTimeMillis() -
                service.lastPeerActivity(pubSession.peerAddress));
        if (idle <= pubSessionMax)
            return  false;
        return  true;
    }

    /**
     * Same rule as for publishing sessions, judged against relSessionMax (default 30000).
     */
    public boolean relinquishingSessionHasExpired (RelinquishingSession relSession) {
        if (relSession.concluded)
            return  false;
        long idle = (System.currentTimeMillis() -
                service.lastPeerActivity(relSession.peerAddress));
        if (idle <= relSessionMax)
            return  false;
        return  true;
    }

    public void setPublishingInactivityHeaders (WhoDPMessage msg) {

        // keep peer's activity timers under control
        msg.setInactivityMinimum(pubSessionMin);
        msg.setInactivityMaximum(pubSessionMax);
    }

    public void setRelinquishingInactivityHeaders (WhoDPMessage msg) {

        // keep peer's activity timers under control
        msg.setInactivityMinimum(relSessionMin);
        msg.setInactivityMaximum(relSessionMax);
    }



}
