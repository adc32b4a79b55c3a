/*
 * Session manager that keys each session by target entity ID together with its relative role. The
 * key is built the same way from a message or from a session, so both reach one entry, and
 * equality follows SessionKey.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;

public class PeerSessionManager extends SessionManager {

    public PeerSessionManager(WhoDPService service) {
        super(service);
    }

    public Object sessionKeyFrom (WhoDPMessage msg) {
        return  new SessionKey(msg.getTargetEntityID(),
                msg.relativeRole());
    }

    public Object sessionKeyFrom (Session session) {
        return  new SessionKey(session.getEntityID(),
                session.relativeRole());
    }


}
