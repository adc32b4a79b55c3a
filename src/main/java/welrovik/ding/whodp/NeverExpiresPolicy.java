/*
 * Expiration policy under which sessions never time out. Both expiry checks answer false, the
 * reported maxima are 1000000000 ms (about 11.6 days), and no inactivity headers are written.
 * Concluded sessions linger 10000 ms.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.PublishingSession;
import welrovik.ding.whodp.sessions.RelinquishingSession;

public class NeverExpiresPolicy extends WhoDPExpirationPolicy {

    public NeverExpiresPolicy(WhoDPService service) {
        super(service);
    }

    public int pubSessionMax () { return 1000000000; }
    public int relSessionMax () { return 1000000000; }
    public int concludedLinger () { return 10000; }

    public boolean publishingSessionHasExpired (PublishingSession pubSession) {
        return  false;
    }

    public boolean relinquishingSessionHasExpired (RelinquishingSession relSession) {
        return  false;
    }

    public void setPublishingInactivityHeaders (WhoDPMessage msg) {
    }

    public void setRelinquishingInactivityHeaders (WhoDPMessage msg) {
    }



}
