package welrovik.ding.whodp.entities;

import welrovik.ding.whodp.EntityManager;
import welrovik.ding.whodp.ToEntityMessageHandler;
import welrovik.ding.whodp.sessions.Session;

import java.net.URL;

/**
 * An entity reachable through whodp, notified of the deaths and conclusions
 * of its sessions.
 */
public interface WhoDPEntity
    extends ToEntityMessageHandler
{
    /**
     * Called when a session's communication dies.
     */
    void communicationDeath(Session session);

    /**
     * Called when a session ends; the entity must drop its reference.
     */
    void sessionConcluded(Session session);

    boolean canSubscribe();

    boolean canPublish();

    boolean canRelinquish();

    void setEntityManager(EntityManager manager);

    String localURI();

    /**
     * The value localID() returns.
     */
    void setLocalID(Integer localID);

    Integer localID();

/**
 * Full whodp URL of this entity
 */
    URL whodpURL();

    String shortID();
}
