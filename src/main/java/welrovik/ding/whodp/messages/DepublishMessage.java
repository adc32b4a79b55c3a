/*
 * Server-to-client DEP message that ends its session; presendSetup runs the inherited setup first
 * and then marks the depublish as sent on the session, which must be a RelinquishingSession or the
 * cast throws.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.RelinquishingSession;

public class DepublishMessage extends ServerToClientMessage {

    public void dispatchTo(WhoDPMessageHandler handler) {
	handler.depublishMessage(this);
    }

    public String methodTag() {
	return  "DEP";
    }

    public boolean endsSession() {
	return true;
    }

    public void presendSetup() {
	super.presendSetup();
	((RelinquishingSession)session).depublishSent();
    }
}
