/*
 * Queued action that asks the client to try assumption again, but only if the card is still
 * assuming and its last error was service-unavailable; otherwise running it does nothing.
 */
package welrovik.ding.whodp;

import welrovik.ding.client.Main;
import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.Publishable;
import welrovik.ding.whodp.messages.ReplyMessage;

public class RetryAssumptionAction extends QueuedAction  {

    public HostedVizCard hvc;
    public Main main;

    public RetryAssumptionAction (Publishable hvc, Main main) {
        // The cast throws ClassCastException unless the Publishable is a HostedVizCard.
        this.hvc = (HostedVizCard) hvc;
        this.main = main;
    }

    public void doIt () {
        if ((hvc.status() == HostedVizCard.ASSUMING) &&
                (hvc.errorCode() == ReplyMessage.SERVICE_UNAVAILABLE)) {
            main.tryAssumption();
        }
    }

}
