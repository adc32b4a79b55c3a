/*
 * A hosted card that a remote client can take over by sending a relinquish message, after which
 * the card tracks a single RelinquishingSession. relinquishMessage checks the canned reply, the
 * target URL and the password in turn, then starts a session, treats the message as a duplicate,
 * or replaces the session. While a session is active, subscribeMessage sends subscribers a
 * MOVED_TEMPORARILY reply that points at the session's active URL. sessionConcluded clears the
 * session and records when it ended. A canned reply template, when set, answers both message kinds
 * before any other handling.
 */
package welrovik.ding.whodp.entities;

import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.EntitySessionManager;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.RelinquishingSession;
import welrovik.ding.whodp.sessions.Session;
import welrovik.security.BadCipherTextException;
import welrovik.security.Cipher;
import welrovik.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import jgl.HashMap;

public class GuestedVizCard extends HostedVizCard implements GuestPublishable
{
    public static final String OLD_TAG = "old";
    public static final String NEW_TAG = "new";
    public static final String CIPHER_TAG = "cipher";
    
    /**
     * One generator is shared by all cards.
     */
    private static Random rng = new Random();
    
    RelinquishingSession relinquishSession;
    private String _password;
    
    /**
     * Random per card and sent in the 401 and redirect replies of relinquishMessage.
     */
    public int salt;
    /**
     * Milliseconds from Date.getTime, set when a RelinquishingSession concludes; zero until then.
     */
    private long lastAssumed;	// last-assumed time
    
    protected ReplyMessage cannedReplyTemplate;
    
    public GuestedVizCard(ReplicatedDict sfContent)
    {
	super(sfContent);
	newSalt();
    }
    
    public void removeFromEntityManager()
    {
	// The card leaves the manager first, then takes back any relinquished duties, then drops every
	// subscription.
	entityManager.remove(this);
	repossess();
	revokeAllSubscriptions(null);
    }
    
    public String getPeercpUrl()
    {
	if (relinquishSession == null) return null;
	return relinquishSession.getPeercpUrl();
    }
    
    public void setCannedReplyTemplate(ReplyMessage template)
    {
	cannedReplyTemplate = template;
    }
    
    public ReplyMessage getCannedReplyTemplate()
    {
	return cannedReplyTemplate;
    }
    
    public GuestedVizCard()
    {
	newSalt();
    }
    
    public URL whodpURL()
    {
	try {
	    // A URL is built from the service base and local URI only when none is set and both parts
	    // exist; a malformed URL falls back to the superclass value.
	    if ((super.whodpURL() == null) && (localURI() != null)
		&& (service != null)) {
		return new URL(service.serviceBase, localURI());
	    } else {
		return super.whodpURL();
	    }
	} catch (MalformedURLException e) {
	    Debug.printException(e);
	}
	return super.whodpURL();
    }
    
    public void setupForService(WhoDPService service)
    {
	this.service = service;
	this.setEntityManager(service.entityManager);
	
	// A second call keeps the existing session manager.
	if (publishingSessions == null) {
	    publishingSessions = new EntitySessionManager(this.service);
	}
    }
    
    private void newSalt()
    {
	salt = rng.nextInt();
    }
    
    public long getLastAssumedTime()
    {
	return lastAssumed;
    }
    
    public void setPassword(String p) {
	_password = p;
    }
    
    public String getPassword() {
	return _password;
    }
    
    /**
     * In plain mode OLD must equal the current password. In cipher mode the key is the current
     * password, or its digest when OLD differs from it, OLD must equal that key, and NEW is
     * decrypted with it; for example, with password "abc" and OLD equal to digest("abc"), NEW is
     * decrypted with that digest.
     */
    public boolean setPassword(Hashtable table) {
	String old = (String)table.get(OLD_TAG);
	if (old == null) return false;
	if (table.get(CIPHER_TAG) != null) {
	    String key;
	    if (!old.equals(_password)) {
		key = Cipher.digest(_password);  // the old password may also arrive in its digest form
	    } else {
		key = _password;
	    }
	    if (old.equals(key)) {
		try {
		    setPassword(Cipher.decrypt((String)table.get(NEW_TAG), key));
		    return true;
		} catch (BadCipherTextException e) {
		    return false;
		}
	    }
	    return false;
	}
	if (old.equals(_password)) {
	    String new_ = (String)table.get(NEW_TAG);
	    setPassword(new_);
	    return true;
	} else
	    return false;
    }
    
    public void repossess(RelinquishMessage relinquishMessage) {
	if (relinquishSession != null) {
	    relinquishSession.repossessDuties(relinquishMessage);
	}
    }
    
    public void repossess() {
	if (relinquishSession != null) {
	    relinquishSession.repossessDuties(null);
	}
    }
    
    public boolean isRelinquished()
    {
	if (relinquishSession == null)
	    return false; 
	return true;
    }
    
    public String relinquishURLString()
    {
	// Requires an active session; callers check isRelinquished first.
	return relinquishSession.activeURLString();
    }

    public void subscribeMessage(SubscribeMessage message)
    {
	if (cannedReplyTemplate != null) {
	    _doCannedReply(message);
	    return;
	}
	// With no live session the card answers as an ordinary hosted card.
	if (relinquishSession == null || relinquishSession.hasConcluded()) {
	    super.subscribeMessage(message);
	    return;
	}
	// An unverified originator gets no reply at all.
	if (!entityManager.service.verifier.verifyOriginator(message))
	    return;
	
	HashMap suggestedFields = message.getSuggestedFields();
	if (!accessPolicy.allowsSubscriptionFor(message.getWhodpFrom(), 
						suggestedFields)) {
	    ReplyMessage reply = ReplyMessage.accessDeniedFor(message);
	    message.service.sendSimple(reply);
	    return;
	}
	// The session is refreshed before the subscriber is redirected to the current holder.
	relinquishSession.updatePing();
	ReplyMessage reply = new ReplyMessage(message);
	reply.replyCode = ReplyMessage.MOVED_TEMPORARILY;		// going elsewhere
	reply.setWhodpCurrent(relinquishSession.activeURLString());
	message.service.sendSimple(reply);
    }
    
    private boolean authorizedAssumer(RelinquishMessage message)
    {
	// With no password set, anyone may take over; otherwise either the plain password or its
	// digest is accepted.
	if (_password == null) return true;
	if (_password.equals(message.getAuthorization())) return true;
	String digest = Cipher.digest(_password);
	if (digest != null && digest.equals(message.getAuthorization())) return true;
	return false;
    }
    
    private ReplyMessage _doCannedReply(WhoDPMessage message)
    {
	ReplyMessage reply = cannedReplyTemplate.cloneFor(message);
	// The "DC" marker in the template asks for the full dump as content; it is cleared so it is
	// not sent along.
	if (reply.getOtherField("DC") != null) {
	    reply.clearOtherField("DC");
	    reply.setContent(whodpDump());
	}
	message.service.sendSimple(reply);
	return reply;
    }
    
    public void relinquishMessage(RelinquishMessage message)
    {
	if (cannedReplyTemplate != null) {
	    ReplyMessage reply = _doCannedReply(message);
	    message.service.whodpLog("rel " + reply.methodTag(),
				     message.getTargetEntityString(),
				     message.peerAddress.ip
				     );
	    return;
	}
	// A message aimed at another name gets a 404 that names this card's host.
	if (message.getVerifyWhodp() != null
	    && !message.getVerifyWhodp().equals(getWhodpURL().toString())) {
	    Debug.debugln("REL misdirect: " + message.getVerifyWhodp() 
			  + "       is not: " + getWhodpURL().toString());
	    ReplyMessage reply = ReplyMessage.notFoundFor(message);
	    reply.setNote("improper name; try host " + getWhodpURL().getHost() 
			   + " instead"
			   );
	    message.service.sendSimple(reply);
	    message.service.whodpLog("rel 404", message.getVerifyWhodp(),
				     message.peerAddress.ip);
	    return;
	}
	if (!authorizedAssumer(message)) {
	    ReplyMessage reply = new ReplyMessage(message);
	    reply.replyCode = ReplyMessage.UNAUTHORIZED;
	    reply.setNote("unauthorized");
	    reply.setSalt(salt);
	    message.service.sendSimple(reply);
	    message.service.whodpLog("rel 401", message.getTargetEntityString(),
				     message.peerAddress.ip);
	    return;
	}
	if (relinquishSession == null || relinquishSession.hasConcluded()) {
	    relinquishSession = new RelinquishingSession(this);
	    relinquishSession.peerAddress = message.peerAddress;
	    relinquishSession.relinquishMessage(message);
	    return;
	}
	// From the same peer, a matching generation and confirmation number mean a retransmission.
	// Anything else ends the old session, and the message is handled again from the start against
	// the state that leaves.
	if (relinquishSession.peerAddress.equals(message.peerAddress)) {
	    if (relinquishSession.clientGeneration()
		== message.getWhodpGeneration()
		&& relinquishSession.initialMessageConfirmationNumber
		== message.getConfirmationNumber().intValue()) {
		relinquishSession.duplicateRelinquishMessage(message);
	    } else {
		relinquishSession.communicationObsoleteDeath();
		relinquishMessage(message);
	    }
	    return;
	}
	// Another peer without the repossess flag is redirected to the current holder.
	if (!message.getRepossess()) {
	    ReplyMessage reply = new ReplyMessage(message);
	    reply.replyCode = ReplyMessage.MOVED_TEMPORARILY;
	    reply.setSalt(salt);
	    reply.setWhodpCurrent(relinquishSession.activeURLString());
	    message.service.sendSimple(reply);
	    return;
	}
	
	// Repossession takes the duties back from the current holder before a session is opened for
	// the requester.
	relinquishSession.repossessDuties(message);
	relinquishSession = new RelinquishingSession(this);
	relinquishSession.peerAddress = message.peerAddress;
	relinquishSession.relinquishMessage(message);
    }
    
    public void sessionConcluded(Session session)
    {
	// Only the current session clears the field, so an older session that ends late cannot drop a
	// newer one.
	if (session == relinquishSession)
	{
	    relinquishSession = null;
	}
	if (session instanceof RelinquishingSession) {
	    lastAssumed = (new Date()).getTime();
	}
	super.sessionConcluded(session);
    }

}
