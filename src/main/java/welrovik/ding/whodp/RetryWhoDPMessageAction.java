/*
 * Queued retry for one outgoing message. It holds the confirmation number rather than the message,
 * so MessageManager.retry looks it up again and finds nothing once a reply has arrived. The
 * constructor registers the action as the message's retrier so it can be cancelled.
 */
package welrovik.ding.whodp;

import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.messages.WhoDPMessage;

public class RetryWhoDPMessageAction extends QueuedAction  {

    public MessageManager msgMgr;
    public Integer msgKey;

    public RetryWhoDPMessageAction (MessageManager msgMgr,
            WhoDPMessage msg) {

        this.msgMgr = msgMgr;
        this.msgKey = msg.getConfirmationNumber();
        msg.retrier = this;
    }

    public void doIt () {
        if (cancelled())
            return;
        msgMgr.retry (msgKey);
    }

    public boolean cancelled () {
        if (msgKey != null)
            return  false;
        return  true;
    }

    public void cancel () {
        // A null key marks cancellation; doIt then skips the retry.
        msgKey = null;
    }

}
