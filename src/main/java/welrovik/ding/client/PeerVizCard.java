/*
 * Represents a remote peer as a card interned in a static map, created or looked up through
 * cardFor and cardIfExists. It drives a SubscribingSession to subscribe to the peer, counts
 * retries against MAX_RETRIES, and reports status changes and errors to observers through inform.
 * It queues incoming Dinglet events, keeps some in a history file, and notifies observers when
 * events are added or removed. It also tracks which hosted cards the peer subscribes to and the
 * peer's subscribed-to and published-to addresses with their update times, which ipIsValid uses to
 * accept or reject a candidate address.
 */
package welrovik.ding.client;

import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.EntityManager;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.Subscribable;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;
import welrovik.ding.whodp.sessions.SubscribingSession;
import welrovik.util.Debug;
import welrovik.util.Logger;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import jgl.EqualTo;
import jgl.HashMap;
import jgl.HashSet;
import jgl.HashSetIterator;
import jgl.Queue;

public class PeerVizCard extends VizCard implements Subscribable {
	/**
	 * Keyed by the string of getWhodpURL(), while lookups use the caller's string, so a card is
	 * found again only when those two strings match.
	 */
	protected static HashMap InternedPeers = new HashMap();
	/**
	 * The status checks below compare with ==, so these must be the very objects that
	 * session.status() returns.
	 */
	public static Object NOT_SUBSCRIBED = SubscribingSession.NOT_SUBSCRIBED;
	public static Object SUBSCRIBED = SubscribingSession.SUBSCRIBED;
	public static Object SUBSCRIBING = SubscribingSession.SUBSCRIBING;
	public static Object LOST_SUBSCRIPTION = SubscribingSession.LOST_SUBSCRIPTION;
	public static Object UNABLE_TO_SUBSCRIBE = SubscribingSession.UNABLE_TO_SUBSCRIBE;
	
	/**
	 * Aspect names passed to inform so observers can tell which kind of change occurred.
	 */
	public static final String DING_ASPECT = "ding";
	public static final String NEW_SUBSCRIBER_ASPECT = "newSub";
	public static final String END_SUBSCRIBER_ASPECT = "endSub";
	
	/**
	 * Retry and redirect refuse once retriesWithoutSuccess exceeds this, so from a reset counter
	 * of 0 they succeed five times (0 through 4) and the sixth is refused.
	 */
	public static int MAX_RETRIES = 4;
	
	protected Queue eventQueue = new Queue();

	protected SubscribingSession session;

	public Integer localID;
	public EntityManager entityManager;
	public int retriesWithoutSuccess;
	public String relocationUrlString;
	
	/**
	 * The true flag lets duplicates in, so each end of a subscription removes a single entry, and
	 * the set empties only when every add has been matched by an end.
	 */
	HashSet subscribedTo = new HashSet(new EqualTo(), true, 4, 0.75f);
		
	/**
	 * Returns null for a null string and the interned card if one exists; otherwise the
	 * constructor may throw before anything is interned.
	 */
	public static PeerVizCard cardFor(String urlString) throws MalformedURLException {
		PeerVizCard oldCard, newCard;
		
		if (urlString == null) return null;
		
		oldCard = (PeerVizCard) InternedPeers.get(urlString);
		if (oldCard != null) {
			return oldCard;
		}
		newCard = new PeerVizCard(urlString);
		PeerVizCard._intern(newCard);
		return newCard;
	}
	
	protected static void _intern(PeerVizCard card) {
		InternedPeers.add(card.getWhodpURL().toString(), card);
	}
	
	/**
	 * A malformed URL comes back as null instead of an exception.
	 */
	public static PeerVizCard cardFor(URL url) {
		try {
			return cardFor(url.toString());
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	protected PeerVizCard(String urlString) throws MalformedURLException {
		pInfoURL = new URL(urlString);
	}

	protected PeerVizCard(URL pInfoURL) {
		this.pInfoURL = pInfoURL;
	}
	
	/**
	 * Only looks up; unlike cardFor, it never creates or interns a card.
	 */
	public static PeerVizCard cardIfExists(String urlString) {
		if (urlString == null) return null;
		return (PeerVizCard) InternedPeers.get(urlString);
	}
	
	public static PeerVizCard cardIfExists(URL url) {
		return cardIfExists(url.toString());
	}
	
	static boolean cardExists(String urlString) {
		if (cardIfExists(urlString) == null) {
			return false;
		} else {
			return true;
		}
	}
	
	static boolean cardExists(URL url) {
		return cardExists(url.toString());
	}
	
	/**
	 * Adding any subscriber marks the published-to address as current and stamps its update time.
	 */
	public void noteSubscribedTo(HostedVizCard card) {
		subscribedTo.add(card);
		this.inform(NEW_SUBSCRIBER_ASPECT, card);
		
		// We know we're subscribed if we know anyone with whom we're subscribed
		_setHasCurrentPubIP(true);
	}
	
	// Let everyone know we're unsubscribed
	public synchronized void noteEndedSubscriptionTo(HostedVizCard card) {
		// find returns end() when the card is absent, so only a card actually present is removed;
		// observers are informed either way.
		HashSetIterator location = subscribedTo.find(card);
		
		if (! location.equals(subscribedTo.end())) {
			subscribedTo.remove(location);
		}
		this.inform(END_SUBSCRIBER_ASPECT, card);
		
		// If we aren't subscribed to anyone we can't have a current (PUB) IP anymore
		if (subscribedTo.size() == 0) {
			_setHasCurrentPubIP(false);  // _pubIP has a valid IP but we don't have a current PUB IP
		}
	}
	
	public boolean isSubscribedTo(HostedVizCard card) {
		if (subscribedTo.get(card) == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Requires a session, since the peer address is read from it.
	 */
	public void acceptStateDict(ReplicatedDict dict) {		
		PersonalPresence.applyNewStateInto(dict, this);
		
		// Patch the peer's contact point from the address of the peer in our session
		patchPeerCPFrom(session.getPeerAddress().ip);
	}
	
	public void setSession(SubscribingSession aSession) {
		session = aSession;
	}
	  
	public void markAllowed() {
		setBoolFor("access", true);
	}

	public void markDenied() { 
		setBoolFor("access", false);
	}
		
	public boolean isSubscribable() {
		if (pInfoURL == null)
			return false;
		else
			return true;	
	}
	
	public boolean isSubscribed() {
		if (session == null)
			return false;
		else
			return session.isSubscribed();
	}

	public void clearErrors() {
		retriesWithoutSuccess = 0;
		if (session == null) return;
		session.clearErrors();
	}
	
	/**
	 * Depends only on the session's error code, not on retriesWithoutSuccess.
	 */
	public boolean retriesExceeded() {
		if (peerErrorCode() != ReplyMessage.TOO_MANY_RETRIES) return false;
		return true;
	}
	
	public int peerErrorCode() {
		if (session == null) return 0;
		return session.peerErrorCode;
	}
	
	public String errorMessage() {
		return peerErrorMessage();
	}
	
	public String peerErrorMessage() {
		if (session == null) return null;
		return session.peerErrorMessage;
	}
	
	/**
	 * Only a subscription still in progress is retried; every other status leaves things as they
	 * are.
	 */
	public void considerDeferredSubscriptionRetry() {
		if (status() == SUBSCRIBING) {
			intentionalSupercede();
		} else if (status() == SUBSCRIBED || status() == NOT_SUBSCRIBED) {
		}
	}
	
	public void intentionalSupercede() {
		Debug.debugln("intentionalSupercede; retries = "+retriesWithoutSuccess);
		boolean isRetried = session.retrySubscription();
		// The counter can drop below zero, for example from 0 to -1, which allows one extra
		// error-driven retry before MAX_RETRIES is reached.
		retriesWithoutSuccess--; // retries don't count if they weren't triggered by errors
		Debug.debugln("was retried: "+isRetried);
	}
	
	public void communicationDeath(Session ss) {
	}

	public void sessionConcluded(Session concludedSession) {
	}

	public void setEntityManager(EntityManager manager) {
		entityManager = manager;
	}
	
  @Override public Integer localID() {
	  return localID;
  }
  
  @Override public void setLocalID(Integer newID) {
	  localID = newID;
  }
  
  @Override public String localURI() {
	  if (pInfoURL == null) return null;
	  return pInfoURL.getFile();
  }

	/**
	 * With no session the card reports NOT_SUBSCRIBED, which is how unsubscribe's dropping of the
	 * session shows up to callers.
	 */
	public Object status() {
		if (session == null) {
			return NOT_SUBSCRIBED;
		} else {
			return session.status();
		}
	}
  
	/**
	 * Any status other than SUBSCRIBED strips dynamic fields; passing null below refreshes _subIP
	 * from the session and sets the current-sub flag to the subscription state.
	 */
	public void noteStatus(Object newStatus) {
		if (newStatus == SUBSCRIBED) {
			retriesWithoutSuccess = 0;
		} else {
			PersonalPresence.stripDynamicFields(this);
		}
		setSubscribedToIP(null);
		
		Debug.debugln("STATUS "+localURI()+" == "+newStatus);
		this.inform("status", newStatus);
	}

	/**
	 * Resets the counter, then starts a new session only if none is subscribed or in progress.
	 */
	public void beginSubscriptionThrough(WhoDPService service) {
		retriesWithoutSuccess = 0;
		if (this.status() == SUBSCRIBED || this.status() == SUBSCRIBING) {
			Debug.debugln("Redundant attempt to subscribe for "+localURI());
		} else {
			session = new SubscribingSession(this, service, whodpURL());
			session.beginSubscribing(); 
		}
	}
	
	/**
	 * Refuses when not subscribed, when the counter exceeds MAX_RETRIES, or when the error code is
	 * 400 through 410 or MOVED_PERMANENTLY; for example, code 404 returns false without counting a
	 * retry.
	 */
	public boolean retrySubscriptionThrough(WhoDPService service) {
		
		if (status() == NOT_SUBSCRIBED) return false;
		if (retriesWithoutSuccess > MAX_RETRIES) return false;
		if ((peerErrorCode() >= 400 && peerErrorCode() <= 410) ||
			 (peerErrorCode() == ReplyMessage.MOVED_PERMANENTLY))
			return false;
		retriesWithoutSuccess++;
		session = new SubscribingSession(this, service, whodpURL());
		session.beginSubscribing();
		return true;
	}
	
	/**
	 * Builds the new session against the address named by the message's current field and shares
	 * the retry counter with retrySubscriptionThrough.
	 */
	public boolean redirectSubscription(WhoDPMessage aMessage) {
		java.net.URL newURL;
		
		if (retriesWithoutSuccess > MAX_RETRIES) return false;
		
		try {
			newURL = new URL(aMessage.getWhodpCurrent());
		} catch (MalformedURLException e) {
			newURL = null;
			Logger.getLogger().logException("whodpMisc", e);
		}
		
		retriesWithoutSuccess++;
		session = new SubscribingSession(this, aMessage.service, newURL);
		session.beginSubscribing();
		return true;
	}
	
	/**
	 * Erroneous or unsubscribed cards drop their session and announce NOT_SUBSCRIBED locally;
	 * otherwise the session carries out the unsubscribe.
	 */
	public void unsubscribe() {
		retriesWithoutSuccess = 0;
		if (this.isErroneous() || this.status() == NOT_SUBSCRIBED) {
			session = null;
			this.inform("status", NOT_SUBSCRIBED);
		} else {
			session.unsubscribe();
		}
	}
	
	/**
	 * The event is queued before it is stored, so a RuntimeException from a bad history file is
	 * only logged and observers are still informed.
	 */
	public void addPendingEvent(Dinglet event) {
		eventQueue.push(event);
   event.setIncoming(true);
   if (event.isToBeKeptOnReceipt()) {
      try {
         event.storeOn(HistoryStore.getHistoryFile(this));
      } catch (RuntimeException e) {
         Debug.println("### Corrupted history file for "+getLocalName());
      }
   }
		this.inform(DING_ASPECT, event);
	}
	
	/**
	 * Observers get the removed event under the same aspect used when it was added.
	 */
	public Dinglet nextPendingEvent() {
		Dinglet result = (Dinglet) eventQueue.pop();
		this.inform(DING_ASPECT, result);
		return result;
	}
	
	public Dinglet peekPendingEvent() {
		if (eventQueue.isEmpty()) {
			return null;
		} else {
			return (Dinglet) eventQueue.front();
		}
	}
	
	public boolean hasPendingEvents() {
		if (eventQueue.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	
	public void clearPendingEvents() {
		eventQueue.clear();
	}
  
	public boolean isConnected() {
		return isSubscribed();
	}
  
	public boolean isConnecting() {
		if (status() != SUBSCRIBING) {
			return false;
		} else {
			return true;
		}
	}
  
	public boolean isErroneous() {
		// Both statuses mean a subscription attempt failed or was lost.
		if ((status() == LOST_SUBSCRIPTION) || (status() == UNABLE_TO_SUBSCRIBE)) return true;
		return false;
	}
  
	public boolean isDenied() {
		if (isErroneous()) {
			// Denial needs both an error status and a FORBIDDEN or UNAUTHORIZED code.
			if ((peerErrorCode() == ReplyMessage.FORBIDDEN) || (peerErrorCode() == ReplyMessage.UNAUTHORIZED)) {
				return true;
			}
		}
		return false;
	}

	// For delegate protocol
	
	public void subscribeMessage(SubscribeMessage aMessage) {
	}
	
	public void	unsubscribeMessage(UnsubscribeMessage aMessage) {
	}
	
	public void	updateMessage(UpdateMessage aMessage) {
	}
	
	public void	pingMessage(PingMessage aMessage) {
	}
	
	public void	desubscribeMessage(DesubscribeMessage aMessage) {
	}
	
	public void	relinquishMessage(RelinquishMessage aMessage) {
	}
	
	public void	resumeMessage(ResumeMessage aMessage) {
	}
	
	public void	depublishMessage(DepublishMessage aMessage) {
	}
	
	public void	verifyMessage(VerifyMessage aMessage) {
	}
	
	
	// Currently a no-op
	private void makeSubscribable() {
		if (isSubscribable()) return;
	}
	
	// The following implements the logic for whether a PeerVizCard has its
	// current IP address.
	
	private boolean _hasCurrentSubIP = false;
	/**
	 * True while subscribedTo is non-empty; _hasCurrentSubIP mirrors isSubscribed() as of the last
	 * setSubscribedToIP call.
	 */
	private boolean _hasCurrentPubIP = false;
	/**
	 * Measured in seconds, the same unit the age methods return.
	 */
	public static final int IP_OBSOLESCENCE_INTERVAL = 180;
	
	/**
	 * False only when neither address is current and both ages exceed the interval; a sub age of
	 * 200 s with a pub age of 100 s still returns true.
	 */
	public boolean currentIPKnown() {
		if ((! _hasCurrentSubIP                && ! _hasCurrentPubIP)      && // we don't have any known current IP 
		     getSubscribedToIPAge() > IP_OBSOLESCENCE_INTERVAL             && // We haven't been subscribedTo in a long time
	     	  getPublishedToIPAge()  > IP_OBSOLESCENCE_INTERVAL) {           // We haven't been published to in a long time
			return false;
		} else {
			return true;
		}
	}
	
	public synchronized void setSubscribedToIP(InetAddress ip) {
		boolean isSubscribedToPeer = isSubscribed();
		
		// The time is stamped when an address is given, while subscribed, or when the address was
		// current until now, so the age counts from when it stopped being current.
		if (ip != null || isSubscribedToPeer || _hasCurrentSubIP) {
			_subIPUpdateMillis = new java.util.Date().getTime();
		}
		
		// if  we are not subscribed to them, and we are still receiving signals as if we were
		if (! isSubscribedToPeer && ip != null) {
			_subIP = ip;
		} else if (session != null && session.getPeerAddress() != null) { // if we are subscribed...
				 _subIP = session.getPeerAddress().ip;
		}
		_hasCurrentSubIP = isSubscribedToPeer;
	}

	/**
	 * A null address is ignored and leaves the update time untouched.
	 */
	public synchronized void setPublishedToIP(InetAddress ip) {
		if (ip != null) {
			_pubIP = ip;
		} else {
			return;
		}
	}	
	
	private void _setHasCurrentPubIP(boolean pubIP) {
		// Stamps on any change that involves true, including true to false.
		if (_hasCurrentPubIP || pubIP) _pubIPUpdateMillis = new java.util.Date().getTime();
		_hasCurrentPubIP = pubIP;
	}
	
	private InetAddress _homeIP;
	private InetAddress _subIP;
	private InetAddress _pubIP;
	
	/**
	 * Both start at 0, so before any stamp the ages equal the seconds since the epoch and are far
	 * over the interval.
	 */
	private long _subIPUpdateMillis;
	private long _pubIPUpdateMillis;
	
	public synchronized boolean ipIsValid(InetAddress ip) {
		Debug.debug("+++ PVC("+this.getLocalName()+").ipIsValid("+ip+") \n" +
						"       _subIP=("+_subIP + ", " + _hasCurrentSubIP +
						") \n       _pubIP=("+_pubIP + ", " + _hasCurrentPubIP +
						") \n       --> ");
						
		// The home address is resolved lazily and cached; a failed lookup leaves it null and is
		// tried again on the next call.
		if (_homeIP == null) {
			try {
				_homeIP = InetAddress.getByName(this.whodpURL().getHost());
			} catch (UnknownHostException e) {
			}
		}
		
		// Check to see if the candidate matches home
		if (ip.equals(_homeIP)) {
			return true;
		}
		
		// Check to see if candidate matches a known SUB IP while that IP is current or recent;
		// if the card requires authentication, a mismatch rejects the candidate
		if (isSubscribed() || _hasCurrentSubIP || 
		   (getSubscribedToIPAge() <= IP_OBSOLESCENCE_INTERVAL)) {
			
			if (_subIP == null) {
				// Fills _subIP from the session's peer address when one is available.
				setSubscribedToIP(null);
			}
			if (_subIP != null && _subIP.equals(ip)) {
				Debug.debugln(" (sub) true");
				return true;
			}
			if (boolFor("auth")) {
				Debug.debugln("(sub) false");
				return false;
			}
		}
		
		// No current PUB IP and we haven't been published to recently: reject the candidate
		if ((! _hasCurrentPubIP) && (getPublishedToIPAge() > IP_OBSOLESCENCE_INTERVAL)) {
			Debug.debugln("false");
			return false;
		}

		// Check to see if candidate matches a known PUB IP
		if (_pubIP != null && _pubIP.equals(ip)) {
			Debug.debugln("(pub) true");
			return true;
		}
		
		// If none of the above, reject the pretender
		Debug.debugln("false");
		return false;
	}
	
	public synchronized long getSubscribedToIPAge() {
		if (_hasCurrentSubIP) return 0;
		// Integer division truncates, so 179999 ms gives 179 seconds.
		return (new java.util.Date().getTime() - _subIPUpdateMillis) / 1000;
	}
	
	public synchronized long getPublishedToIPAge() {
		if (_hasCurrentPubIP) return 0;
		return (new java.util.Date().getTime() - _pubIPUpdateMillis) / 1000;
	}
}
