/*
 * Base for sessions this side opens: it keeps the inactivity thresholds the peer supplies, never
 * expires on its own, and answers inactivity by pinging the peer's entity.
 */
package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.messages.InSessionMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;

public abstract class ClientSideSession extends Session {

    public int inactivityMinimum;
    public int inactivityMaximum;

    /**
     * The session is revisited after the peer's minimum inactivity interval.
     */
    public int revisitInterval() {
        return inactivityMinimum;
    }

    // only session established as server-side actually do expire

    public boolean hasExpiredDueToInactivity() {
        return false;
    }

    /**
     * True when there is no peer session, or when the peer's last activity is strictly later than
     * this session's; a concluded session never needs refreshing.
     */
    public boolean needsRefreshingMoreThan(Session peer) {
        if (hasConcluded())
            return false;
        if (peer == null)
            return true;
        if (peer.lastActivityTime <= this.lastActivityTime)
            return false;
        return true;
    }

    // just sends a ping

    public void inactivityResponse() {
        doPing();
    }

    public int getInactivityMinimum() {
        return inactivityMinimum;
    }

    public void setInactivityMinimum(int inactivityMinimum) {
        this.inactivityMinimum = inactivityMinimum;
    }

    public int getInactivityMaximum() {
        return inactivityMaximum;
    }

    public void setInactivityMaximum(int inactivityMaximum) {
        this.inactivityMaximum = inactivityMaximum;
    }

    /**
     * Both bounds are copied from one message, for example the reply that confirms an assumption.
     */
    public void setInactivityThresholdsFrom(WhoDPMessage message) {
        setInactivityMinimum(message.getInactivityMinimum());
        setInactivityMaximum(message.getInactivityMaximum());
    }

    public void doPing() {
        InSessionMessage pm = new PingMessage();
        pm.targetEntityID = getEntityID();
        sendInSession(pm);
    }

    public Object relativeRole() {
        return CLIENT_ROLE;
    }
}
