/*
 * Server-side session that hands a guest entity to a remote peer that asked to assume it. A
 * relinquish opens it: the claimed current URL is rebuilt with the peer's real IP and port, the
 * session registers, and a CREATED reply carries the entity ID, that URL, a dump and inactivity
 * headers. The entity's subscriptions are then revoked and the service is told the relinquish has
 * started. While the session is open, pings carry deltas from the peer. It ends through a resume
 * from the peer, a depublish sent on repossession, or an error path, and each outcome is reported
 * to the service through its own relinquishEnd call.
 */
package welrovik.ding.whodp.sessions;

import welrovik.ding.util.RepliDelta;
import welrovik.ding.whodp.entities.GuestPublishable;
import welrovik.ding.whodp.entities.GuestedVizCard;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.RepliDeltaData;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPData;
import welrovik.util.ByteUtils;
import welrovik.util.ProtoVersion;

import java.net.MalformedURLException;
import java.net.URL;

import jgl.HashMap;

public class RelinquishingSession extends ServerSideSession {

    /**
     * Cast to GuestedVizCard whenever the service is notified, so it must be one.
     */
    GuestPublishable relinquisher; // should always be identical to entity
    URL activeURL;
    String activeURLString;
    String peercpUrl;
    ProtoVersion remoteProtoVersion;
    String remoteUserAgent;
    RelinquishMessage pendingRelinquish;

    public RelinquishingSession(GuestPublishable relinquisher) {
	this.relinquisher = relinquisher;
    }

    public WhoDPEntity entity() {
        return relinquisher;
    }

    public String getPeercpUrl() {
	if (peercpUrl == null) { // the usual case
	    // assumes the active URL starts with "whodp":
	    return "peercp" + activeURLString.substring("whodp".length());
	}
	return peercpUrl;
    }

    public String sessionTypePrefix() {
        return "Rel";
    }

    public void endSession() {
        super.endSession();
        this.relinquisher.removeSession(this);
        this.service.removeSession(this);
    }

    public int revisitInterval() {
	return service.expirationPolicy.relSessionMax();
    }

    public void inactivityResponse() {
	if (service.expirationPolicy.relinquishingSessionHasExpired(this))
	    getPeer().dieOfExpiration();
	else
	    throw new RuntimeException("Shazbot! Shouldn't really reach here"); // assert time confusion
    }

    /* a concluded session never counts as expired; it is cleaned up
       once its linger time is done */
    public boolean hasExpiredDueToInactivity() {
        if (concluded) {
            this.cleanupConcludedIfLingerDone();
            return false;
        }
	return service.expirationPolicy.relinquishingSessionHasExpired(this);
    }

    /**
     * A reply already sent, with lastSequenceReplySent at zero or above, makes a second relinquish
     * a session error.
     */
    public void relinquishMessage(RelinquishMessage message) {
        message.session = this;
        if (this.lastSequenceReplySent >= 0) {
            sessionError();
            return;
        }
        this.peerAddress = message.peerAddress;
        this.service = message.service;
        this.clientGeneration = message.getWhodpGeneration();
	try {
	    // Only the protocol and file of the claimed URL are kept; host and port come from where
	    // the message actually arrived. A malformed claim is answered with BAD_REQUEST and ends
	    // the session as an error.
	    URL urlClaim = new URL(message.getWhodpCurrent());
	    this.activeURL = new URL(urlClaim.getProtocol(),
				     ByteUtils.ipStringFor(peerAddress.ip.getAddress()),
				     peerAddress.port,
				     urlClaim.getFile());
	}
	catch (MalformedURLException e) {
	    ReplyMessage rm = new ReplyMessage(message);
            rm.replyCode = ReplyMessage.BAD_REQUEST;
            message.service.sendSimple(rm);
            sessionError();
	    return;
	}
        this.remoteProtoVersion = message.getWhodpVersion();
        this.remoteUserAgent = (String)message.getOtherField("SW");
        if (whodpVersion.laterThan(message.getWhodpVersion()))
            downgradeTo(message.getWhodpVersion());
        this.activeURLString = this.activeURL.toString();
        this.initialMessageConfirmationNumber = message.getConfirmationNumber();
        this.service.addSession(this);

	// The peercp URL is taken before the reply is built, and subscribers and the service are dealt
	// with only after the reply and its sequence number are recorded.
	extractPeercp(message);
        service.sendSimple(replyForRelinquish(message));
        lastSequenceReplySent = message.getSequenceNumber();
        noteActivity();
	service.whodpLog("REL    ", relinquisher, peerAddress.ip);
        relinquisher.revokeAllSubscriptions(activeURLString);
	service.relinquishStart((GuestedVizCard)relinquisher);
    }

    private void extractPeercp (RelinquishMessage message) {
	// Reset first, so that a relinquish without a "pcp" field falls back to the URL derived in
	// getPeercpUrl.
	peercpUrl = null;
	HashMap suggFields = message.getSuggestedFields();
	if (suggFields != null) {
	    peercpUrl = (String)suggFields.get("pcp");
	}
    }

    private void updatePeercp (RepliDelta deltaP) {
	// A value that is not a string is ignored, and the previous peercp URL is kept.
	if (deltaP.value instanceof String) {
	    peercpUrl = (String)deltaP.value;
	}
    }

    private ReplyMessage replyForRelinquish(RelinquishMessage relinquishMessage) {
        ReplyMessage rm = new ReplyMessage(relinquishMessage);
	rm.setEntityID(entity().localID());
        rm.replyCode = ReplyMessage.CREATED;
	rm.setWhodpCurrent(activeURLString);
	rm.setContent(relinquisher.whodpDump());
        service.expirationPolicy.setRelinquishingInactivityHeaders(rm);
        return rm;
    }

    /**
     * Follows the same rule as a duplicate subscribe: nothing is sent while positive, the reply is
     * resent at zero, and a negative value throws.
     */
    public void duplicateRelinquishMessage(RelinquishMessage message) {
        if (lastSequenceReplySent > 0)
	    return; // handled or still working
        if (lastSequenceReplySent == 0)
	    service.sendSimple(replyForRelinquish(message));
        else
	    throw new RuntimeException("Should be impossible to get here!");
    }

    public String activeURLString() {
        return this.activeURLString;
    }

    /**
     * The depublish carries a note only when a local relinquish caused the repossession; the
     * session ends in depublishSent once the message has gone.
     */
    public void repossessDuties(RelinquishMessage localReceivingRelinquish) {
        DepublishMessage depublishMessage = new DepublishMessage();
        if (localReceivingRelinquish != null)
            depublishMessage.setNote("newer login from elsewhere");
        depublishMessage.targetEntityID = relinquisher.localID();
	sendInSession(depublishMessage);
    }

    public void depublishSent() {
	endNormally();
	service.whodpLog("res rep", relinquisher, peerAddress.ip);
	service.relinquishEndRepossess((GuestedVizCard)relinquisher);
    }

    /**
     * The peer gives the entity back. Only a new resume marks the session concluded, but OK is
     * always sent and the session ended before the end is logged and reported as
     * relinquishEndRequest.
     */
    public void resumeMessage(ResumeMessage resumeMessage) {
	resumeMessage.session = this;
	if (sequenceCheck(resumeMessage))
	    return;
	ReplyMessage replyMessage = new ReplyMessage(resumeMessage);
	replyMessage.replyCode = ReplyMessage.OK;
	if (! duplicateCheck(resumeMessage))
	    this.concluded = true;
	service.sendSimple(replyMessage);
	lastSequenceReplySent = resumeMessage.getSequenceNumber();
	endNormally();
	service.whodpLog("RES    ", relinquisher, peerAddress.ip);
	service.relinquishEndRequest((GuestedVizCard)relinquisher);
    }

    /**
     * Each error path below first runs the base handling, then logs and reports through
     * noteErrorEnd.
     */
    public void peerError(ReplyMessage message) {
        super.peerError(message);
	noteErrorEnd();
    }

    protected void sessionError() {
	super.sessionError();
	noteErrorEnd();
    }

    public void communicationObsoleteDeath() {
	super.communicationObsoleteDeath();
	noteErrorEnd();
    }

    protected void communicationsDeath() {
	super.communicationsDeath();
	noteErrorEnd();
    }

    /**
     * Reads peerAddress, which is set only in relinquishMessage.
     */
    private void noteErrorEnd() {
	service.whodpLog("res err", relinquisher, peerAddress.ip);
	service.relinquishEndError((GuestedVizCard)relinquisher);
    }

    /* a "pcp" delta updates the peercp URL; any other delta is applied
     * to the relinquisher.
     */

    public void pingMessage(PingMessage message) {
	// The sequence check is skipped once the session has concluded. Only a new ping's
	// RepliDeltaData is acted on, and any other data kind is ignored. The base ping handling runs
	// in every case, duplicates included.
	if (! hasConcluded() && sequenceCheck(message))
	    return;
	if (! duplicateCheck(message)) {
	    WhoDPData dataObj = message.getContent();
	    if (dataObj != null && dataObj instanceof RepliDeltaData) {
		RepliDelta delta = ((RepliDeltaData)dataObj).getDelta();
		if (delta.key.equals("pcp")) {
		    updatePeercp(delta);
		} else {
		    dataObj.applyTo(relinquisher);
		}
	    }
	}
	super.pingMessage(message);
    }

    // the following messages are not expected in this session

    public void unsubscribeMessage(UnsubscribeMessage unsubscribeMessage) {
        sessionError();
    }

    public void desubscribeMessage(DesubscribeMessage desubscribeMessage) {
        sessionError();
    }

    public void depublishMessage(DepublishMessage depublishMessage) {
        sessionError();
    }

    public void verifyMessage(VerifyMessage verifyMessage) {
        sessionError();
    }

    public void replyMessage(ReplyMessage replyMessage) {
        sessionError();
    }

}
