/*
 * Server-to-client DES message that ends its session and may carry a WC header naming the current
 * value. Before sending, it runs the inherited setup and then tells the session, which must be a
 * PublishingSession, that the desubscribe was sent.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.PublishingSession;

import java.io.DataOutputStream;
import java.io.IOException;

public class DesubscribeMessage extends ServerToClientMessage {
    String whodpCurrent;

    public String getWhodpCurrent() {
	return  whodpCurrent;
    }

    public void setWhodpCurrent(String whodpCurrent_) {
	whodpCurrent = whodpCurrent_;
    }

    /**
     * The WC line is written only when a value was set, and it goes ahead of everything the
     * inherited writer emits.
     */
    public void writeHeadersAndContentTo(DataOutputStream out) throws IOException {
	if (getWhodpCurrent() != null) {
	    out.writeBytes("WC:");
	    out.writeBytes(getWhodpCurrent());
	    out.writeBytes("\n");
	}
	// Extra fields are added only when effectiveVersionAfter("WDP/0.84") holds, so peers at that
	// version or older get none of them.
	if (effectiveVersionAfter("WDP/0.84")) {
	    writeOtherFieldsTo(out);
	}
	super.writeHeadersAndContentTo(out);
    }

    public void dispatchTo(WhoDPMessageHandler handler) {
	handler.desubscribeMessage(this);
    }

    public String methodTag() {
	return  "DES";
    }

    public boolean endsSession() {
	return true;
    }

    public void presendSetup() {
	super.presendSetup();
	((PublishingSession)session).desubscribeSent();
    }
}
