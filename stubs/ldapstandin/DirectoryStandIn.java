// Stand-in for the LDAP directory server that the directory search and DirectoryService talk to:
// hands on to the UnboundID in-memory directory server, loaded from an LDIF file.
package ldapstandin;

import java.net.InetAddress;
import java.util.StringTokenizer;

import org.apache.commons.codec.language.Soundex;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldif.LDIFReader;

/**
 * Usage: DirectoryStandIn PORT LDIF-FILE. Listens on 127.0.0.1:PORT. The first entry of the file
 * is the base of the directory; binds are checked against the entries' userPassword. Schema
 * checking is off, so entries may carry whodp and whodpURL. The in-memory server has no
 * approximate ("sounds like", ~=) matching: a search using it is run over every entry and each
 * entry is kept when the filter holds with ~= read as: every word of the value asked for sounds
 * (Soundex) like some word of the attribute's value.
 */
public class DirectoryStandIn extends InMemoryOperationInterceptor
{
	private static final Soundex SOUNDEX = new Soundex();

	public static InMemoryDirectoryServer start(int port, String ldifFile) throws Exception
	{
		LDIFReader reader = new LDIFReader(ldifFile);
		String base = reader.readEntry().getDN();
		reader.close();

		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(base);
		cfg.setSchema(null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
			InetAddress.getByName("127.0.0.1"), port, null));
		cfg.addInMemoryOperationInterceptor(new DirectoryStandIn());
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(cfg);
		server.importFromLDIF(true, ldifFile);
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("LDAP stand-in listening on 127.0.0.1:" + args[0]);
	}

	public void processSearchRequest(InMemoryInterceptedSearchRequest request)
	{
		Filter filter = request.getRequest().getFilter();
		if (filter.toString().indexOf("~=") < 0)
			return;
		request.setProperty("filter", filter);
		SearchRequest all = request.getRequest().duplicate();
		all.setFilter(Filter.createPresenceFilter("objectClass"));
		request.setRequest(all);
	}

	public void processSearchEntry(InMemoryInterceptedSearchEntry result)
	{
		Filter filter = (Filter) result.getProperty("filter");
		try
		{
			if (filter != null && !matches(filter, result.getSearchEntry()))
				result.setSearchEntry(null);
		}
		catch (Exception e)
		{
			result.setSearchEntry(null);
		}
	}

	private static boolean matches(Filter f, Entry e) throws Exception
	{
		Filter[] parts = f.getComponents();
		switch (f.getFilterType())
		{
		case Filter.FILTER_TYPE_AND:
			for (int i = 0; i < parts.length; i++)
				if (!matches(parts[i], e))
					return false;
			return true;
		case Filter.FILTER_TYPE_OR:
			for (int i = 0; i < parts.length; i++)
				if (matches(parts[i], e))
					return true;
			return false;
		case Filter.FILTER_TYPE_NOT:
			return !matches(f.getNOTComponent(), e);
		case Filter.FILTER_TYPE_APPROXIMATE_MATCH:
			String[] values = e.getAttributeValues(f.getAttributeName());
			for (int i = 0; values != null && i < values.length; i++)
				if (soundsLike(f.getAssertionValue(), values[i]))
					return true;
			return false;
		default:
			return f.matchesEntry(e);
		}
	}

	private static boolean soundsLike(String asked, String value)
	{
		for (StringTokenizer a = new StringTokenizer(asked); a.hasMoreTokens();)
		{
			String code = SOUNDEX.encode(a.nextToken());
			boolean found = false;
			for (StringTokenizer v = new StringTokenizer(value); !found && v.hasMoreTokens();)
				found = code.equals(SOUNDEX.encode(v.nextToken()));
			if (!found)
				return false;
		}
		return true;
	}
}
