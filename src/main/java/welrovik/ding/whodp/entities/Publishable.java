package welrovik.ding.whodp.entities;

import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.messages.WhoDPData;
import welrovik.ding.whodp.sessions.Session;

import java.net.URL;

public interface Publishable
    extends WhoDPEntity
{
    /**
     * Returns true only when this call itself began the assumption.
     */
    boolean assumeHostingThrough(WhoDPService service, String assumptionPassword, boolean authenticated);

    void stopAssumingThrough(WhoDPService service);

/**
 * Informs the entity that it may start being published now.
 */
    void postAssumption();

    URL whodpURL();

    WhoDPData whodpDump();

    void noteStatus(Object newStatus);

    /**
     * Hands the entity its assumption session.
     */
    void setSession(Session session);

/**
 * Generally called on a failure of this session, or we'll have a leak
 */
    void removeSession(Session session);

/**
 * non-specific revocation
 */
    void revokeAllSubscriptions(String reason);
}
