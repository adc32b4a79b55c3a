/*
 * Defines the key strings of a person's presence dictionary and groups them into jgl Arrays that
 * list which keys a switchboard or user agent requires, allows, persists or uploads. Static
 * helpers read and write typed values in a card's presence dictionary, returning false or null
 * instead of throwing when a value has the wrong type. The merge helpers combine a stored or
 * suggested state dictionary into a PeerVizCard's presence dictionary. They do this either
 * dominantly, where incoming values overwrite, or submissively, where only absent keys are filled,
 * after first removing keys such as ACCESS, LOCAL_ALIAS, WHODP_URL or the NONPERSISTENT set from
 * the incoming state. The only shared state is the static key arrays, which are filled once in
 * static initializers.
 */
package welrovik.ding.whodp.datamodel;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.util.RepliDelta;
import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.VizCard;

import java.util.Enumeration;

import jgl.Array;
import jgl.HashMap;
import jgl.Pair;

/**
 * common which-keys and operations for WhoDP entities that represent the presence of people.
 */

public class PersonalPresence
{
    
    public final static String NAME = "cn";
    public final static String EMAIL = "mail";
    public final static String ALIAS = "alias";
    public final static String DOING = "doing";
    public final static String NOTE = "note";
    public final static String PEERCP = "pcp";
    public final static String AWAY_SINCE = "asince";
    public final static String OFFLINE_SINCE = "osince";
    public final static String IS_AUTHORITATIVE = "auth";
    public final static String IS_ONLINE = "on";
    public final static String WEB_PAGE = "http";
    public final static String ICON = "icon";
    public final static String UNCONNECTED_ICON = "uicon";
    public final static String SWITCH_LIST = "switchlist";
    public final static String LOCAL_ALIAS = "localalias";
    public final static String ACCESS = "access";
    public final static String WHODP_URL = "whodpUrl";
    
    /**
     * Keys a switchboard entry must carry; SWITCHBOARD_ALLOWED below lists the optional ones.
     */
    public static final Array SWITCHBOARD_REQUIRED = new Array();
    static {
	SWITCHBOARD_REQUIRED.add(ALIAS);
	SWITCHBOARD_REQUIRED.add(IS_ONLINE);
	SWITCHBOARD_REQUIRED.add(IS_AUTHORITATIVE);
	SWITCHBOARD_REQUIRED.add(OFFLINE_SINCE);
    }
    
    public static final Array SWITCHBOARD_ALLOWED = new Array();
    static {
	SWITCHBOARD_ALLOWED.add(NAME);
	SWITCHBOARD_ALLOWED.add(EMAIL);
	SWITCHBOARD_ALLOWED.add(DOING);
	SWITCHBOARD_ALLOWED.add(PEERCP);
	SWITCHBOARD_ALLOWED.add(WEB_PAGE);
	SWITCHBOARD_ALLOWED.add(ICON);
    }
    
    public static final Array SWITCHBOARD_UPLOADABLE = new Array();
    static {
	SWITCHBOARD_UPLOADABLE.add(SWITCH_LIST);
	SWITCHBOARD_UPLOADABLE.add(NAME);
	SWITCHBOARD_UPLOADABLE.add(ALIAS);
	SWITCHBOARD_UPLOADABLE.add(EMAIL);
	SWITCHBOARD_UPLOADABLE.add(WEB_PAGE);
	SWITCHBOARD_UPLOADABLE.add(SWITCH_LIST);
    }
    
    public static final Array USERAGENT_REQUIRED = new Array();
    
    static {
	USERAGENT_REQUIRED.add(ALIAS);
	USERAGENT_REQUIRED.add(IS_ONLINE);
	USERAGENT_REQUIRED.add(IS_AUTHORITATIVE);
    }
    
    public static final Array USERAGENT_ALLOWED = new Array();
    static {
	USERAGENT_ALLOWED.add(NAME);
	USERAGENT_ALLOWED.add(EMAIL);
	USERAGENT_ALLOWED.add(DOING);
	USERAGENT_ALLOWED.add(PEERCP);
	USERAGENT_ALLOWED.add(AWAY_SINCE);
	USERAGENT_ALLOWED.add(WEB_PAGE);
	USERAGENT_ALLOWED.add(ICON);
	USERAGENT_ALLOWED.add(NOTE);
	USERAGENT_ALLOWED.add(SWITCH_LIST);
    }
    
    /**
     * Keys that extractStoreDict copies out of a card when saving it.
     */
    public static final Array USERAGENT_PERSISTENT = new Array();
    static {
	USERAGENT_PERSISTENT.add(NAME);
	USERAGENT_PERSISTENT.add(EMAIL);
	USERAGENT_PERSISTENT.add(WEB_PAGE);
	USERAGENT_PERSISTENT.add(NOTE);
	USERAGENT_PERSISTENT.add(LOCAL_ALIAS);
	USERAGENT_PERSISTENT.add(ALIAS);
	USERAGENT_PERSISTENT.add(ACCESS);
	USERAGENT_PERSISTENT.add(WHODP_URL);
    }
    
    // exclude from persistence
    public static final Array NONPERSISTENT = new Array();
    static {
	NONPERSISTENT.add(DOING);
	NONPERSISTENT.add(PEERCP);
	NONPERSISTENT.add(AWAY_SINCE);
	NONPERSISTENT.add(ICON);
	NONPERSISTENT.add(OFFLINE_SINCE);
	NONPERSISTENT.add(IS_ONLINE);
	NONPERSISTENT.add(IS_AUTHORITATIVE);
	// Besides the constants, literal keys are listed here, including "available", which
	// becomeUnavailable and becomeAvailable write, so stripFields removes them before a card is
	// persisted.
	NONPERSISTENT.add("online");
	NONPERSISTENT.add("host");
	NONPERSISTENT.add("port");
	NONPERSISTENT.add("available");
    }
    
    public static final Array UPLOAD_IMMEDIATELY = new Array();
    static {
	UPLOAD_IMMEDIATELY.add(NAME);
	UPLOAD_IMMEDIATELY.add(EMAIL);
	UPLOAD_IMMEDIATELY.add(WEB_PAGE);
	UPLOAD_IMMEDIATELY.add(PEERCP);
	UPLOAD_IMMEDIATELY.add(ICON);
	UPLOAD_IMMEDIATELY.add(SWITCH_LIST);
    }
    
    /**
     * Keys such as DOING and NOTE are kept apart from UPLOAD_IMMEDIATELY; nothing in this class
     * reads either list.
     */
    public static final Array UPLOAD_ON_CONFIRM = new Array();
    static {
	UPLOAD_ON_CONFIRM.add(DOING);
	UPLOAD_ON_CONFIRM.add(NOTE);
    }
    
    public static boolean isOnline(VizCard card) {
	// False when the key is missing or holds anything other than a Boolean, as boolFor decides.
	return boolFor(IS_ONLINE, card.prezInfo());
    }
    
    public static boolean isAvailable(VizCard card) {
	// Availability depends only on whether AWAY_SINCE is set; the "available" string flag is not
	// consulted.
	if (((HashMap)(card.prezInfo())).get(AWAY_SINCE) == null)
	    return true;
	else
	    return false;
    }
    
    public static boolean isAuthoritative(VizCard card)
    {
	return boolFor(IS_AUTHORITATIVE, card.prezInfo());
    }
    
    public static void becomeNonAuthoritative(HostedVizCard hCard)
    {
	hCard.setBoolFor(IS_AUTHORITATIVE, false);
    }
    
    public static void becomeUnavailable(HostedVizCard hCard)
    {
	// Seconds since the epoch, cut down to int; for example 5,999 ms becomes 5.
	int t = (int)(System.currentTimeMillis() / 1000L);
	hCard.setIntFor(AWAY_SINCE, t);
	// Keeps the string flag in step with AWAY_SINCE; becomeAvailable sets it back to "Y" when it
	// removes the timestamp.
	hCard.prezInfo().put("available", "N");
    }
    
    public static void becomeAvailable(HostedVizCard hCard)
    {
	hCard.removePrezKey(AWAY_SINCE);
	hCard.prezInfo().put("available", "Y");
    }
    
    public static boolean appropriateForUpload(RepliDelta delta)
    {
	// Filters replicated changes by their key alone, so a delta whose key is outside
	// SWITCHBOARD_UPLOADABLE is never sent upward.
	return SWITCHBOARD_UPLOADABLE.contains(delta.key);
    }
    
    public static void applyNewStateInto(HashMap oldState, PeerVizCard cardIn)
    {
	// Local-only settings are removed from the caller's map first, so they cannot overwrite the
	// card; oldState is changed in place.
	oldState.remove(ACCESS);
	oldState.remove(LOCAL_ALIAS);
	mergeDictsDominant(cardIn.prezInfo(), oldState);
    }
    
    public static void stripDynamicFields(VizCard card)
    {
	stripFields(card.prezInfo(), NONPERSISTENT);
    }
    
    public static void applySeedFields(HashMap state, PeerVizCard card)
    {
	// Seed state is applied only to cards that are not connected, so live values from a connected
	// peer stay untouched.
	if (!card.isConnected()) {
	    state.remove(WHODP_URL);
	    applyNewStateInto(state, card);
	}
    }
    
    public static void applyVizodexFields(HashMap state, PeerVizCard cardIn)
    {
	ReplicatedDict intoWhich = cardIn.prezInfo();
	// The card keeps its own WhoDP URL; the submissive merge then fills only keys the card lacks.
	state.remove(WHODP_URL);
	mergeDictsSubmissive(intoWhich, state);
    }
    
    public static void applyAccessFields(HashMap state, PeerVizCard cardIn)
    {
	HashMap intoWhich = cardIn.prezInfo();
	// ACCESS is copied over with put, so a stored access setting replaces the card's value even
	// though the rest of the merge only fills gaps.
	Object access = state.get(ACCESS);
	if (access != null)
	    intoWhich.put(ACCESS, access);
	state.remove(WHODP_URL);
	mergeDictsSubmissive(intoWhich, state);
    }
    
    public static HashMap extractStoreDict(PeerVizCard hCard)
    {
	HashMap store = new HashMap();
	HashMap presInfo = hCard.prezInfo();
	// Missing keys are skipped, so the store holds no null values.
	for (Enumeration e = USERAGENT_PERSISTENT.begin(); e.hasMoreElements();) {
	    String key = (String)e.nextElement();
	    Object value = presInfo.get(key);
	    if (value != null)
		store.put(key, value);
	}
	// getWhodpURL must not return null here, or toString throws.
	store.add(WHODP_URL, hCard.getWhodpURL().toString());
	return store;
    }
    
    public static void applySuggestedFields(HashMap state,
					    PeerVizCard cardIn)
    {
	// Suggestions from elsewhere may not set access, the local alias or any dynamic field.
	state.remove(ACCESS);
	state.remove(LOCAL_ALIAS);
	stripFields(state, NONPERSISTENT);
	mergeDictsSubmissive(cardIn.prezInfo(), state);
    }
    
    public static HashMap extractSuggestedFields(VizCard card)
    {
	HashMap other = new HashMap();
	// Only the four identity fields are taken, and only when stringFor yields a non-null String.
	String nameTemp = card.stringFor(NAME);
	if (nameTemp != null)
	    other.add(NAME, nameTemp);
	nameTemp = card.stringFor(ALIAS);
	if (nameTemp != null)
	    other.add(ALIAS, nameTemp);
	nameTemp = card.stringFor(EMAIL);
	if (nameTemp != null)
	    other.add(EMAIL, nameTemp);
	nameTemp = card.stringFor(PEERCP);
	if (nameTemp != null)
	    other.add(PEERCP, nameTemp);
	return other;
    }
    
    public static void mergeDictsSubmissive(HashMap dict1, HashMap dict2)
    {
	// dict1 is changed in place; a key counts as absent when get returns null, and then the whole
	// Pair is added.
	for (Enumeration e = dict2.begin(); e.hasMoreElements();) {
	    Pair p = (Pair)e.nextElement();
	    if (dict1.get(p.first) == null) {
		dict1.add(p);
	    }
	}
    }
    
    public static void mergeDictsDominant(HashMap dict1, HashMap dict2)
    {
	// Every pair of dict2 overwrites dict1 through put.
	for (Enumeration e = dict2.begin(); e.hasMoreElements();) {
	    Pair p = (Pair)e.nextElement();
	    dict1.put(p.first, p.second);
	}
    }
    
    public static void stripFields(HashMap state, Array keys)
    {
	for (Enumeration e = keys.begin(); e.hasMoreElements();)
	    state.remove(e.nextElement());
    }

    public static boolean boolFor(String key, HashMap map) {
	Object value = map.get(key);
	// A missing value or a non-Boolean, such as the string "Y", yields false.
	if (value == null)
	    return false;
	try {
	    Boolean B = (Boolean)value;
	    return B.booleanValue();
	}
	catch (ClassCastException e) {
	    return false;
	}
    }
    
    public static String stringFor(String stringKey, HashMap map) {
	Object value = map.get(stringKey);
	String S;
	try {
	    // A value that is not a String yields null rather than an exception.
	    S = (String)value;
	}
	catch (ClassCastException e) {
	    return null;
	}
	return S;
    }

/* Provide static methods for accessing old alternate fields.
*/
   
    private static String compatibilityStringFor(String oldKey, String stringKey, HashMap map) {
	// The newer key wins; the old key is read only when the newer one is absent. A non-String at
	// either key ends in null through the caught exception, without falling back.
	try {
	    Object value = map.get(stringKey);
	    if (value != null) {
		String S = (String)value;
		return S;
	    }
	    value = map.get(oldKey);
	    if (value != null) {
		String S = (String)value;
		return S;
	    }
	}
	catch (ClassCastException e) {
	}
	return null;
    }
    
    private static boolean compatibilityBoolFor(String oldKey, String stringKey, HashMap map) {
	try {
	    Object value = map.get(stringKey);
	    // The newer key must hold a Boolean; the older key holds a string that is true only when
	    // it equals "Y", so "N" gives false.
	    if (value != null) {
		Boolean B = (Boolean)value;
		return B.booleanValue();
	    }
	    value = map.get(oldKey);
	    if (value != null) {
		String s = (String)value;
		return "Y".equals(s);
	    }
	}
	catch (ClassCastException e) {
  	}
	return false;
    }

    public static void setBoolFor(String stringKey, boolean B, HashMap map) {
	// Stored as a Boolean object so that boolFor reads it back.
	map.put(stringKey, new Boolean(B));
    }
    
    public static void setStringFor(String stringKey, String S, HashMap map) {
	map.put(stringKey, S);
    }
    
    private static void compatibilitySetStringFor(String oldKey, 
						  String stringKey, String S, HashMap map) {
	// Both keys are written so that readers of either the old or the new name see the same value.
	map.put(oldKey, S);
	map.put(stringKey, S);
    }
}
