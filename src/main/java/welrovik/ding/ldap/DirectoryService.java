package welrovik.ding.ldap;

import welrovik.util.Debug;

import java.util.Dictionary;

import netscape.application.Bitmap;
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;

/**
 * The <code>DirectoryService</code> class represents an LDAP directory
 * server that can be searched and updated.
 */
public class DirectoryService implements Runnable
{

	/**
	 * The default LDAP port.
	 */
	public static final int LDAP_PORT = 389;

	/**
	 * The default number of responses to return for a search.
	 */
	public static final int MAX_RESPONSES = 100;

	/**
	 * The default length of time to wait for a search to complete.
	 */
	public static final int MAX_SEARCH_MILLIS = 30000;

	/**
	 * Search flag signaling that a directory search should return only
	 * the attributes and not their values.
	 */
	private static final boolean ATTRS_ONLY = true;

	/**
	 * Search flag signaling that a directory search should return both
	 * the attributes and their values.
	 */
	private static final boolean ATTRS_AND_VALUES = false;

    /**
     * DN to use to add a user to the directory.
     */
    public static final String NEW_USER_DN = "o=Ding Users, c=US";

	/*
	 * object vars
	 */
	String _host = null;
	int _port = LDAP_PORT;
	String _searchBase = null;
	Bitmap _logoImage = null;
	String _url = null;
    /**
     * Empty rather than null, so add() and modify() authenticate with an empty DN and password
     * unless the five-argument constructor supplied credentials.
     */
    private String _privDN = "";
    private String _privPW = "";

	/**
	 * Holds the connection of the lookup in progress so that cancel() can disconnect it from
	 * another thread. add(), modify() and _searchByWhoDP() use local connections instead.
	 */
	private LDAPConnection ld;
    private boolean _cancelled = false;
	private DirectorySearchParams _doCrit;
	private DirectorySearchHandler _doHandler;

	public DirectoryService(String host, String searchBase) 
	{
		this(host, LDAP_PORT, searchBase);
	}

	public DirectoryService(String host, int port, String searchBase) 
	{
		_host = host;
		_port = port;
		_searchBase = searchBase;
	}

	public DirectoryService(String host,
							int port,
							String searchBase,
							String privDN,
							String privPW) 
	{
		_host = host;
		_port = port;
		_searchBase = searchBase;
        _privDN = privDN;
        _privPW = privPW;
	}

	public void setLogo(Bitmap logo) {
		_logoImage = logo;
	}

	public Bitmap getLogo() {
		return _logoImage;
	}

	public void setURL(String url) {
		_url = url;
	}

	public String getURL() {
		return _url;
	}

    /**
     * Begin a directory lookup of the given parameters. This is a
     * thin wrapper/thread splitter around the <code>lookup()</code>
	 * method.
     *
     * <p> The <code>handler</code> object should be expecting to
     * respond to a call to <code>searchComplete()</code> or <code>
     * searchFailed()</code>, the first of which supplies an LDAP
     * SearchResult, the second a String description of the error that
     * occurred.
     *
     * @param criteria The search criteria. 
	 * @param handler The handler to notify when the lookup completes.
	 * @param async Whether this operation should be executed in another
	 * thread.
	 *
     * @see DirectorySearchHandler#searchComplete
     * @see DirectorySearchHandler#searchFailed
     * @see DirectorySearchParams
     * @see DirectoryService#lookup
     */
	public void lookup(DirectorySearchParams criteria, 
					   DirectorySearchHandler handler,
					   boolean async)
	{
		// Only one async search may be pending. If criteria are still set from an earlier call,
		// this thread waits on the monitor until run() clears them and calls notify().
		if (async)
		{
			// Each async call gets its own thread. The thread runs run(), which reads _doCrit and
			// _doHandler.
			Thread t = new Thread(this, "LDAP lookup");

			// wait for currently running search
			if (_doCrit != null && _doHandler != null)
			{
				Debug.println("waiting...");
				try
				{
					synchronized (this)
					{
						while (_doCrit != null && _doHandler != null)
							wait();
					}
				}
				catch (InterruptedException e)
				{
					Debug.printException(e);
				}
				Debug.println("awake");
			}

			// These must be stored before start() so the new thread finds them in run().
			_doCrit = criteria;
			_doHandler = handler;

			t.start();
		}
		else
		{
			lookup(criteria, handler);
		}
	}

    /**
     * Begin a directory lookup of the given parameters. This method
	 * is thread blocking and should be called explicitly from another
	 * thread if so desired. The <code>handler</code> object should be
	 * expecting to respond to a call to <code>searchComplete()</code>
	 * or <code>searchFailed()</code>, the first of which supplies an
	 * LDAP SearchResult, the second a String description of the error
	 * that occurred.
	 *
     * @param criteria The search criteria.
	 * @param handler The handler to notify when the search completes.
	 *
     * @see DirectorySearchHandler#searchComplete
     * @see DirectorySearchHandler#searchFailed
     * @see DirectorySearchParams
     * @see DirectoryService#lookup
     */
    public synchronized void lookup(DirectorySearchParams criteria, 
									DirectorySearchHandler handler)
    {
		// Synchronized, so lookups on one instance run one at a time. cancel() is not synchronized
		// and can still reach ld while this holds the monitor.
		try
		{
			// connect to the LDAP host
			_cancelled = false;
			ld = new LDAPConnection();

			// connect to host and bind with NULL dn and password
			ld.connect(this._host, this._port);

			// do lookup with this open connection
			if (ld.isConnected())
			{	
				Debug.println("DirSvc: connected and bound to "+this._host);

				// set search caps
				LDAPSearchConstraints cons = ld.getSearchConstraints();
				// With batch size 0 all entries arrive before search() returns. That is what lets
				// the connection close before the handler sees the results.
				cons.setBatchSize(0); // return all entries at once
				cons.setTimeLimit(MAX_SEARCH_MILLIS);
				cons.setMaxResults(MAX_RESPONSES);

				// search the given search base (e.g., "o=Company, c=State")
				Debug.println("DirSvc: searching @ "+this._searchBase+
							  " for "+criteria.toString());

				LDAPSearchResults searchResults = null;
				
				String filterString = criteria.toString();
				String baseString = this._searchBase;
				// Null attribute list and false: every attribute is returned with its values.
				searchResults = ld.search(baseString, 
										  LDAPConnection.SCOPE_SUB,
										  filterString,
										  null,
										  false,
										  cons);
				
				Debug.println("DirSvc: search complete");
				
				if (ld!= null && ld.isConnected())
					try {ld.disconnect();} catch (LDAPException e) {}
				// Clearing ld keeps the finally block from disconnecting a second time.
				ld = null;
				handler.searchComplete(searchResults);
			}
			else
				handler.searchFailed("Couldn't connect to the directory server "+_host);
		}
		catch (LDAPReferralException refE)
		{
			LDAPUrl[] refs = refE.getURLs();
			if (refs != null)
			{
				for (int i = 0; i < refs.length; i++)
					Debug.println("referral "+i+": "+refs[i]);
			}
			// A referral is reported to the handler as an empty result. Its URLs are only logged.
			handler.searchFailed("No matches.");
		}
		catch (LDAPException e)
		{
			// A disconnect caused by cancel() shows up here. The handler is not told, and the flag
			// is reset so the next failure is reported normally.
			if (!_cancelled)
			{
				if (Debug.on) Debug.printException(e, true);
				handler.searchFailed(ldapErrorForCode(e.getLDAPResultCode()));
			}
			else
				_cancelled = false;
		}
		catch (RuntimeException e)
		{
			// A search that cancel() disconnects while it waits for the server ends in a
			// NullPointerException from ldapsdk instead, and is let go the same way.
			if (!_cancelled)
				throw e;
			_cancelled = false;
		}
        finally
        {
            Debug.println("%%% Closing LDAP connection.");

			if (ld != null && ld.isConnected())
			{	
                try
                { 
                    ld.disconnect();
                }
                catch (LDAPException e) {}
            }
        }
    }

    /**
     * Asynchronously cancel any ongoing operation with the directory.
     * A lookup interrupted this way does not notify its handler.
     */
    public void cancel()
    {
        // _cancelled is set before disconnecting, so the LDAPException this causes in lookup() is
        // swallowed rather than passed to the handler.
        if (ld != null && ld.isConnected())
        {
			try
			{    
				_cancelled = true;
				ld.disconnect();
			}
			catch (LDAPException e)
			{
				Debug.printException(e, true);
			}
        }
	}

	public void run() 
	{
		if (_doCrit != null && _doHandler != null)
		{
			Debug.println("doing async lookup");
			lookup(_doCrit, _doHandler);
			Debug.println("done");
			// Cleared only after the lookup returns, so a caller waiting in lookup(..., true)
			// cannot replace them mid-search.
			_doCrit = null;
			_doHandler = null;
		}

		// Notifies even when there was nothing to do, so a waiter is never left blocked by an
		// empty run.
		synchronized (this)
		{
			// notify other threads that work is complete
			notify();
		}
	}

	/**
	 * Returns true if successful.
	 */
	public boolean add(String parent, String uid, String name, String mail, String whoDP)
	{
		String MyUserClass[] = {"top", "person", 
								"organizationalPerson", 
								"inetOrgPerson"};
		// The DN is cn=name under parent, e.g. "Sample Person" under "o=Ding Users, c=US" gives
		// "cn=Sample Person,o=Ding Users, c=US".
		String MyDn = "cn=" + _escapeDNValue(name) + "," + parent;
		
		// set the attributes of this entry
		LDAPAttributeSet attributeSet = new LDAPAttributeSet();
		LDAPAttribute attribute = new LDAPAttribute("objectclass");
		for (int i = 0; i < MyUserClass.length; i++)
			attribute.addValue(MyUserClass[i]);
		attributeSet.add(attribute);

		// CN
		if (name != null)
		{
			attribute = new LDAPAttribute("cn");
			attribute.addValue(name);
			attributeSet.add(attribute);
			
			// The person object class requires sn. It is taken from the last word of the name,
			// e.g. "Sample Person" gives "Person".
			attribute = new LDAPAttribute("sn");
			attribute.addValue(_surNameFromRealName(name));
			attributeSet.add(attribute);
		}

		if (uid != null)
		{
			attribute = new LDAPAttribute("uid");
			attribute.addValue(uid);
			attributeSet.add(attribute);
		}

		if (mail != null)
		{
			attribute = new LDAPAttribute("mail");
			attribute.addValue(mail);
			attributeSet.add(attribute);
		}
		
		if (whoDP != null)
		{
			attribute = new LDAPAttribute(DirectorySearchParams.WHODP_FLD[0]);
			attribute.addValue(whoDP);
			attributeSet.add(attribute);
		}
		
		// create a new entry
		LDAPEntry newEntry = new LDAPEntry(MyDn, attributeSet);
		
		LDAPConnection ld = null;
		try
		{
			// create connection to Directory Server
			ld = new LDAPConnection();
			
			// connect to the server
			ld.connect (_host, _port);
			// authenticate to the server
			ld.authenticate(_privDN, _privPW);
			ld.add(newEntry);
			System.out.println ("Entry added");
		}
		catch (LDAPException e) 
		{
			System.err.println("Error adding "+uid+":"+name+":"+mail+":"+whoDP);
			System.err.println("Error: " + ldapErrorForCode(e.getLDAPResultCode()));
			// Any LDAP failure, including an existing entry (code 68), yields false. The reason is
			// only printed.
			return false;
		}
		finally
		{
			// disconnect with the server
			if (ld != null && ld.isConnected())
			try { ld.disconnect(); } catch (LDAPException e) { ; }
		}

		return true;
	}

	/**
	 * Modify a value in the directory.
	 */
	public boolean modify(String where, String newUid, String newName, String newMail)
	{
		// The entry is located by its whoDP value. If there is no match or the search fails,
		// nothing is modified.
		String what = _searchByWhoDP(where);
		if (what == null)
		{
			Debug.println("No values were returned.");
			return false;
		}
		
		// create a list of the modifications to make
		LDAPModificationSet modSet = new LDAPModificationSet();
		
		// Only non-null arguments are changed. REPLACE overwrites every existing value of that
		// attribute.
		if (newMail != null)
			modSet.add(LDAPModification.REPLACE,
					   new LDAPAttribute("mail", newMail));
		
		if (newUid != null)
			modSet.add(LDAPModification.REPLACE,
					   new LDAPAttribute("uid", newUid));

		if (newName != null)
		{
			// A new name also rewrites sn, keeping it derived from cn the same way add() does.
			modSet.add(LDAPModification.REPLACE,
					   new LDAPAttribute("cn", newName));
			modSet.add(LDAPModification.REPLACE,
					   new LDAPAttribute("sn", _surNameFromRealName(newName)));
		}
		
		LDAPConnection ld = null;
		try
		{
			// create connection to Directory Server
			ld = new LDAPConnection();
			
			// connect to the server
			ld.connect(_host, _port);
			
			// authenticate to the server
			ld.authenticate(_privDN, _privPW);
			
			// A server refuses to replace the cn that names the entry (as add() names it), so a
			// new name first renames the entry, which is then found again by its whoDP.
			String newRdn = "cn=" + _escapeDNValue(newName);
			if (newName != null && what.regionMatches(true, 0, "cn=", 0, 3)
				&& !what.regionMatches(true, 0, newRdn + ",", 0, newRdn.length() + 1))
			{
				ld.rename(what, newRdn, true);
				what = _searchByWhoDP(where);
			}

			// modify all the attrs in one call
			ld.modify(what, modSet);
			System.out.println("Entry modified");
		}
		catch(LDAPException e) 
		{
			System.err.println("Error modifying "+newUid+":"+
							   newName+":"+newMail+":"+where);
			System.err.println("Error: " + ldapErrorForCode(e.getLDAPResultCode()));
			return false;
		}
		finally
		{
			// disconnect with the server
			if (ld != null && ld.isConnected())
			try { ld.disconnect(); } catch (LDAPException e) { ; }
		}

		return true;
	}

	private String _surNameFromRealName(String rn)
	{
		// Splits at the last space, so "Ann Lee Smith" gives "Smith", a name without spaces is
		// returned whole, and a trailing space gives "". rn must not be null.
		int i = rn.lastIndexOf(' ');
		
		if (i == -1)
			return rn;

		return rn.substring(i + 1);
	}

	/**
	 * Escape the characters that have a special meaning inside an LDAP
	 * search filter value.
	 */
	private static String _escapeFilterValue(String value)
	{
		// Null passes through unchanged, which makes the caller's filter read "(whodp=null)".
		if (value == null)
			return value;

		StringBuffer buf = new StringBuffer();
		// Each special character becomes a backslash and two hex digits, e.g. "a*(b)" becomes
		// "a\2a\28b\29". This keeps a value from adding wildcards or filter terms.
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '\\':
				buf.append("\\5c");
				break;
			case '*':
				buf.append("\\2a");
				break;
			case '(':
				buf.append("\\28");
				break;
			case ')':
				buf.append("\\29");
				break;
			case '\0':
				buf.append("\\00");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Escape the characters that have a special meaning inside a DN
	 * attribute value.
	 */
	private static String _escapeDNValue(String value)
	{
		if (value == null)
			return value;

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (",+\"\\<>;=".indexOf(c) >= 0
				|| (c == '#' && i == 0)
				|| (c == ' ' && (i == 0 || i == value.length() - 1)))
				buf.append('\\');
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Return the DN for a DistributedPeer whose whoDP is given.
	 */
	private String _searchByWhoDP(String whoDP)
	{
		LDAPConnection ld = null;
		try
		{
			ld = new LDAPConnection();
			// connect to host and bind with NULL dn and password
			ld.connect(_host, _port);
			
			// add the authentication if we've got something
			if (_privDN != null && _privPW != null)
				ld.authenticate(_privDN, _privPW);
			
			// do lookup with this open connection
			{	
				Debug.println("DirSvc: connected and bound to "+this._host);
				
				// set search caps
				LDAPSearchConstraints cons = ld.getSearchConstraints();
				cons.setBatchSize(0); // return all entries at once
				cons.setTimeLimit(MAX_SEARCH_MILLIS);
				// Only the first match's DN is used, so at most one entry is requested.
				cons.setMaxResults(1);
				
				// search the given search base (e.g., "o=Company, c=State")
				String filterString = "("+DirectorySearchParams.WHODP_FLD[0]+"="+_escapeFilterValue(whoDP)+")";
				Debug.println("DirSvc: searching @ "+this._searchBase+
							  " for "+filterString);

				LDAPSearchResults searchResults = null;
				String baseString = this._searchBase; // search all
				String[] attrs = new String[1];
				attrs[0] = "dn"; // coerce DN retrieval
				searchResults = ld.search(baseString, 
										  LDAPConnection.SCOPE_SUB,
										  filterString,
										  attrs,
										  false,
										  cons);
				
				Debug.println("DirSvc: search complete");
				
				if (searchResults != null)
				{
					if (searchResults.hasMoreElements())
					{
						LDAPEntry entry = searchResults.next();
						if (entry != null)
							return entry.getDN();
						else
							return null;
					}
					else
						return null;
				}
				else
					return null;
			}
		}
		catch (LDAPException e)
		{
			System.err.println("Error on search for "+whoDP);
			System.err.println("Error: "+ldapErrorForCode(e.getLDAPResultCode()));
			return null;
		}
		finally
		{
			// disconnect with the server
			if (ld != null && ld.isConnected())
				try { ld.disconnect(); } catch (LDAPException e) { ; }
		}
	}	

	/**
	 * Return a string for the given LDAP error code.
	 */
	public static String ldapErrorForCode(int code)
	{
		// Maps standard LDAP result codes to user-facing text. The code is always appended so
		// unmapped codes stay traceable, e.g. 49 gives "The operation failed due to security
		// restrictions. [LDAPError:49]".
		String errString = null;

		switch (code)
		{
		case 1:
			errString = "That operation is not allowed in this part"
				+" of the directory.";
			break;

		case 8:
		case 48:	// authentication errors
		case 49:
		case 50:
			errString = "The operation failed due to security restrictions.";
			break;

		case 2:	// protocol errors
		case 21:
			errString = "That server is not compatible with this client.";
			break;

		case 32:
			errString = "There is no such location in the directory.";
			break;

		case 52:	
			errString = "The server is currently unavailable.";
			break;

		case 53:
			errString = "The server will not serve this request"
				+" for unknown reasons.";
			break;

		case 51:
			errString = "The server was too busy to respond.";
			break;

		case 3:
			errString = "That search would take too long to complete."
				+" Try a more specific search.";
			break;

		case 4: 
			errString = "That search would return too many entries."
				+" Try a more specific search.";
			break;

		case 34: 
			errString = "The server doesn't understand the searchbase given."
				+" Check the settings for this directory service.";
			break;

		case 68:
			errString = "There is already an entry in the directory at that location.";
			break;

		default:
			errString = "An unknown error occurred with the search.";
			break;
		}

		errString += " [LDAPError:"+code+"]";

		return errString;
	}


    /**
     * Always returns null.
     */
    private Dictionary lookup(DirectorySearchParams params, String qString)
    {
		return null;
    }
    


	public static void main(String args[])
	{
		DirectoryService d = new DirectoryService("ldap.directory.example",
												  389,
												  "",
												  "cn=Directory Manager,o=Sample Org,c=US",
												  "PASSWORD_PLACEHOLDER");

		d.add("o=Ding Users, c=US",  
			  "sample_user",
			  "Sample Person",
			  "sample.user@mail.example",
			  "whodp://peer.host.example/user1");

		d.modify("whodp://peer.host.example/user1",  
				 "other_user",
				 "Other Person",
				 "other.user@mail.example");
	}
}
