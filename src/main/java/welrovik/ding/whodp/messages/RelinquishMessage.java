/*
 * Session-initiating REL message with optional WC and AU headers and an always-present REP flag.
 * When a reply succeeds, it confirms the assumption on its session, which must be an
 * AssumptionSession, before the inherited reply handling runs.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.AssumptionSession;

import java.io.DataOutputStream;
import java.io.IOException;

public class RelinquishMessage extends SessionInitiatingMessage {

    String whodpCurrent;
    String authorization;
    /**
     * Defaults to false, so REP is sent as 0 unless setRepossess(true) was called.
     */
    boolean repossess;

    public String getWhodpCurrent() {
	return  whodpCurrent;
    }

    public void setWhodpCurrent(String whodpCurrent_) {
	whodpCurrent = whodpCurrent_;
    }

    public String getAuthorization() {
	return  authorization;
    }

    public void setAuthorization(String auth) {
	authorization = auth;
    }

    public boolean getRepossess() {
	return  repossess;
    }

    public void setRepossess(boolean rep) {
	repossess = rep;
    }

    public void dispatchTo(WhoDPMessageHandler handler) {
	handler.relinquishMessage(this);
    }

    /**
     * This message's own headers come before the inherited headers and content; WC and AU are
     * skipped when null.
     */
    public void writeHeadersAndContentTo(DataOutputStream out) throws IOException {
	if (getWhodpCurrent() != null) {
	    out.writeBytes("WC:");
	    out.writeBytes(getWhodpCurrent());
	    out.writeBytes("\n");
	}
	if (getAuthorization() != null) {
	    out.writeBytes("AU:");
	    out.writeBytes(getAuthorization());
	    out.writeBytes("\n");
	}
        out.writeBytes("REP:");
	// The flag is a single raw byte, 1 or 0, not the text digits.
	out.writeByte( getRepossess() ? 1 : 0 );
	out.writeBytes("\n");

	super.writeHeadersAndContentTo(out);
    }

    public String methodTag() {
	return  "REL";
    }

    public void replyMessage(ReplyMessage msg) {
	// Error replies, anything outside 200-299, skip the confirmation but still reach the inherited
	// handler.
	if (! msg.isError() ) {
	    ((AssumptionSession)getSession()).assumptionConfirmed(msg);
	}

	super.replyMessage(msg);
    }

}
