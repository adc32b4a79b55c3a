/*
 * Describes one external application configured under the externalapps keys and launches it for an
 * app session with a peer. The ID constructor reads the logical name, executable path and init and
 * accept argument templates from config. initiate runs on the inviting side and accept on the
 * receiving side. Each one fills the keys table with host and name values. It then builds the
 * command through _command and _parse and starts it with Runtime.exec.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.Alert;
import welrovik.util.Config;
import welrovik.util.Debug;

import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.util.Hashtable;

public class AppShortcut 
{
	public final static String MAIN_APP_PATH = "externalapps";

	public final static String ROOT = "externalapps";

	public final static String NAME = "logicalName";

	public final static String EXE_PATH = "exePath";

	public final static String INIT = "init";

	public final static String ACCEPT = "accept";

	static final String SENDER_IP = "sip";

	static final String RECIEVER_IP = "rip";

	static final String SENDER_NAME = "sn";

	static final String RECIEVER_NAME = "rn";

	static final String SEP = ".";

	String _logicalName;

 	String _exePath;

	String _appID;

	String _init;
	
	String _accept;

   	String _initMsg;

	String _senderHost = "[senderIP]";

	String _recipHost = "[recipIP]";

	static Hashtable shortcuts = new Hashtable();
	static Hashtable byName = new Hashtable();

	/**
	 * Substitution values for the %sip, %rip, %sn and %rn tokens, filled by initiate or accept
	 * before a command is built.
	 */
	Hashtable keys = new Hashtable(); 

	/**
	 * ok...
	 * senderIP
	 * reciverIP ref by rip
	 * senderName: sn
	 * recieverName: rn
	 */

	public void setHosts (String a, String b)
	{
		_senderHost = a;
		_recipHost = b;
	}

	Dinglet parent;

	public String appID ()
	{
		return _appID;
	}

	/**
	 * Builds a fresh shortcut for each configured app ID and returns the first whose logical name
	 * equals n. Returns null if n is null, nothing matches, or the lookup throws.
	 */
	public static AppShortcut sortcutForLogicalName (String n)
	{
		try {
		Enumeration E = Config.getConfig().list(ROOT + SEP);

		String id;
		AppShortcut appshort;
		while(E.hasMoreElements())
		{
			id = (String) E.nextElement();
			appshort = AppShortcut.shortcutForID(id);
			if (n != null && n.equals(appshort.logicalName()))
				return appshort;
		}
		} catch (Exception e)
		{
			Debug.println(e.getMessage());
		}
		return null;
	}

	/**
	 * Builds a new instance on every call and reads config again; nothing is cached.
	 */
	public static AppShortcut shortcutForID(String ID)
	{	return new AppShortcut(ID); 	}

	public void setParent(Dinglet D)
	{	parent = D;	}

	public String toString()
	{
		return _appID+","+_logicalName+","+_exePath+","+_init+","+_accept;
	}

	public AppShortcut (String appID, String name, String exe, String init, String accept)
	{
		_appID = appID;
		_logicalName = name;
		_exePath = exe;

		_init = init;
		_accept = accept;
	}

	public AppShortcut ()
	{
		this("", "", "", "", "");
	}

	public AppShortcut (String ID)
	{
		Config c = Config.getConfig();

		try {
			// If any lookup throws, the message is printed and the fields not yet assigned stay
			// null.
			c.list(ROOT + SEP + ID);
			_appID = ID;
			_logicalName = c.get(ROOT + SEP + ID + SEP + NAME);
			_exePath = c.get(ROOT + SEP + ID + SEP + EXE_PATH);

			_init = c.get(ROOT + SEP + ID + SEP + INIT);
			_accept = c.get(ROOT + SEP + ID + SEP + ACCEPT);

		} catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
	}

	String _parse (String input)
	{
		// Delimiters come back as tokens, so a % starts a substitution while spaces and tabs are
		// copied through. With sn mapped to Ann, "%sn" gives Ann, but "%sn:x" looks up "sn:x",
		// finds nothing and drops that token.
		StringTokenizer S = new StringTokenizer(input, "% \t", true);
		String msg = "";
		while(S.hasMoreElements())
		{
			String next = (String)S.nextElement();
			if (next.equals("%"))
			{	// sub the next word
				if (!S.hasMoreElements())
					break;
				String word = (String)S.nextElement();
				String newWord = (String) keys.get(word);
				if (newWord == null) 
					continue;
				msg = msg + newWord;
			} else 
			{	// the token is passed through.
				msg = msg + next;
			}
		}
		return msg;
	}

	/**
	 * Splits the command template into arguments and substitutes each one,
	 * so that every substituted value stays within its own argument.
	 */
	private String[] _command (String template)
	{
		// Splits on whitespace before substituting, so a value containing spaces stays one
		// argument. An argument that parses to empty, such as a lone %xyz with no key, is omitted.
		StringTokenizer T = new StringTokenizer(template);
		Vector args = new Vector();
		while (T.hasMoreTokens())
		{
			String arg = _parse(T.nextToken());
			if (arg.length() > 0)
				args.addElement(arg);
		}
		String[] cmd = new String[args.size()];
		args.copyInto(cmd);
		return cmd;
	}

	public String logicalName()
	{	return _logicalName;	}

	public void initiate (PeerVizCard card)
	{
		try {
			//Subsitute here...
			keys.put(SENDER_IP, 
					 new URL(Main.getMain().hostedVizCard().stringFor("pcp")).getHost() );
			keys.put(RECIEVER_IP, 
					 new URL(card.stringFor("pcp")).getHost() );
			keys.put(SENDER_NAME, Main.getMain().hostedVizCard().getLocalName() );
			keys.put(RECIEVER_NAME, card.getLocalName() );

			// Here the local peer is the sender; accept swaps the roles, so on both sides sip and
			// sn name the inviting machine.
			Runtime.getRuntime().exec(_command(_exePath + " " + _init));

		} catch (Exception e)
		{
			e.printStackTrace();
			Alert.notify("Couldn't execute external application.");
		}
	}

	public void accept (PeerVizCard card)
	{
		try {

			// Receiver keys get the local host and name, since this side is accepting the remote
			// peer's invitation.
			keys.put(RECIEVER_IP, 
					 new URL(Main.getMain().hostedVizCard().stringFor("pcp")).getHost() );
			keys.put(SENDER_IP, 
					 new URL(card.stringFor("pcp")).getHost() );
			keys.put(RECIEVER_NAME, Main.getMain().hostedVizCard().getLocalName() );
			keys.put(SENDER_NAME, card.getLocalName() );


			//Subsitute here...
			Runtime.getRuntime().exec(_command(_exePath + " " + _accept));
		} catch (Exception e)
		{
			System.out.println(e);
			Alert.notify("Couldn't execute external application.");
		}
	}
}
