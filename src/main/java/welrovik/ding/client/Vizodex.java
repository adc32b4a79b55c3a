package welrovik.ding.client;

import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.util.Watchable;
import welrovik.ding.util.WatchableArray;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.Watcher;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Config;
import welrovik.util.ConfigBadPathException;
import welrovik.util.ConfigDefaultsI;
import welrovik.util.Debug;
import welrovik.util.Phrame;
import welrovik.util.PlatformUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import jgl.Array;
import jgl.BinaryPredicate;
import jgl.HashSet;
import jgl.Pair;
import jgl.Sorting;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.Timer;
import netscape.util.Hashtable;
import netscape.util.Vector;

/**
 * Provide persistence for groups of peers.
 *
 * <P>Configuration file format:
 * <TT><pre>
 * !
 * name = &lt;groupname&gt;;
 * 
 * [
 * whodpUrl = &lt;url&gt;;
 * alias = &lt;nickname&gt;;
 * ]
 * 
 * 
 * [
 * name = &lt;subgroupname&gt;;
 * url = &lt;subgroupurl&gt;;
 * localalias = &lt;subgrouplocalname&gt;;
 * ]
 * 
 * 
 * !
 * </TT></pre>
 */
public class Vizodex extends Watcher implements ConfigDefaultsI, 
                                   WatchableI, Target,
							       BinaryPredicate {
    //
    // static data
    //
    public static final String DEFAULT_VIZODEX_NAME = "user.viz";
    public static final String DEFAULT_PEER_LIST_NAME = "Peer List";
    public static final String NAME_PATH = "name";
    public static final String PEER_PATH = "peers";
    public static final String GROUP_PATH = "groups";
    public static final String WHODP_PATH = "whodpUrl";
    public static final String NICKNAME_PATH = "alias";
    public static final String URL_PATH = "url";
    public static final String LOCAL_PATH = "localalias";
    public static final String PEER_CHANGE = "peer";
    public static final String ADD_PEER = "addPeer";
    public static final String REMOVE_PEER = "removePeer";
    public static final String ADD_GROUP = "addGroup";
    public static final String REMOVE_GROUP = "removeGroup";
    public static final String SORT_PEERS = "sortPeers";
    public static final String  SAVE_CMD  = "SAVE"; //save command
  
    //
    // dynamic data
    //
    protected String realName; 
    protected String localName; //the name of the group
                             //that the local user defines for this group
    protected URL url;

    private String path;

    private WatchableArray peers;
    protected WatchableArray groups;
	protected Vector hidden; // any vizcards ( peers or groups ) that are marked hidden                 

    HashSet watchers = Watchable.newWatcherSet();

    protected boolean modified = false; 

    
    /** Create an empty group of peers which does not point at any file. */
    public Vizodex() {
        this(null);
    }

    /** Create an empty group of peers which can be configured from a 
      * URL-encoded Warped file.
      */
    public Vizodex(URL url) {
        // clear() runs first because it sets url to null, which would otherwise wipe the url and
        // path assigned next.
        clear();
        this.url = url;
        setPath(url);
    }

    /** Create an empty group of peers that will be auto-saved. */
    public Vizodex(URL url, int delay /* milliseconds */) {
        this(url);
        // A delay of zero or less starts no timer, though setAutoSaveInterval can still start one
        // later.
        if (delay > 0) {
            _timer = new Timer(this, SAVE_CMD, delay);
            _timer.start();
        }
    }

    private boolean autoSaveEnabled = true; //get autosaving
    private Timer _timer; //provide autosaving in case crash

    /** Reassign the title, URL and other data for this Vizodex.
      * Also removes all peers and groups from the lists, ignoring
      * any pending Dinglets from their Subscription.
      */
    public void clear() {
		url = null;
		if (peers == null) {
			 peers = new WatchableArray();
		}
         // Removes from the end so no element shifts. Each removed card is always found here, so
         // it is non-null, and its queued Dinglets are dropped.
         while (peers.size() > 0) {
             removePeer((PeerVizCard)(peers.at(peers.size()-1))).clearPendingEvents();
         }
		if (groups == null) {
			groups = new WatchableArray();
		} 
        // Walks backwards because removeGroup shrinks the list as it goes.
        for (int i=groups.size()-1; i >=0; --i) {
            removeGroup((Vizodex)(groups.at(i)));
        }
		if (hidden == null) {
			hidden = new Vector();
		}
		// The vector may be shared with a parent or subgroups through setHidden, so this empties
		// it for all of them.
		hidden.removeAllElements(); 
    }

    /** Compatibility with other Dinged classes. */
    public String getName() { 
        // The local name, when set, takes precedence over the real name.
        if (localName == null) {
            return realName; 
        } else {
            return localName;
        }
    }

    /** Get the name of this group. */
    public String getRealName() { return realName; }

    /** Set the name of this group. */
    public void setRealName(String name) { 
        this.realName = name;
        inform(NAME_PATH, realName);
        setModified(true);
    }

    /** Get the local name of this group, 
      * that is, the name that the local user set for this group --- 
      * it may be <code>null</code>.
      */
    public String getLocalName() { 
	    return localName; 
	}

    /** Set the local name of this group. */

    public void setLocalName(String name) { 
        localName = name;
        inform(LOCAL_PATH, localName);
        setModified(true);
    }

    /** Get the URL of this group's Warped file. */
    public URL getURL() { 
        return url; 
    }

    /** Set the URL of this group to get a Warped file from. */
    public void setURL(URL url) { 
        this.url = url;
		setPath(url);
        inform(URL_PATH, this.url);
        setModified(true);
    }

    /** Get a location, possibly a local path name, for the vizodex. */
    public String getPath() {
        return path;
    }

    protected void setPath(URL url) {
        if (url != null) {
            // read() and write() use this file name instead of the URL string whenever it is
            // non-null.
            path = PlatformUtils.getURLAsFileName(url.toString());
        } else {
            path = null;
        }
    }

    /** Get all of the peers in this group. */
    public WatchableArray getPeers() { 
        return peers;
    }

    public WatchableArray getGroups() { 
        return groups;
    }

	//TO DO: this is getting nasty.  I hope that all hidden vectors are initialized
	//to point to the main VZDex hidden vector.  There should probably be a private
	//method to initialize this vector, as well as a public method to add and remove
	//stuff from it: hide(vizcard), unhide(vizcard), flush?
    /** hidden. */
    public Vector gethidden() { 
        return hidden;
    }

	//TO DO: shouldn't these methods be protected??
    /** Set the hidden table. */
    public void setHidden(Vector hidden) { 
        this.hidden = hidden;
    }

    /** Set the modified flag for this group of peers. */
    public void setModified(boolean modify) { 
        modified = modify;
    }

    /** Get the modified flag for this group of peers. */
    public boolean isModified() { 
        return modified; 
    }

    /** Set the auto-saving delay in milliseconds. */
    public void setAutoSaveInterval(int msecs) {
      // The first call creates and starts the timer. Later calls only change the delay and restart
      // the timer if it has stopped.
      if (_timer == null) {
        _timer = new Timer(this, SAVE_CMD, msecs);
        _timer.start();
      } else {
        _timer.setDelay(msecs);
        if (!_timer.isRunning()) _timer.start();
      }
    }

    /** Answer true iff this Vizodex points to the main Vizodex. */
    public boolean isMain() {
        boolean mainQ = false;
        try {
            // A malformed main-vizodex preference counts as not main.
            URL purl = new URL(DingPrefs.mainVizodex());
            mainQ = this.getURL().equals(purl);
        } catch (java.net.MalformedURLException e) {
            // not the main Vizodex
        }
        return mainQ;
    }


    public String toString() { 
        return "Vizodex [realName: " + realName 
                        + ", localName: " + localName
                        + ", URL: " + url + "]"; 
    }

	// Orders peers by local name, ignoring case, when sorting ( see jgl )
	public boolean execute( Object a, Object b ) {
		// Strict less-than on lowercased local names, so "bob" sorts before "Carl" and equal names
		// give false. Every peer must have a non-null local name.
		if ( ((PeerVizCard)a).getLocalName().toLowerCase().compareTo(
			  ((PeerVizCard)b).getLocalName().toLowerCase() ) < 0 ) {
			return true;
		}
		return false;
	}


        public synchronized void setAutoSaveEnabled(boolean autosave){
          autoSaveEnabled = autosave;
        }
        public synchronized boolean getAutoSaveEnabled(){return autoSaveEnabled;}
  
    //
    // additional interface methods
    //

    /** Promises if I answer <code>true</code> that the next Dinglet from
      * one of my peers can be retrieved.
      */
    public boolean hasPendingEvents() { 
        // Peers are checked first, then each subgroup recursively.
        Enumeration peerEnum = peers.begin();
        while (peerEnum.hasMoreElements()) {
            VizCard card = (VizCard)peerEnum.nextElement();
            if (card instanceof PeerVizCard 
                    && ((PeerVizCard)card).hasPendingEvents()) return true;
        }
        Enumeration groupEnum = groups.begin();
        while (groupEnum.hasMoreElements()) {
            if (((Vizodex)groupEnum.nextElement()).hasPendingEvents()) return true;
        }
        return false;
    }

    public Dinglet peekPendingEvent() {
        Dinglet dinglet = null;
        // Returns the first pending Dinglet in list order from the peers, then depth-first through
        // the subgroups. Returns null when there is none.
        Enumeration peerEnum = peers.begin();
        while (peerEnum.hasMoreElements()) {
            VizCard card = (VizCard)peerEnum.nextElement();
            if (card instanceof PeerVizCard) {
                dinglet = ((PeerVizCard)card).peekPendingEvent();
                if (dinglet != null) break;
            }
        }
        if (dinglet == null) {
            Enumeration groupEnum = groups.begin();
            while (groupEnum.hasMoreElements()) {
                dinglet = ((Vizodex)groupEnum.nextElement()).peekPendingEvent();
                if (dinglet != null) break;
            }
        }
        return dinglet;
    }

    //
    // peers
    //
    public boolean containsPeer(PeerVizCard peer) {
	return peers.contains(peer);
    }

    public static PeerVizCard findPeer(URL url) {
        return PeerVizCard.cardFor(url); 
    }

    public boolean sameWhoDPAsUser(VizCard card) {
            // Assumes the running application is Main. A null current WhoDP never matches.
            Application app = Application.application();
        Main main = (Main)app;
            String currURLstr = main.getCurrentWhoDP();
            // Compared as exact strings, so only an identical spelling of the URL counts as the
            // user's own WhoDP.
            String cardURLstr = card.whodpURL().toString();

            if ( currURLstr != null && currURLstr.equals( cardURLstr )) 
                 return true;
            else return false;
    }

    /** Add a peer to the group. For efficiency,
      * if the peer is already subscribed to, we do not
      * re-subscribe and hence do not miss any events.
      */
    public synchronized void addPeer(PeerVizCard peer) {
        //skip peers already in this group and the user's own WhoDP
        if (!containsPeer(peer) && !sameWhoDPAsUser(peer)) {
            peers.add(peer);
            watch(peer);
            // Subscribes only once subscribeThrough has supplied a service. A peer that is already
            // subscribed keeps its subscription, so no events are missed.
            if (!peer.isSubscribed() && serviceForSubscribing != null) {
                peer.beginSubscriptionThrough(serviceForSubscribing);
            }
            setModified(true);
        }
    }

    /** Adds the given peer to this VZDex as the first entry in the list. */
    public synchronized void addPeerTop( PeerVizCard peer ) {
        if (!containsPeer(peer) && !sameWhoDPAsUser(peer)) {
            peers.insert( 0, peer );
            watch(peer);
            if (!peer.isSubscribed() && serviceForSubscribing != null) {
                peer.beginSubscriptionThrough(serviceForSubscribing);
            }
            setModified(true);
        }
    }

    /** Inserts the given peer after afterPeer. */
    public synchronized void insertPeer( PeerVizCard peer, PeerVizCard afterPeer ) {
        if (!containsPeer(peer) && !sameWhoDPAsUser(peer)) {
            // A null afterPeer gives -1, so the peer goes first. With afterPeer at index 2, the
            // peer lands at index 3.
            int pos = afterPeer==null?-1:peers.indexOf( afterPeer );
            peers.insert( ++pos, peer );
            watch(peer);
            if (!peer.isSubscribed() && serviceForSubscribing != null) {
                peer.beginSubscriptionThrough(serviceForSubscribing);
            }
            setModified(true);
        }
    }

    /** Remove a peer from the group. For efficiency,
      * we unsubscribe only explicitly and hope that the peer
      * is collected if necessary.
      */
    public PeerVizCard removePeer(PeerVizCard peer) {
        // Returns null when the peer is absent. The card stays subscribed and only stops being
        // watched.
        if (containsPeer(peer)) {
            setModified(true);
            peers.remove(peer);
            ignore(peer);
            return peer;
        }
        else return null;
    }

    /**
     * a way to remove a peer given just his URL
     */

    public PeerVizCard removeURL(URL url) {
        PeerVizCard peer  = findPeer(url);
        // Marks modified even when no peer matched the URL.
        setModified(true);
        return removePeer(peer);
    }

    //the one global hashtable of VZDexes
    static protected Hashtable GroupIndex = new Hashtable();

    //for the given URL, found the corresponding Vizodex if it exists
    public Vizodex findGroup( URL url ) {
        if ( url == null ) return null;
        String urlKey = url.toString();
        // Lookups use the URL's string form in the static index shared by every Vizodex. An empty
        // string finds nothing.
        if ( urlKey.length()==0) return null;
        Vizodex vz;
        vz = (Vizodex)GroupIndex.get( urlKey ); 
        return vz;
    } 
   
    //add the given vizdx to the list
    public void addGroup(Vizodex g) {
        // An existing instance for the same URL is listed instead of g, so one group object is
        // shared. That reused instance is neither watched again nor re-indexed.
        Vizodex urloGroup = findGroup( g.getURL() );
        if ( urloGroup == null ) {
            groups.add(g);
            watch(g);
            // Registers g in the static index shared by all instances.
            if ( g.getURL() != null ) GroupIndex.put( g.getURL().toString(), g );
        } else {
            //if an instance of this group already exists,
            // we refer to it
            groups.add( urloGroup );
        }
        setModified(true);
    }

    //remove the given group from the vizdx
    public Vizodex removeGroup(Vizodex g) {
        // Marks modified even when g was not in the list.
        groups.remove(g);
        ignore(g);
        setModified(true);
        return g;
    }

    /**
     * turn on the hidden flag for this peercard in this vizdx and all
     * of its subgroups.
     */
    public void hide( VizCard vc ) {
		if ( vc == null ) return;
	 
		// Also recurses into every subgroup, so a card hidden here is hidden throughout the tree.
		hidden.addElement( vc );
	
		Enumeration grpEnum = groups.elements();
        while (grpEnum.hasMoreElements()) {
            Vizodex vz = (Vizodex)grpEnum.nextElement();
			vz.hide(vc);
		}
    }

    /* hide the peer card associated with the given URL  */
    public void hide( URL urlObj ) {
        PeerVizCard vc  = findPeer(urlObj);
		if ( vc != null ) hide( vc );
    }
    
    /* remove hidden flag */
    public void unhide( VizCard vc ) {
		if ( vc==null ) return;
		hidden.removeElement( vc );
	
		Enumeration grpEnum = groups.elements();
        while (grpEnum.hasMoreElements()) {
            Vizodex vz = (Vizodex)grpEnum.nextElement();
			vz.unhide(vc);
		}
    }

    /* check a vizcard's "hidden" status */
    public boolean isHidden( VizCard vc ) {
		if ( vc==null ) return false;
	    // Checks only this instance's vector. Null is never hidden.
	    return hidden.contains( vc );
    }


    /** Sort the peers according to their names. */
    public void sortPeers() {
        // Uses this object's execute() as the ordering. Watchers then get SORT_PEERS so they can
        // redisplay.
        Sorting.sort(peers, this);
        setModified(true);
        inform(SORT_PEERS);
    }

    /** Create this Group from the given URL.
      * (Configureable.readFrom(URL)).
      *
      * @param url the URL to read this group from
      * @return the new Vizodex
      */
    public static Vizodex readFrom(URL url)
    {
        Vizodex vz = new Vizodex(url);
        // The result of read() is dropped, so a Vizodex is returned even when its file failed to
        // load.
        vz.read();
        return vz;
    }

    //
    // Configureable
    //

    public void setDefaults(Config config) {
        // A null or empty real name falls back to DEFAULT_PEER_LIST_NAME.
        if (getRealName() == null || getRealName().equals("")) {
            setRealName(DEFAULT_PEER_LIST_NAME);
        }
    }

    public boolean isReadable() { 
        // Unlike read(), this always uses the URL string and needs url to be non-null.
        Config config = new Config(this, null, url.toString());
        return config.isReadable();
    }

    public boolean read() { 
        if (url == null) { 
            return false;
        }
        try {
            Config config;
            if (getPath() != null) {
                config = new Config(this, null, getPath());
            } else {
                config = new Config(this, null, url.toString());
            }
            // A missing name path yields an empty string, which makes read() return false below.
            realName = _getViz(config, NAME_PATH);
            //And now for the peerlist:
            try {
                // Both lists share one try, so a bad peers path also skips the groups.
                _getPeers(config.elements( PEER_PATH ));
                _getGroups(config.elements( GROUP_PATH ));
            } catch (ConfigBadPathException pe) {
                // This exception already reported.  Just ignore.
            }
        } catch (VizodexFormatException ve) {
            Debug.printException(ve);
            return false;
        } 
        // Loading called setRealName, addPeer and addGroup, which all set the flag. Clearing it
        // keeps the autosave from rewriting an unchanged file.
        setModified(false);
        if (realName.length() <= 0) return false;
        else return true;
    }

    public boolean write() { 
        Config config;
        if (getPath() != null) {
            config = new Config(this, null, getPath());
            config.setConfigOutput(getPath());
        } else {
            config = new Config(this, null, url.toString());
            config.setConfigOutput(url.toString());
        }
        
        try {
            // Stores the real name, so a local name, when set, is not written as this file's name.
            _putViz(config, NAME_PATH, getRealName());
            _putPeers(config);
            _putGroups(config);
        } catch (VizodexFormatException ve) {
            Debug.printException(ve);
            return false;
        } 
        
        // The flag is cleared only once the data is actually written, so a failed write is tried
        // again at the next autosave.
        if (config.writeData()) {
            setModified(false);
            return true;
        }
        else return false;
    }

    private void _getPeers( Enumeration entries ) throws VizodexFormatException
    {
		//get all entries from the peers list
        while ( entries.hasMoreElements() ) {
			Phrame e = (Phrame)entries.nextElement(); 
			Enumeration pairs = e.pairs();
			ReplicatedDict pPeerInfo = new ReplicatedDict();
			while ( pairs.hasMoreElements() ) {
				Pair p = (Pair)pairs.nextElement();
				// Any null key or value aborts the whole read, and peers added before it stay in
				// the list.
				if ( p==null || p.first==null || p.second==null ) {
					throw new VizodexFormatException("Bad attribute/value pair: " + p);
				}
				pPeerInfo.add( p );
			}
			       Object j = null;
				String whodpURL = (String)pPeerInfo.get( WHODP_PATH );
                   PeerVizCard card = null;
                   try
                   { 
                       // A card that comes back null is skipped without error.
                       card = PeerVizCard.cardFor( whodpURL );
                   } catch (MalformedURLException badURL) {
                       throw new 
                          VizodexFormatException("Bad URL: " + whodpURL );
                   }
                   if (card != null)
                   {
                       PersonalPresence.applyVizodexFields(pPeerInfo, card);
                       // don't subscribe until PersonalPresence complete
                       addPeer(card);
				   }

		}   
    }

    private void _getGroups( Enumeration entries ) throws VizodexFormatException
    {
		//get all entries from the groups list
        while ( entries.hasMoreElements() ) {
			Phrame e = (Phrame)entries.nextElement(); 
			Vizodex subgroup = new Vizodex();
			// Subgroups share this vector so that hide() and unhide() work on one list.
			subgroup.setHidden( hidden );
			String urlString = (String)e.get( URL_PATH );
			try    { subgroup.setURL( new URL( urlString ) ); }
			catch (MalformedURLException badURL) {
				throw new VizodexFormatException( "Bad URL: " + urlString );
			}
			// read() below replaces this real name with the one in the subgroup's own file. The
			// local name is kept.
			subgroup.setRealName( (String)e.get( NAME_PATH ));
			subgroup.setLocalName( (String)e.get( LOCAL_PATH ));
			//a vz can't be read from a non-existent url, so it is ignored
			boolean readOk = subgroup.read();
            if (readOk) {
                addGroup(subgroup);
            } else {
                // A subgroup that fails to read is dropped and is therefore absent from the next
                // write().
                Debug.debugln("Warning: error reading subgroup " + subgroup);
            }
		}
    }

    private void _putPeers(Config config) throws VizodexFormatException {
        /*
         * first make sure that conf file has a peers entry, 
         * since it is the repository for all of the peers 
         * added.  When a VZ file starts with nothing in it,
         * i.e. has no peers, there is no "peers" entry in it,
         * and adding peers to it would fail.
         */
        try {
            config.put( PEER_PATH, new Phrame() );
        } catch (ConfigBadPathException b) {
            Debug.printException(b);
            Debug.debugln("IGNORED");
        }
        Enumeration p_enum = peers.elements();
        while (p_enum.hasMoreElements()) {
            PeerVizCard card = (PeerVizCard)p_enum.nextElement();
            Phrame pPeerInfo = new Phrame();

			//could be either a bare host name or a full URL
			try {
                    // watch out for bad urls !@
				URL newUrl = new URL(card.getWhodpURL().toString()); 
				// Round-trips through URL. A malformed one throws and aborts write() before
				// writeData(), so nothing is saved.
				pPeerInfo.set(WHODP_PATH, newUrl.toString() );
				// The nickname is always written, as an empty string when absent. The local alias
				// is written only when present.
				if (card.stringFor(NICKNAME_PATH) != null) {
					pPeerInfo.set(NICKNAME_PATH, card.stringFor(NICKNAME_PATH));
				} else pPeerInfo.set(NICKNAME_PATH, "");

				
				String localAlias = card.stringFor(LOCAL_PATH);
				if ( localAlias != null ) {
					pPeerInfo.set( LOCAL_PATH, localAlias );
				}

				_addViz(config, PEER_PATH, pPeerInfo);
			} catch (MalformedURLException murl) {
                throw new 
                  VizodexFormatException("Warning: bad WhoDP URL -- " 
                                            + card.getWhodpURL());
			}

        }
    }

    private void _putGroups(Config config) throws VizodexFormatException {
        try {
            config.put( GROUP_PATH, new Phrame() );
        } catch (ConfigBadPathException b) {
            Debug.printException(b);
            Debug.debugln("IGNORED");
        }
        Enumeration g_enum = groups.elements();
        while (g_enum.hasMoreElements()) {
            Vizodex group = (Vizodex)g_enum.nextElement();
            Phrame pGroupInfo = new Phrame();

			//could be either a bare host name or a full URL
			try {
				new URL(group.getURL().toString()); // validates the URL
				pGroupInfo.set(URL_PATH, group.getURL().toString() );
				if ( group.getRealName() != null ) {
					//else getName() will return the local name as the real name !
					pGroupInfo.set(NAME_PATH, group.getRealName());
				} else pGroupInfo.set(NAME_PATH, "");
				
				String localAlias = group.getLocalName();
				if ( localAlias != null ) {
					pGroupInfo.set( LOCAL_PATH, localAlias );
				}
				_addViz(config, GROUP_PATH, pGroupInfo);
			} catch (MalformedURLException murl) {
                throw new 
                    VizodexFormatException("Bad group URL: " 
                                                   + group.getURL() );

			}
        }
    }
    
    //
    // private implementation
    //
    //TO DO: should I take these out?
    private String _getViz(Config config, String path) {
        try { 
            return config.get(path); 
        } catch (ConfigBadPathException bpe) {
            Debug.printException(bpe, true);
            return new String(); 
        }
    }

    private void _putViz(Config config, String path, Object value) {

        try  { 
            config.put(path, value); 
        } catch (ConfigBadPathException bpe) {
            Debug.printException(bpe, true);
        }
    }

    private void _addViz(Config config, String path, Object value) {

        try  { 
            config.add(path, value); 
        } catch (ConfigBadPathException bpe) {
            Debug.printException(bpe, true);
        }
    }

    //
    // Subscribable
    //

    protected WhoDPService serviceForSubscribing;

    public synchronized void subscribeThrough(WhoDPService service) {
        // Kept so that peers added later by addPeer subscribe through the same service.
        serviceForSubscribing = service;
        Enumeration cardEnum = peers.begin();
        while (cardEnum.hasMoreElements()) {
            VizCard card = (VizCard)cardEnum.nextElement();
            if (card instanceof PeerVizCard) {
                ((PeerVizCard)card).beginSubscriptionThrough(service);
            }
        }
        cardEnum = groups.begin();
        while (cardEnum.hasMoreElements()) {
            ((Vizodex)cardEnum.nextElement()).subscribeThrough(service);
        }
    }

    public synchronized void unsubscribe() {
        // Cleared first so that no peer added meanwhile gets subscribed.
        serviceForSubscribing = null;
        // Iterates over a clone because removePeer changes peers during the loop.
        Enumeration cardEnum = ((Array)peers.clone()).begin();
        while (cardEnum.hasMoreElements()) {
            VizCard card = (VizCard)cardEnum.nextElement();
            if (card instanceof PeerVizCard) {
                PeerVizCard peer = (PeerVizCard)card;
                // If denied, remove from list and let the card
                // be garbage-collected.
                if (peer.isDenied()) removePeer(peer);
                else peer.unsubscribe();
            }
        }
        cardEnum = groups.begin();
        while (cardEnum.hasMoreElements()) {
            ((Vizodex)cardEnum.nextElement()).unsubscribe();
        }
    }

    // 
    // Target
    // 

    /** Do a save for AutoSaves. */
    public void performCommand(String command, Object ignore) {
      // Timer callback. Writes only when autosave is enabled and something has changed.
      if (getAutoSaveEnabled() && SAVE_CMD.equals(command)) {
        if (isModified()) {
          write();
        }
      }
    }


    //
    // Watcher and Watchable methods
    //

    public void notice(WatchableI noticer, String message, Object arg) {
        if (noticer instanceof PeerVizCard) {
            if (arg != null && message.equals("prezInfoChange") &&
                (arg == LOCAL_PATH || arg == NICKNAME_PATH || arg == "whodpURL")) {
                setModified(true);
            }
            // Every peer change is passed upward with the card itself as the argument.
            wiseInform(PEER_CHANGE, noticer);
        } else if (noticer instanceof Vizodex && (Vizodex)noticer != this) {
         
            // Changes to a subgroup's URL or names alter what this file writes, so they mark it
            // modified.
            if (message.equals(URL_PATH)
                     || message.equals(NAME_PATH)
                     || message.equals(LOCAL_PATH)) {
                setModified(true);
            }
            // Forwarded with the subgroup as noticer, so watchers can tell which group changed.
            Enumeration w_enum = watchers.elements();
            while (w_enum.hasMoreElements()) {
                ((WatcherI)w_enum.nextElement()).notice(noticer, message, arg);
            }
        } else {
            // Convert the array's add/remove messages to more specific
            // Vizodex messages.
            if (message.equals("add")) { // Adding peer or group
            
                // Only peer cards become peer messages. Any other added object is treated as a
                // group.
                if (arg instanceof PeerVizCard) {

                    inform(ADD_PEER, arg);
                } else {
                   
					inform(ADD_GROUP, arg);
                 
				}
            } else if (message.equals("remove")) { // Removing peer or group
                
                // The same split applies on removal: anything that is not a peer card is reported
                // as a group.
                if (arg instanceof PeerVizCard) {
                    
                    inform(REMOVE_PEER, arg);
                } else {
                 
					inform(REMOVE_GROUP, arg);
               
				}
            } else inform(message, arg);
        }
    }

    public void wiseNotice(WatchableI noticer, String message,Object arg) {
        // PEER_CHANGE keeps travelling upward with the original card rather than this group.
        if (message.equals(PEER_CHANGE)) wiseInform(PEER_CHANGE, arg);
        else   notice(noticer, message);
    }

    public void inform() {
        inform(null);
    }

    public void inform(String message) {
        inform(message, null);
    }

    public void inform(String message, Object arg) {
        Enumeration w_enum = watchers.elements();
        while (w_enum.hasMoreElements()) {
            ((WatcherI)w_enum.nextElement()).notice(this, message, arg);
        }
    }

    public void wiseInform(String message, Object arg) {
        Enumeration w_enum = watchers.elements();
        while (w_enum.hasMoreElements()) {
            ((WatcherI)w_enum.nextElement()).wiseNotice(this, message, arg);
        }
    }

    public void addWatcher(WatcherI watcher) {
        // The arrays are watched only while at least one watcher exists, so their add and remove
        // events are translated only then.
        if (watchers.isEmpty()) {
            watch(peers);
            watch(groups);
        }
        watchers.add(watcher);
    }

    public void removeWatcher(WatcherI watcher) {
        watchers.remove(watcher);
        // Once the last watcher is gone, array events are no longer translated.
        if (watchers.isEmpty()) {
            ignore(peers);
            ignore(groups);
        }
    }
}
