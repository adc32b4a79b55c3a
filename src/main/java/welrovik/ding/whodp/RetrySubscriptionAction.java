/*
 * Queued action that logs a message and lets the peer card decide whether to retry a deferred
 * subscription.
 */
package welrovik.ding.whodp;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.entities.Subscribable;
import welrovik.util.Debug;

public class RetrySubscriptionAction extends QueuedAction  {

    public PeerVizCard pvc;

    public RetrySubscriptionAction (Subscribable pvc) {
        // The cast throws ClassCastException for any Subscribable that is not a PeerVizCard.
        this.pvc = (PeerVizCard) pvc;
    }

    public void doIt () {
        Debug.debugln("Retrying subscription!");
        pvc.considerDeferredSubscriptionRetry();
    }

}
