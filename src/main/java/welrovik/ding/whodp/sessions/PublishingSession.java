/*
 * Server-side session serving one subscriber of a local publishable entity. A subscribe opens it:
 * the peer's address, generation, identity and version are taken, the session registers with the
 * service, and a CREATED reply carries the entity ID, full dump and inactivity headers. After
 * that, updateWith pushes changes as update messages, revokeSubscription sends a desubscribe, and
 * an unsubscribe from the peer ends the session. Expiry is judged by the service's expiration
 * policy. Unexpected message kinds are session errors.
 */
package welrovik.ding.whodp.sessions;

import welrovik.ding.whodp.entities.Publishable;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPData;

public class PublishingSession extends ServerSideSession {

    Publishable publisher;
    String subscriberIdentity;

    public PublishingSession(Publishable publisher) {
        this.publisher = publisher;
    }

    public String getSubscriberIdentity() {
        return this.subscriberIdentity;
    }

    public WhoDPEntity entity() {
        return publisher;
    }

    public String sessionTypePrefix() {
        return "Pub";
    }

    /**
     * Unregisters from both the publisher and the service, so that neither keeps using the
     * session.
     */
    public void endSession() {
        super.endSession();
        this.publisher.removeSession(this);
        this.service.removeSession(this);
    }

    public int revisitInterval() {
        return service.expirationPolicy.pubSessionMax();
    }

    /**
     * Only expected once the policy says the session has expired; the peer is then made to die of
     * expiration.
     */
    public void inactivityResponse() {
        if (service.expirationPolicy.publishingSessionHasExpired(this))
            getPeer().dieOfExpiration();
        else
            throw new RuntimeException("Shazbot! Shouldn't really reach here"); // assert time confusion
    }

    // a concluded session never counts as expired; it is cleaned up once its linger time is done
    public boolean hasExpiredDueToInactivity() {
        if (concluded) {
            this.cleanupConcludedIfLingerDone();
            return false;
        }
        return service.expirationPolicy.publishingSessionHasExpired(this);
    }

    /**
     * A value of lastSequenceReplySent at zero or above means a reply has already gone out, so a
     * second subscribe is a session error. A fresh session must therefore start with a negative
     * value.
     */
    public void subscribeMessage(SubscribeMessage subscribeMessage) {
        subscribeMessage.session = this;
        if (this.lastSequenceReplySent >= 0) {
            sessionError();
            return;
        }
        this.peerAddress = subscribeMessage.peerAddress;
        this.service = subscribeMessage.service;
        this.clientGeneration = subscribeMessage.getWhodpGeneration();
        this.subscriberIdentity = subscribeMessage.getWhodpFrom();
        // When this side's version is later, it drops to the subscriber's version so both sides
        // use the older one.
        if (whodpVersion.laterThan(subscribeMessage.getWhodpVersion()))
            downgradeTo(subscribeMessage.getWhodpVersion());
        this.initialMessageConfirmationNumber = subscribeMessage.getConfirmationNumber();
        this.service.addSession(this);
        service.sendSimple(replyForSubscribe(subscribeMessage));
        lastSequenceReplySent = subscribeMessage.getSequenceNumber();
        noteActivity();
    }

    private ReplyMessage replyForSubscribe(SubscribeMessage subscribeMessage) {
        ReplyMessage rm = new ReplyMessage(subscribeMessage);
        rm.setEntityID(publisher.localID());
        rm.replyCode = ReplyMessage.CREATED;
        rm.setContent(this.publisher.whodpDump());
        service.expirationPolicy.setPublishingInactivityHeaders(rm);
        return rm;
    }

    /**
     * A positive value means the original was handled or is still being handled, so nothing is
     * sent. At zero the CREATED reply is rebuilt and resent. A negative value means the original
     * was never processed, and that throws.
     */
    public void duplicateSubscribeMessage(SubscribeMessage subscribeMessage) {
        if (lastSequenceReplySent > 0)
            return; // handled or still working
        if (lastSequenceReplySent == 0)
            service.sendSimple(replyForSubscribe(subscribeMessage));
        else
            throw new RuntimeException("Should be impossible to get here!");
    }

    /**
     * Only a new unsubscribe marks the session concluded, but OK is always sent, the sequence
     * number recorded and the session ended, duplicates included.
     */
    public void unsubscribeMessage(UnsubscribeMessage unsubscribeMessage) {
        unsubscribeMessage.session = this;
        if (sequenceCheck(unsubscribeMessage))
            return;
        ReplyMessage replyMessage = new ReplyMessage(unsubscribeMessage);
        replyMessage.replyCode = ReplyMessage.OK;
        if (! duplicateCheck(unsubscribeMessage))
            concluded = true;
        service.sendSimple(replyMessage);
        lastSequenceReplySent = unsubscribeMessage.getSequenceNumber();
        endNormally();
    }

    // sends a desubscribe to the subscriber, optionally naming the new current URL
    public void revokeSubscription(String newUrl) {
        if (hasExpired()) {
            endSession();
            return;
        }
        DesubscribeMessage desubscribeMessage = new DesubscribeMessage();
        desubscribeMessage.targetEntityID = publisher.localID();
        if (newUrl != null)
            desubscribeMessage.setWhodpCurrent(newUrl);
        sendInSession(desubscribeMessage);
    }

    /**
     * Called once the desubscribe has gone out; the session then ends.
     */
    public void desubscribeSent() {
        endNormally();
    }

    /**
     * An expired session is ended, a concluded one drops the data, and otherwise the data goes to
     * the subscriber as an update.
     */
    public void updateWith(WhoDPData newData) {
        if (hasExpired()) {
            endSession();
            return;
        }
        if (hasConcluded()) {
            return;
        }
        UpdateMessage updateMessage = new UpdateMessage();
        updateMessage.targetEntityID = publisher.localID();
        updateMessage.setContent(newData);
        sendInSession(updateMessage);
    }

    public boolean hasExpired() {
        return service.expirationPolicy.publishingSessionHasExpired(this);
    }

    // the following messages are not expected in this session

    public void desubscribeMessage(DesubscribeMessage desubscribeMessage) {
        sessionError();
    }

    public void resumeMessage(ResumeMessage resumeMessage) {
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
