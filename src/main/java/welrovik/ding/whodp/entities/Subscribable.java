package welrovik.ding.whodp.entities;

import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.messages.WhoDPMessage;

import java.net.URL;

/**
 * Entities that hold a subscription to a remote presence through a whodp service.
 */
public interface Subscribable
    extends WhoDPEntity
{
/**
 * Could vary based on a reconnection, for example.
 */
    URL whodpURL();

/**
 * Begin a subscription. Should not have any subscription in effect prior to
 * calling this.
 */
    void beginSubscriptionThrough(WhoDPService service);

    boolean retrySubscriptionThrough(WhoDPService service);

    boolean redirectSubscription(WhoDPMessage message);

/**
 * Ends the subscription and drops any pending session.
 */
    void unsubscribe();

    void noteStatus(Object newStatus);
}
