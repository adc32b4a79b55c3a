package welrovik.ding.client;

import welrovik.ding.dinglet.NewPeerDinglet;
import welrovik.ding.util.PhrameConverter;
import welrovik.ding.util.WatchableArray;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.Watcher;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.WhoDPAccessPolicy;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.Debug;
import welrovik.util.Phrame;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import jgl.Array;
import jgl.HashMap;
import jgl.Sorting;

import netscape.util.Vector;

/**
 * An access control list, seen from the viewpoint of the server.
 *
 * <p>This list includes both allowed and denied people.
 * The default entry in the config file has the special
 * whodpUrl "*" and carries the default access setting.
 */

public class Accessodex
    extends Vizodex
    implements WhoDPAccessPolicy
{
    // -------------------------------------------------------
    //  Static constants
    // -------------------------------------------------------

    /** Default configuration file name. */
    public static final String
        DEFAULT_ACCESSODEX_NAME = "user.acc";

    /**
     * Wildcard to specify default allowance.
     */
    public static final String DEFAULT_ENTRY = "*";

    /**
     * Event names sent to watchers for denied-list changes and for sorting.
     */
    public static final String ADD_DENIED = "addDenied";
    public static final String REMOVE_DENIED = "removeDenied";
    public static final String SORT_DENIEDS = "sortDenieds";

    // -------------------------------------------------------
    //  Instance variables
    // -------------------------------------------------------
    
    /**
     * Access granteds kept in superclass storage;
     * this just holds denieds in addition.
     */
    protected WatchableArray denieds;

    /**
     * Whether inexplicit subscriptions get in
     * unless/until explicit action prohibits them.
     * Kept in step with DingPrefs, which is watched accordingly.
     */
    boolean allowByDefault;

    /**
     * User's own business card.
     */
    HostedVizCard owner;
        
    /** Receives dinglets about new peers. */
    DingletHarness dingReceiver;

    /** Vizodex paired with this one. */
    Vizodex matchedVizodex;

    /**
     * The preference is read on each call, so changes apply without a DingPrefs event.
     */
    private boolean
        _notifyOfNew() { return DingPrefs.notifyOfNew(); }
    
    // -------------------------------------------------------
    //   WhoDPAccessPolicy interface
    // -------------------------------------------------------

    /**
     * WhoDPAccessPolicy interface method: look up URL on the lists,
     * adding it if unknown;
     * return true if found on allowed and not found on denied,
     * otherwise returns false.
     */
    public
    boolean allowsSubscriptionFor( String userUrl, HashMap requestBundle ) {
        // The owner's own URL is accepted at once, before any card lookup, so the owner never
        // lands on either list. setOwner must have been called first, since owner is used here
        // without a null check.
        if ( userUrl . equals( owner . getRootURLString() ) )
            return true;
        PeerVizCard newbie;
        try {
            // A URL that cardFor cannot parse is refused and never added to either list.
            newbie = PeerVizCard . cardFor( userUrl );
        } catch ( MalformedURLException e ) {
            return false;
        }

        // Bundle presence suggestions if possible,
        // so access can consider most current information.
        if ( requestBundle != null )
            PersonalPresence.applySuggestedFields( requestBundle, newbie );
        // The denied list is checked before the allowed list, so a card somehow on both is
        // refused.
        if ( denieds . contains( newbie ) )
            // a denial trumps possible intermediate allowance.
            return false;
        else {
            // This runs for every request that is not denied, including peers already allowed.
            _considerRetryingSubscription( newbie );
            if ( getPeers() . contains( newbie ) )
                return true;
            boolean subscribed = false;
            // The assignment inside the condition is deliberate: subscribed records a direct
            // subscriber and also suppresses the new-peer notice below.
            if ( subscribed = newbie . isSubscribed() )
                // If newbie is direct subscriber, automatically allow.
                newbie . markAllowed();

            // _addPeer always inserts into exactly one list, so the recursive call below returns
            // at the denied or allowed check without recursing again.
            boolean allow = _addPeer( newbie, null );
            // A notice goes out only when the preference is on and the peer is not already a
            // direct subscriber.
            if ( _notifyOfNew() && ! subscribed ) {
                dingReceiver . cardForURL( newbie . getWhodpURL() );               
                NewPeerDinglet npd = new NewPeerDinglet( newbie, allow, this, dingReceiver );
                dingReceiver.addPending(npd);
            }
                
            // Recursive call now finds newbie on one of the lists.
            return allowsSubscriptionFor( userUrl, requestBundle );
        }
    }

    /** Allows explicit subscription. */
    public
    void allow( PeerVizCard target ) {
        allow( target, null );
    }

    /** Allows explicit subscription, inserting just after the given card. */
    public
    void allow( PeerVizCard target, PeerVizCard after ) {
        // Re-allowing an allowed card only moves it after the given card; insertPeer does not
        // consult the access field or notify the owner again.
        if ( getPeers().contains( target ) ) {
            // it's already there;
            // remove it, insert it fresh.
            getPeers().remove( target );
            insertPeer( target, after );
        } else if ( denieds . contains(target) ) {
            // it's already there, but it's the wrong list.
            // remove it, move it, and amend markings.
            denieds . remove( target );
            target . markAllowed();
            _addPeer( target, after );
            _notifyOfAllowedStatus( target );
        } else {
            // it's not there at all;
            // insert it fresh:
            target . markAllowed();
            _addPeer( target, after );
            _notifyOfAllowedStatus( target );
        }
    }

    /** Denies explicit subscription. */
    public
    void deny( PeerVizCard target ) {
        deny( target, null );
    }

    public
    void deny( PeerVizCard target, PeerVizCard after ) {
        // Re-denying a denied card only moves it; subscriptions are not revoked a second time.
        if ( denieds . contains( target ) ) {
            // it's already there;
            // remove it, insert it fresh.
            denieds . remove( target );
            insertDenied( target, after );
        } else {
            // it's possibly on the wrong list:
            if ( getPeers() . contains(target) )
                removePeer( target );
            target . markDenied();
            _addPeer( target, after );
            // Revocation comes after the card is placed on a list, and is keyed by the whodp URL
            // string.
            owner . revokeSubscriptionsFor( target . getWhodpURL().toString() );
        }
    }

    public
    void forget( PeerVizCard target ) {
        removePeer( target );
    }

    /**
     * Tells the owner that target is now allowed.
     */
    private void
    _notifyOfAllowedStatus( PeerVizCard target ) {
        owner . notifyOfAllowedStatus( target );
    }
    

    // -------------------------------------------------------
    //  Our methods
    // -------------------------------------------------------

    /**
     * Inserts target into the denied list just after other,
     * or at the front if other is null.
     */
    public synchronized
    void insertDenied( PeerVizCard target, PeerVizCard other ) {
        int spot;
        if ( other == null )
            spot = -1;
        else
            spot = denieds . indexOf( other );
        // Pre-increment turns "no card" (-1) into the front slot 0, and otherwise means just after
        // other: other at index 2 gives insertion at 3.
        denieds . insert( ++spot, target );
        setModified( true );
    }

    public
    boolean subscribesToOwner( PeerVizCard review ) {
        return review.isSubscribedTo(owner);
    }
    
    // -------------------------------------------------------
    //  Constructors
    // -------------------------------------------------------

    public
    Accessodex( DingletHarness holder ) {
        // The delegated constructor leaves url null, so read() returns false until a URL is set.
        this( (URL)null );
        dingReceiver = holder;
        // Watching DingPrefs routes its changes to noticeFromDingPrefs, which keeps allowByDefault
        // current.
        watch( DingPrefs . getDingPrefs() );
        allowByDefault = DingPrefs.approveByDefault();
    }

    public
    Accessodex( URL where ) {
        url = where;
        setPath( where );
        denieds = new WatchableArray();
        hidden = new Vector();          // for compatibility; should stay empty.
    }

    public
    void setMatchedVizodex( Vizodex newMatched ) { matchedVizodex = newMatched; }
    public 
    Vizodex getMatchedVizodex( ) { return matchedVizodex; }
    
    /**
     * Sets the owner card, watching it in place of any previous one.
     */
    public
    void setOwner( HostedVizCard ownr ) {
        // The previous owner is ignored so its newSub and endSub events stop reaching
        // noticeFromOwner.
        if ( owner != null )
            ignore( owner );
        owner = ownr;
        watch( owner );
    }

    public
    HostedVizCard getOwner() { return owner; }
    
    // -------------------------------------------------------
    //  Viewers
    // -------------------------------------------------------
    
    public
    WatchableArray getAlloweds() { return getPeers(); }

    public
    WatchableArray getDenieds() { return denieds; }

    public
    String toString() {
        StringBuffer desc = new StringBuffer( "Accessodex [realName: " );
        desc . append( realName );
        desc . append( ", localName: " );
        desc . append( localName );
        desc . append( ", URL: " );
        desc . append( url );
        desc . append( "]" );
        return desc . toString();
    }


    // -------------------------------------------------------
    //  Modifiers
    // -------------------------------------------------------

    /**
     * Need to do access-specific list removal
     * before clearing in the superclass.
     */
    public
    void clear() {
        // denieds is created here if absent, so the loop below always has a list to walk.
        if ( denieds == null )
            denieds = new WatchableArray();
        // This walks backwards because removePeer shrinks denieds; descending indexes stay valid
        // after each removal.
        for ( int count = denieds . size() - 1; count >= 0; -- count )
            removePeer( (PeerVizCard)(denieds . at( count )) );
        super . clear();
    }

    /**
     * Not doing pending events list (yet).
     */
    public boolean hasPendingEvents() { return false; }

    /**
     * Not doing pending events list (yet).
     */
    public Dinglet peekPendingEvent() { return null; }

    /**
     * Adds target unless it is already on either list.
     */
    public void addPeer( PeerVizCard target ) {
        // A card already on either list keeps its place, and its access field is not reconsidered.
        if ( getPeers() . contains( target ) || denieds . contains( target ) )
            return;
        _addPeer( target, null );
    }

    /**
     * Adds newbie just after the given card on the allowed or denied list,
     * according to its "access" field or else the default;
     * returns whether it was allowed.
     */
    private  boolean
    _addPeer( PeerVizCard newbie, PeerVizCard after ) {
        // Watching the card lets later field changes reach notice() and mark the list modified.
        watch( newbie );
        Boolean allowDefault;
        try {
            // A missing "access" entry, or a prezInfo or value of another type, leaves null, and
            // the list default then applies.
            allowDefault = (Boolean)(((HashMap)newbie.prezInfo()).get( "access" ));
        } catch ( ClassCastException f ) {
            allowDefault = null;
        }
        boolean allowed = ( allowDefault == null ) ? allowByDefault : allowDefault;
        if ( allowed ) {
            newbie . markAllowed();
            int index;
            if ( after == null )
                index = -1;
            else
                index = getPeers().indexOf( after );
            getPeers().insert( ++index, newbie );
        } else {
            newbie . markDenied();
            int index;
            if ( after == null )
                index = -1;
            else
                index = denieds.indexOf( after );
            // after is looked up in the denied list here, and in the allowed list on the other
            // branch.
            getDenieds().insert( ++index, newbie );
        }
        setModified( true );
        return allowed;
    }
    
    public PeerVizCard
    removePeer( PeerVizCard nuked ) {
        // The card is dropped from denieds first; the superclass then removes it from the allowed
        // list and supplies the return value.
        denieds . remove( nuked );
        return super . removePeer( nuked );
    }

    /**
     * Removes the peer with the given URL from either list.
     */
    public PeerVizCard
    removeURL( URL target ) {
        return removePeer( Vizodex . findPeer( target ) );
    }

    
    /**
     * Inappropriate for Accessodex.
     */
    public Vizodex
    findGroup( URL target ) {
        inappropriate();
        return null;
    }
    
    /**
     * Inappropriate for Accessodex.
     */
    public void
    addGroup( Vizodex target ) {
        inappropriate();
    }
    
    /**
     * Inappropriate for Accessodex.
     */
    public Vizodex
    removeGroup( Vizodex target ) {
        inappropriate();
        return null;
    }

    /**
     * Unused superclass methods; accessodexes don't groupodex.
     */
    private void
    inappropriate() {
        throw new RuntimeException( "Inappropriate method from superclass" );
    }

    /**
     * Sorts the denied list.
     */
    public void
    sortDenieds() {
        // This object supplies the ordering. The list is marked modified because write() saves
        // entries in list order.
        Sorting.sort( denieds, this );
        setModified( true );
        inform( SORT_DENIEDS );
    }

    // -------------------------------------------------------
    //  Static getter
    // -------------------------------------------------------

    public
    static
    Vizodex readFrom( URL where ) {
        Accessodex target = new Accessodex( where );
        target . read();
        return target;
    }

    // -------------------------------------------------------
    //  Config-related methods
    // -------------------------------------------------------

    /**
     * Superclass read() won't do, since lists are partitioned into
     * grants and denieds according to access instead of group membership.
     */
    public boolean
    read() {
        // Without a URL there is nothing to read, and the lists stay as they are.
        if ( super . url == null )
            return false;
        // A file with no "*" entry leaves the default at true.
        allowByDefault = true; // until the default entry is read
        try {
            Config source;
            if ( getPath() != null )
                source = new Config( getPath() );
            else
                source = new Config( url . toString() );
           
            Enumeration all = source.elements("");
            PeerVizCard previous = null;
            while ( all . hasMoreElements() ) {
                Phrame current = (Phrame)(all . nextElement());
                if ( DEFAULT_ENTRY . equals( current . get( "whodpUrl" ) ) ) {
                    allowByDefault = (Boolean)(current.get("access"));
                    // The file's default is pushed into DingPrefs so the preference matches what
                    // was read.
                    DingPrefs . setApproveByDefault( allowByDefault );
                    continue;
                }
                PeerVizCard currentCard =
                    PeerVizCard . cardFor( (String)(current . get("whodpUrl")) );
                HashMap prezInfo = (HashMap)( PhrameConverter.staticDephrame( current ) );
                PersonalPresence.applyAccessFields( prezInfo, currentCard );
                // Chaining each card after the previous one keeps the file's relative order within
                // each list.
                _addPeer( currentCard, previous );
                previous = currentCard;
            } // while more elements
        } catch (ConfigBadPathException ex) {
            return false;
        } catch (MalformedURLException ex) {
            return false;
        }
        // The _addPeer calls above set the modified flag, but the lists now match the file.
        setModified( false );
        return true;
    } // method read()

    /**
     * Writes the default entry and both allowed and denied lists.
     */
    public boolean
    write() {
        Config target = new Config();
        if ( getPath() != null )
            target . setConfigOutput( getPath() );
        else
            target . setConfigOutput( super . url . toString() );
        try {
            _putAll( target );
        } catch (welrovik.util.ConfigBadPathException cbpe) {
            return false;
        }
        // The modified flag is cleared only after a successful write.
        if ( target.writeData() ) {
            setModified( false );
            return true;
        } else
            return false;
    }

    private void
    _putAll( Config v3 )
	throws ConfigBadPathException {
        // The default entry goes first. read() picks it up wherever it appears, because every
        // stored peer carries its own access value.
        _putDefault( v3 );
	for ( Enumeration allPrs = getPeers().elements(); allPrs.hasMoreElements(); ) {
            Phrame throwItIn = PhrameConverter.enphrame(PersonalPresence.extractStoreDict( (PeerVizCard)(allPrs.nextElement()) ) );
            // An explicit access value makes read() route each entry back to the same list,
            // whatever the default is then.
            throwItIn.set( "access", new Boolean( true ) );
	    v3.add( "", throwItIn );
        }
        for ( Enumeration allPrs = denieds.elements(); allPrs.hasMoreElements(); ) {
            Phrame throwItIn = PhrameConverter.enphrame(PersonalPresence.extractStoreDict( (PeerVizCard)(allPrs.nextElement()) ) );
            throwItIn.set( "access", new Boolean( false ) );
	    v3.add( "", throwItIn );
        }
    }

    /**
     * Adds the default entry to the given config.
     */
    private void
    _putDefault( Config target )
	throws ConfigBadPathException {
	Phrame item = new Phrame();
        item . set( "whodpUrl", DEFAULT_ENTRY );
        item . set( "access", new Boolean( allowByDefault ) );
	target . add( "", item );
    }

    // -------------------------------------------------------
    //  _Considers
    // -------------------------------------------------------

    public void
    _considerRetryingSubscription( PeerVizCard newbie ) {
        owner . considerRetryingSubscription( newbie );
    }
    
    public void
    subscribeThrough( WhoDPService subscriptions ) { }

    public void
    unsubscribe() { }
    
    // -------------------------------------------------------
    //  WatcherI interface
    // -------------------------------------------------------

    /**
     * Implement WatcherI to pick up events from the owner, peers,
     * sublists and DingPrefs.
     */
    public
    void notice( WatchableI source, String event, Object payload ) {
        // Owner events are checked first, so they are never treated as generic events.
        if ( source == owner )
            noticeFromOwner( event, payload );
        else if ( source instanceof PeerVizCard ) {
            // Stored fields changed; needs writing again.
            if ( payload != null & event . equals( "prezInfoChange" ) ) {
                String specific = (String)payload;
                if ( specific . equals( "cn" ) || specific . equals( "mail" ) ||
                     specific . equals( "alias" ) || specific . equals( "http" ) )
                    setModified( true );
            }
            wiseInform( "peer", source );
        } else if ( source == getPeers() || source == denieds )
            noticeFromSublists( source, event, payload );
        else if ( source == DingPrefs . getDingPrefs() )
            noticeFromDingPrefs(  );
        else
            inform( event, payload );
    }

    // no 'wise'-event handling.
    public void wiseNotice( WatchableI source, String event, Object payload ) { }

    /**
     * Action on DingPrefs change; must attend to default approval setting.
     */
    public
    void noticeFromDingPrefs(  ) {
        allowByDefault = DingPrefs . approveByDefault();
    } // noticeFromDingPrefs()

    /**
     * Records the start or end of a peer's subscription to the owner.
     */
    public
    void noticeFromOwner( String event, Object payload ) {
        try {
            // Events are matched by identity, so senders must pass these same string constants.
            if ( event == "newSub" )
                PeerVizCard . cardFor( (String)payload ) . noteSubscribedTo( owner );
            else if ( event == "endSub" )
                PeerVizCard . cardFor( (String)payload ) . noteEndedSubscriptionTo( owner );
        } catch ( MalformedURLException ouch ) {
            // A bad URL is only logged. The subscription change is then not recorded.
            Debug . debugln( "### ACCESSODEX: noticeFromOwner() got bad URL" );
        }
    } // noticeFromOwner()

    /** Distribute subList events depending what component. */
    public
    void noticeFromSublists( WatchableI source, String event, Object payload ) {
        // Sublist events are matched by identity and renamed, so watchers can tell allowed-list
        // changes from denied-list ones.
        if ( source == getPeers() && event == "add" ) {
            if ( payload instanceof PeerVizCard )
                inform( "addPeer", payload );
        } else if ( source == getPeers() && event == "remove" ) {
            if ( payload instanceof PeerVizCard )
                inform( "removePeer", payload );
        } else if ( source == denieds && event == "add" ) {
            if ( payload instanceof PeerVizCard )
                inform( ADD_DENIED, payload );
        } else if ( source == denieds && event == "remove" ) {
            if ( payload instanceof PeerVizCard )
                inform( REMOVE_DENIED, payload );
        }
        // other events are ignored.
    } // noticeFromSublists()

    
    // -------------------------------------------------------
    //  Watcher registration
    // -------------------------------------------------------

    /**
     * Watches the sublists only while there are any WatcherI's.
     */
    public
    void addWatcher( WatcherI learner ) {
        // The sublists are watched only from the first watcher onward. Their events are forwarded
        // only while someone listens.
        if ( watchers . isEmpty() ) {
            watch( getPeers() );
            watch( denieds );
        }
        watchers . add( learner );
    }

    public
    void removeWatcher( WatcherI forgetter ) {
        watchers . remove( forgetter );
        // Removing the last watcher stops sublist watching, which the next addWatcher starts
        // again.
        if ( watchers . isEmpty() ) {
            ignore( getPeers() );
            ignore( denieds );
        }
    }
}
