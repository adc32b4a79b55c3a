/*
 * Queued action that, when the queue runs it, passes its stored message to that message's own
 * service through receiveMessage, so processing waits until then.
 */
package welrovik.ding.whodp;

import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.messages.WhoDPMessage;

public class IncomingWDPMsgAction extends QueuedAction  {

    public WhoDPMessage message;

    public IncomingWDPMsgAction (WhoDPMessage message) {
        this.message = message;
    }

    public void doIt () {
        message.service.receiveMessage (message);
    }



}
