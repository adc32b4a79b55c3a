/*
 * Client-side session through which a local publishable entity takes over a copy hosted at a
 * remote WhoDP URL. The constructor resolves the URL's host to a peer address. beginAssuming then
 * sends a relinquish carrying the entity's suggested dump and local publishing URL, and the reply
 * is routed to assumptionConfirmed or peerError. Every status change goes through setStatus, which
 * also notifies the publisher. While assumed, local changes go out as pings, incoming updates are
 * applied, a depublish ends the session, and unassume hands the entity back with a resume; any
 * other incoming message kind ends it as a session error.
 */
package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.WhoDPPeerAddress;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.Publishable;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.InSessionMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPData;
import welrovik.util.Debug;
import welrovik.util.Logger;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class AssumptionSession extends ClientSideSession {

    /**
     * The status values are distinct objects compared with == throughout this class, so status
     * must always be set from these constants and never from an equal string.
     */
    public static Object NOT_ASSUMED = "NOT_ASSUMED"; // initial default; also after ending normally
    public static Object ASSUMED = "ASSUMED"; // after completion of REL
    public static Object ASSUMING = "ASSUMING"; // REL sent, awaiting REL-REP
    public static Object LOST_ASSUMPTION = "LOST_ASSUMPTION"; // assumed but connection broken or peer error
    public static Object UNABLE_TO_ASSUME = "UNABLE_TO_ASSUME"; // attempted but failed, possibly needs retry

    // Bit mask choosing which letters of the host name get upper-cased; bumped after each
    // failed lookup so the next attempt tries another letter-case variant of the name.
    private static int _nameKludgeFlags = 0;

    public static int DEFAULT_ASSUME_RETRY = 300;

    /**
     * Cast to HostedVizCard in beginAssuming and peerError, so those paths need it to be one.
     */
    Publishable publisher; // should always be identical to entity
    Object status;
    int expirationTimeout;

    URL whodpURL;
    /**
     * Set from the confirming reply; once non-null, localPublishingURLString returns it instead of
     * building a URL from the service base.
     */
    String confirmedCurrentURL;

    /**
     * The ID the remote side gave in its reply; pings and the resume message are targeted at it.
     */
    Integer authorityEntityID;
    String priorityNote;

    public WhoDPEntity entity() {
        return publisher;
    }

    public String sessionTypePrefix() {
        return "Asm";
    }

    public Integer getEntityID() {
        return authorityEntityID;
    }

    public String getPriorityNote() {
        return priorityNote;
    }

    /**
     * Only letters are counted: the n-th letter, counting from zero, is upper-cased when bit n of
     * the flags is set. For example, flags 3 turn "ab.c" into "AB.c", and flags 0 return the name
     * unchanged. After 32 letters the shifted bit falls off the int, so later letters are never
     * changed.
     */
    private static String _nameKludge(String s) {
        StringBuffer sb = new StringBuffer(s);
        for (int flags = 1, i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                if ((_nameKludgeFlags & flags) != 0) {
                    sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                }
                flags <<= 1;
            }
        }
        return sb.toString();
    }

    /**
     * When the URL is null or its host cannot be resolved, peerAddress stays unset, and
     * beginAssuming later reports that as UNABLE_TO_ASSUME.
     */
    public AssumptionSession(Publishable publisher, WhoDPService service) {
        this.status = NOT_ASSUMED;
        this.service = service;
        this.publisher = publisher;
        this.whodpURL = publisher.whodpURL();
        if (whodpURL == null)
            return;
        InetAddress ip = null;
        try {
            ip = InetAddress.getByName(_nameKludge(whodpURL.getHost())); // see note on _nameKludgeFlags
        } catch (UnknownHostException uhe) {
            // The counter is static, so it is the next session constructed that tries the next
            // case pattern.
            _nameKludgeFlags++;
            return; // next attempt tries another letter-case variant
        }
        int port = whodpURL.getPort();
        // getPort gives -1 when the URL names no port.
        if (port == -1)
            port = WhoDPService.DEFAULT_WHODP_PORT;
        this.peerAddress = new WhoDPPeerAddress(ip, port);
    }

    /**
     * Checks the URL and then the resolved address, failing with COMMUNICATIONS_IMPOSSIBLE and
     * UNABLE_TO_ASSUME. Otherwise it sends the relinquish, targeting the URL's file part.
     */
    public void beginAssuming(String authorization, boolean repossess) {
        if (whodpURL == null) {
            peerErrorCode = ReplyMessage.COMMUNICATIONS_IMPOSSIBLE;
            peerErrorMessage = "bad WhoDP URL";
            setStatus(UNABLE_TO_ASSUME);
            return;
        }
        if (peerAddress == null) {
            peerErrorCode = ReplyMessage.COMMUNICATIONS_IMPOSSIBLE;
            peerErrorMessage = "bad host";
            setStatus(UNABLE_TO_ASSUME);
            return;
        }
        RelinquishMessage rm = new RelinquishMessage();
        rm.setTargetEntityString(publisher.whodpURL().getFile());
        rm.setWhodpCurrent(localPublishingURLString());
        rm.setAuthorization(authorization);
        rm.setRepossess(repossess);
        rm.setContent(((HostedVizCard)publisher).suggestedDump());
        // Set before sending, so a later communications failure is reported as UNABLE_TO_ASSUME
        // rather than being ignored as NOT_ASSUMED.
        setStatus(ASSUMING);
        sendInSession(rm);
    }

    public String localPublishingURLString() {
        if (confirmedCurrentURL != null)
            return confirmedCurrentURL;
        try {
            // Resolves the entity's local URI against the service base and returns null if that
            // fails.
            return new URL(service.serviceBase(), entity().localURI()).toString();
        } catch (MalformedURLException mue) { // unlikely
            Logger.getLogger().logException("whodpMisc", mue);
            return null;
        }
    }

    /**
     * The priority note and entity ID are recorded even after conclusion. A live session also
     * applies any returned content, adopts the inactivity thresholds, remembers the confirmed URL
     * and registers with the service, and it reports ASSUMED only after the publisher has run
     * postAssumption.
     */
    public void assumptionConfirmed(ReplyMessage rm) {
        this.priorityNote = (String)rm.getOtherField("PN");
        this.authorityEntityID = rm.getEntityID();
        if (hasConcluded())
            return;
        if (rm.getContent() != null)
            rm.getContent().applyTo(entity());
        setInactivityThresholdsFrom(rm);
        confirmedCurrentURL = rm.getWhodpCurrent();
        service.addSession(this);
        publisher.postAssumption();
        setStatus(ASSUMED);
    }

    public void endNormally() {
        super.endNormally();
        setStatus(NOT_ASSUMED);
    }

    // ends the session without touching the status
    public void endSilently() {
        super.endNormally();
    }

    /**
     * A concluded session just ends. A BAD_VERSION reply with no version field resends the
     * relinquish at WDP/0.83 when downgradeTo accepts it. A permanent move stores the redirect on
     * the card. Failure of the relinquish itself gives UNABLE_TO_ASSUME, and failure of any later
     * message gives LOST_ASSUMPTION.
     */
    public void peerError(ReplyMessage rm) {
        if (hasConcluded()) {
            endSilently();
            return;
        }
        if (rm.replyCode == ReplyMessage.BAD_VERSION && rm.getWhodpVersion() == null // retry with an older protocol version
                && downgradeTo("WDP/0.83")) {
            resetSession();
            beginAssuming(rm.originalMessage.getAuthorization(),
                          rm.originalMessage.getRepossess());
            return;
        }
        if (rm.replyCode == ReplyMessage.MOVED_PERMANENTLY) { // redirection
            ((HostedVizCard)publisher).relocationUrlString = rm.getWhodpRedirect();
            setErrorsFrom(rm);
            endSilently();
            setStatus(UNABLE_TO_ASSUME);
            return;
        }
        setErrorsFrom(rm);
        if (rm.originalMessage.methodTag().equals("REL")) {
            endSilently();
            setStatus(UNABLE_TO_ASSUME);
            return;
        }
        // endSilently is used here, rather than endNormally, so that the error status set next is
        // the only one the publisher sees.
        endSilently();
        setStatus(LOST_ASSUMPTION);
    }

    public void setErrorsFrom(ReplyMessage rm) {
        priorityNote = (String)rm.getOtherField("PN");
        super.setErrorsFrom(rm);
    }

    /**
     * A break while not assumed changes nothing. While the relinquish is pending it means the
     * assumption failed. In every other state, including the error states, it becomes
     * LOST_ASSUMPTION.
     */
    public void communicationsDeath() {
        Debug.debugln("generic commDeath: " + sessionInfo());
        super.communicationsDeath();
        if (status() == NOT_ASSUMED )
            return;
        if (status() == ASSUMING) {
            setStatus(UNABLE_TO_ASSUME);
            return;
        }
        setStatus(LOST_ASSUMPTION);
    }

    public void sessionError() {
        super.sessionError();
        setStatus(LOST_ASSUMPTION);
    }

    public boolean isAssumed() {
        return this.status == ASSUMED;
    }

    /**
     * Only the two error states go back to NOT_ASSUMED; ASSUMED and ASSUMING are left unchanged.
     */
    public void clearErrors() {
        if (status == LOST_ASSUMPTION)
            setStatus(NOT_ASSUMED);
        else if (status == UNABLE_TO_ASSUME)
            setStatus(NOT_ASSUMED);
    }

    /**
     * The publisher is told of every change through noteStatus, so the field should not be written
     * directly.
     */
    public void setStatus(Object status) {
        this.status = status;
        publisher.noteStatus(status);
    }

    public Object status() {
        return this.status;
    }

    /**
     * A live assumed session hands the entity back with a resume, and it ends later in resumeSent.
     * In any other case the session ends at once with NOT_ASSUMED.
     */
    public void unassume() {
        if (! hasConcluded() && status() == ASSUMED) {
            InSessionMessage rm = new ResumeMessage();
            rm.targetEntityID = getEntityID();
            sendInSession(rm);
        } else
            endNormally();
    }

    public void resumeSent() {
        endNormally(); // i.e. resume from assumption
    }

    /**
     * Local changes reach the remote side as pings carrying the data; once the session has
     * concluded they are dropped.
     */
    public void updateWith(WhoDPData dataObj) {
        if (hasConcluded())
            return;
        PingMessage pm = new PingMessage();
        pm.targetEntityID = getEntityID();
        pm.setContent(dataObj);
        sendInSession(pm);
    }

    /**
     * When sequenceCheck returns true the message is dropped. Otherwise OK is sent even for a
     * duplicate, so a lost reply gets resent, and the error fields record SERVER_CANCELLED with
     * the note. Only a new depublish ends the session with NOT_ASSUMED.
     */
    public void depublishMessage(DepublishMessage depublishMessage) {
        depublishMessage.session = this;
        if (sequenceCheck(depublishMessage))
            return;
        ReplyMessage replyMessage = new ReplyMessage(depublishMessage);
        replyMessage.replyCode = ReplyMessage.OK;
        boolean matchedLast = duplicateCheck(depublishMessage);
        service.sendSimple(replyMessage);
        lastSequenceReplySent = depublishMessage.getSequenceNumber();
        _setErrorsForDepublish(depublishMessage);
        if (! matchedLast)
            endNormally(); 
    }

    private void _setErrorsForDepublish(DepublishMessage depublishMessage) {
        peerErrorCode = ReplyMessage.SERVER_CANCELLED;
        peerErrorMessage = depublishMessage.getNote();
    }

    /**
     * After conclusion the reply is not-found. Otherwise content is applied only for a new
     * message, but OK is sent and its sequence number recorded for duplicates too.
     */
    public synchronized void updateMessage(UpdateMessage msg) {
        msg.session = this;
        if (hasConcluded()) {
            ReplyMessage rm = ReplyMessage.notFoundFor(msg);
            msg.service.sendSimple(rm);
            return;
        }
        if (sequenceCheck(msg))
            return;
        ReplyMessage rm = new ReplyMessage(msg);
        rm.replyCode = ReplyMessage.OK;
        if (! duplicateCheck(msg)) {
            if (msg.getContent() != null)
                msg.getContent().applyTo(publisher);
        }
        service.sendSimple(rm);
        lastSequenceReplySent = msg.getSequenceNumber();
    }

    /**
     * The message kinds below are not expected here; each one ends the session through
     * sessionError with LOST_ASSUMPTION.
     */
    public synchronized void unsubscribeMessage(UnsubscribeMessage message) {
        sessionError();
    }

    public synchronized void resumeMessage(ResumeMessage message) {
        sessionError();
    }

    public synchronized void desubscribeMessage(DesubscribeMessage message) {
        sessionError();
    }

    public synchronized void pingMessage(PingMessage pingMessage) {
        sessionError();
    }

    public synchronized void verifyMessage(VerifyMessage message) {
        sessionError();
    }

    public synchronized void replyMessage(ReplyMessage replyMessage) {
        sessionError();
    }

}
