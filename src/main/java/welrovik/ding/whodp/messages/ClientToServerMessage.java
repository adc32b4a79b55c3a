/*
 * Base for messages a client sends within a session; relativeRole always answers with the
 * session's server role.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.sessions.Session;

public abstract class ClientToServerMessage extends InSessionMessage {
    public Object relativeRole() {
        return Session.SERVER_ROLE;
    }
}
