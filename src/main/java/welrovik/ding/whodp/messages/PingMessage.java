/*
 * Client-to-server PIN message; after the inherited reply handling it asks the session's peer to
 * schedule a revisit if necessary.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;

public class PingMessage extends ClientToServerMessage {
    public void dispatchTo(WhoDPMessageHandler handler) {
	handler.pingMessage(this);
    }

    public String methodTag() {
	return  "PIN";
    }

    public void replyMessage(ReplyMessage msg) {
	super.replyMessage(msg);
	session.getPeer().scheduleForRevisitIfNecessary();
    }
}
