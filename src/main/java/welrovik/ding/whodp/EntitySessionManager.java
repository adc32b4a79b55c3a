/*
 * Session manager that keys sessions by the peer's address, read from a message or a session
 * alike, so both lookups reach the same entry.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;

public class EntitySessionManager extends SessionManager {

    public EntitySessionManager(WhoDPService service) {
        super(service);
    }

    public Object sessionKeyFrom (WhoDPMessage msg) {
        return  msg.peerAddress;
    }

    public Object sessionKeyFrom (Session session) {
        return  session.peerAddress;
    }

}
