package welrovik.ding.chat;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import java.net.MalformedURLException;
import java.util.Enumeration;

import jgl.Array;
import jgl.EqualTo;
import jgl.HashMap;

///
/// class ChatProtocolMessage
///
/// A ChatProtocolMessage is an encapsulation of a chat 
/// protocol transmission and its decoded contents.  The chat 
/// protocol is mostly a matter of negotiating the delivery
/// of ChatLine Texts.
///
/// A ChatProtocolMessage instance always corresponds to a decoded
/// protocol transmission.  The instance is configured by passing
/// a ChatEvent or a chat protocol transmission as a construction
/// parameter.
/// The encoded form of the protocol message may be obtained
/// by invoking getTransmission().  The ChatEvent form of the
/// protocol message may be obtained by invoking toEvent().
///
/// A chat protocol transmission is a kind of structured text
/// interchange format.  An example instance follows:
///		TEXT|arg1|arg2|arg3
///	The elements are defined as follows:
///		* the first field in the transmission is the message type code.
///		* the remainder of the transmission is a list of zero or more
///		  fields, each preceded by the delimiter (|)
/// The escape sequences used within fields are:
///		* %- delimiter char (|)
///		* %% escape char
///		* %t tab char
///		* %n newline
/// Carriage returns are dropped.
/////////////////////////////////////////////////////////////
class ChatProtocolMessage
{
	///
	/// Types of Chat Protocol Messages
	///
	public static final String INVALID_CODE = "NONE".intern();
	public static final String TEXT_CODE = "TEXT".intern();
	public static final String JOIN_CODE = "JOIN".intern();
	public static final String LEAVE_CODE = "LEAV".intern();
	public static final String ALERT_CODE = "ALRT".intern();
	public static final String CONNECT_CODE = "CONN".intern();
	
	/**
	 * Lookups treat any index outside 0..CODE_COUNT-1 as INVALID. This must grow with any new code
	 * placed in the table.
	 */
	private static final int CODE_COUNT = 6;
	
	///
	/// Initialize the array of codes
	///
	private static Array _initialCodes()
	{
		// The table is indexed by ChatEvent type number, so each type constant is also the slot of
		// its code.
		Array codes = new Array(CODE_COUNT);
		
		codes.add(INVALID_CODE);
		codes.put(ChatEvent.INVALID, INVALID_CODE);
		codes.put(ChatEvent.TEXT_LINES, TEXT_CODE);
		codes.put(ChatEvent.JOIN, JOIN_CODE);
		codes.put(ChatEvent.LEAVE, LEAVE_CODE);
		codes.put(ChatEvent.ALERT, ALERT_CODE);
		codes.put(ChatEvent.CONNECT, CONNECT_CODE);
		
		return codes;
	}
	private static final Array _codes = _initialCodes();
	
	
	///
	/// codeForType()
	///
	/// Return the code associated with the given type code integer.
	///
	private static String _codeForType(int code_index)
	{
		if (code_index < 0 || code_index >= CODE_COUNT)
		{
			code_index = ChatEvent.INVALID;
		}
		
		return (String)_codes.at(code_index);
	}
	
	///
	/// typeForCode()
	///
	/// Return the type code integer associated with the given code.
	///
	private static int _typeForCode(String code)
	{
		int		index = _codes.indexOf(code);
		
		if (index < 0 || index >= CODE_COUNT)
		{
			index = ChatEvent.INVALID;
		}
		
		return index;
	}
	
	///
	/// newMessage(type)
	///
	public static ChatProtocolMessage newMessage(int type)
	{
		return new ChatProtocolMessage(type);
	}
	
	///
	/// newMessage(event)
	///
	public static ChatProtocolMessage newMessage(ChatEvent event)
	{
		return new ChatProtocolMessage(event);
	}
	
	///
	/// newTextMessage(text)
	///
	public static ChatProtocolMessage newTextMessage(String text)
	{
		return ChatProtocolMessage.newMessage(ChatEvent.TEXT_LINES).append(text);
	}
	
	///
	/// newMessageFromTransmission()
	///
	public static ChatProtocolMessage newMessageFromTransmission(String protocolMessage)
	{
		return new ChatProtocolMessage(protocolMessage);
	}
	
	
	//
	// instance Attributes
	//
	
	int				_type = ChatEvent.INVALID;
	Array			_arguments = new Array();
	
	///
	/// field delimiter
	///
	static final char DEL = '|';
	
  ///
  /// constructor (type code)
  ///
  /// Creates an object representing the given type code.
  ///
  public ChatProtocolMessage(int type)
  {
    setType(type);
  }
  
  ///
  /// constructor (ChatEvent)
  ///
  /// Creates a ChatProtocolMessage corresponding to the given ChatEvent.
  ///
  public ChatProtocolMessage(ChatEvent event)
  {
    setType(event.getEventType());
    
    switch(getType())
    {
      case ChatEvent.TEXT_LINES:
        // Each line's getText already ends in a newline, so all lines travel as one argument and
        // the newlines are sent as %n.
        StringBuffer buffer = new StringBuffer();
        Enumeration en = event.getLines().elements();
        while(en.hasMoreElements())
        {
          buffer.append(((ChatLine)en.nextElement()).getText());
        }
        
        // Note that we only need one argument here
        append(buffer.toString());
        break;
        
      case ChatEvent.CONNECT:
        // CONNECT arguments are URL, pcp and alias in that order, and toEvent reads them back by
        // position.
        VizCard peer = event.getConnectPeer();
        append(peer.getWhodpURL().toString());
        append(peer.stringFor("pcp"));
        append(peer.stringFor("alias"));
        break;
        
      default:
        break;
    }
  }
  
  ///
  /// constructor (transmission string)
  ///
  /// Creates an object decoded from the given string.
  ///
  public ChatProtocolMessage(String transmission)
  {
    _decodeFromTransmission(transmission);
  }
  
  ///
  /// toString()
  ///
  public String toString()
  {
    return getTransmission();
  }
  
  ///
  /// toEvent()
  ///
  public ChatEvent toEvent(VizCard origin)
  {
    ChatEvent event = null;
    
    switch(getType())
    {
      case ChatEvent.TEXT_LINES:
        // Only the first argument is used, since it holds all the text lines joined.
        event = new ChatEvent(origin, getArgument());
        break;
        
      case ChatEvent.CONNECT:
        try
        {
          PeerVizCard card = null;
          
          Enumeration en = arguments();
          // The first argument must parse as a peer URL. A missing or malformed one turns the whole
          // message into an INVALID event.
          if (!en.hasMoreElements())
            throw new MalformedURLException("no peer URL");
          card = PeerVizCard.cardFor((String)en.nextElement());
          // Seed hints are applied only when a pcp field follows the URL. The alias after it is
          // optional.
          if (en.hasMoreElements())
          {
            // A jgl map with duplicates disallowed, so each hint key holds one value.
            HashMap hints = new HashMap(new EqualTo(), false, 5, 0.5f);
            hints.put("pcp", (String)en.nextElement());
            if (en.hasMoreElements())
            {
              hints.put("alias", (String)en.nextElement());
            }
            
            PersonalPresence.applySeedFields(hints, card);
          }
          
          event = new ChatEvent(origin, card);
        }
        catch (MalformedURLException ex)
        {
          Debug.printException(ex, true);
          event = new ChatEvent(origin, ChatEvent.INVALID);
        }
        break;
        
      default:
        event = new ChatEvent(origin, getType());
        break;
    }
		
		return event;
  }
  
	///
	/// encodeForTransmission()
	///
	/// Encode all of the object contents into a form that can be passed
	/// as a chat protocol message.
	///
	private String _encodeForTransmission()
	{
		StringBuffer	dataForTransmission =
							  new StringBuffer()
							  .append(_codeForType(_type));

		Enumeration		args = _arguments.elements();

		while (args.hasMoreElements())
		{
			dataForTransmission.append(DEL);

			String	text = args.nextElement().toString();
			int		textLen = text.length();

			for (int i = 0; i < textLen; ++i)
			{
				char	c = text.charAt(i);

				switch (c)
				{
					case DEL:
						dataForTransmission.append("%-");
						break;
					case '%':
						dataForTransmission.append("%%");
						break;
					case '\t':
						dataForTransmission.append("%t");
						break;
					case '\n':
						dataForTransmission.append("%n");
						break;
					// Carriage returns are dropped, not escaped, so they do not survive a round
					// trip.
					case '\r':
						break;
					default:
						dataForTransmission.append(c);
						break;
				}
			}
		}

		return dataForTransmission.toString();
	}

  ///
  /// getTransmission()
  ///
  /// Return the encoded form of this message.
  ///
  public String getTransmission()
  {
  	return _encodeForTransmission();
  }
  
	///
	/// decodeFromTransmission()
	///
	/// Create and configure the ChatProtocolMessage 
	/// instance implied by the encoded text
	/// given.  See the class description above for the protocol syntax.
	///
	private void _decodeFromTransmission(String dataFromTransmission)
	{
		int				msgIndex, delIndex, msgLength;
		StringBuffer	valueRead;

		try
		{
			delIndex = dataFromTransmission.indexOf(DEL);
			
			// No delimiter means a bare code with no arguments.
			if (delIndex == -1)
			{
				setType(_typeForCode(dataFromTransmission));
				return;
			}
			
			setType(_typeForCode(dataFromTransmission.substring(0, delIndex)));
		}
		catch (NumberFormatException ex)
		{
			Debug.debugln("ChatProtocolMessage: invalid transmission ["
				.concat(dataFromTransmission).concat("]"));
			Debug.printException(ex, true);
			
			setType(ChatEvent.INVALID);
			
			return;
		}

		msgLength = dataFromTransmission.length();

		// msgIndex starts on a delimiter. The inner pre-increment steps past it, reads one field
		// and stops on the next delimiter for the following pass. A trailing delimiter therefore
		// yields a final empty argument.
		for (msgIndex = delIndex; msgIndex < msgLength; )
		{
			valueRead = new StringBuffer();

			for (++msgIndex; msgIndex < msgLength; ++msgIndex)
			{
				char	c = dataFromTransmission.charAt(msgIndex);

				if (c == DEL)
				{
					break;
				}

				// The encoder always escapes newlines and drops carriage returns, so any raw ones
				// found in a field are dropped below.
				if (c == '%')
				{
					++msgIndex;

					if (msgIndex >= msgLength)
					{
						break;
					}

					char	cc = dataFromTransmission.charAt(msgIndex);

					switch (cc)
					{
						case '-':
							valueRead.append(DEL);
							break;
						case '%':
							valueRead.append(cc);
							break;
						case 't':
							valueRead.append('\t');
							break;
						case 'n':
							valueRead.append('\n');
							break;
						// %r is accepted but produces nothing. Any other unknown escape yields the
						// character itself.
						case 'r':
							break;
						default:
							valueRead.append(cc);
							break;
					}
				}
				else if (c == '\n' || c == '\r')
				{
					/* drop newlines */
				}
				else
				{
					valueRead.append(c);
				}
			}

			_arguments.add(valueRead.toString());
		}
	}
	
	//
	// instance accessors
	//
	
	///
	/// setType()
	///
	public void setType(int type)
	{
		_type = type;
	}
	
	///
	/// getType()
	///
	public int getType()
	{
		return _type;
	}
	
	///
	/// arguments()
	///
	public Enumeration arguments()
	{
		return _arguments.elements();
	}

	///
	/// setArguments()
	///
	public void setArguments(Array newArguments)
	{
		// The given array is kept, not copied, so later changes by the caller show up here. Null
		// resets to an empty list.
		if (newArguments == null)
			_arguments = new Array();
		else
			_arguments = newArguments;
	}

  ///
  /// setArgument()
  ///
  public void setArgument(String arg)
  {
  	// Replaces all arguments with the single one given.
  	_arguments.clear();
  	_arguments.add(arg);
  }
  
  ///
  /// append() 
  ///
  public ChatProtocolMessage append(String arg)
  {
  	if (arg != null)
  		_arguments.add(arg);
  		
  	return this;
  }

  ///
  /// insert() 
  ///
  public void insert(int i, String arg)
  {
  	if (arg == null)
  		return;
  		
  	// The index is clamped into 0..size, so out-of-range positions insert at either end.
  	if (i < 0)
  		i = 0;
  	else if (i >= _arguments.size())
  		i = _arguments.size();
  		
  	_arguments.insert(i, arg);
  }

  ///
  /// remove()
  ///
  public void remove(int remIndex)
  {
  	if (remIndex < 0 || remIndex >= _arguments.size())
  		return;
  		
  	_arguments.remove(remIndex);
  }

  ///
  /// getArgument() 
  ///
  public String getArgument()
  {
  	// Null when there are no arguments, as after decoding a bare code.
  	if (_arguments.isEmpty())
  		return null;
  		
  	return _arguments.at(0).toString();
  }

  ///
  /// at()
  ///
  public String at(int i)
  {
  	if (i < 0 || i >= _arguments.size())
  		return null;
  		
  	return _arguments.at(i).toString();
  }
}
