/*
 * Holds the display settings for a chat session: a display name plus a color and a font for
 * message origins, message text, input, emote origins, emote text, status and the who list. Every
 * color and font field starts from its matching public DEFAULT constant. Only the display name has
 * a setter; the other settings are exposed through getters alone.
 */
package welrovik.ding.chat;

import netscape.application.Color;
import netscape.application.Font;

public class ChatOptions
	implements Cloneable
{
	//
	// class parameters
	//
	
	public static final Color	DEFAULT_MESSAGE_ORIGIN_COLOR	= Color.black;
	/**
	 * Message origin and text both use 12-point Courier and differ only in style, bold for the
	 * origin and plain for the text.
	 */
	public static final Font		DEFAULT_MESSAGE_ORIGIN_FONT		= Font.fontNamed("Courier", Font.BOLD, 12);
	public static final Color	DEFAULT_MESSAGE_TEXT_COLOR		= Color.black;
	public static final Font		DEFAULT_MESSAGE_TEXT_FONT		= Font.fontNamed("Courier", Font.PLAIN, 12);

	/**
	 * The input defaults are the very same objects as the message text defaults, so input starts
	 * out matching message text.
	 */
	public static final Color	DEFAULT_INPUT_COLOR				= DEFAULT_MESSAGE_TEXT_COLOR;
	public static final Font		DEFAULT_INPUT_FONT				= DEFAULT_MESSAGE_TEXT_FONT;

	public static final Color	DEFAULT_EMOTE_ORIGIN_COLOR		= Color.black;
	/**
	 * Emotes keep the same face and size and add italic: the origin combines the ITALIC and BOLD
	 * flags, and the text uses ITALIC alone.
	 */
	public static final Font		DEFAULT_EMOTE_ORIGIN_FONT		= Font.fontNamed("Courier", Font.ITALIC | Font.BOLD, 12);
	public static final Color	DEFAULT_EMOTE_TEXT_COLOR		= Color.black;
	public static final Font		DEFAULT_EMOTE_TEXT_FONT			= Font.fontNamed("Courier", Font.ITALIC, 12);

	/**
	 * Status defaults to gray, while every other default color is black.
	 */
	public static final Color	DEFAULT_STATUS_COLOR			= Color.gray;
	public static final Font		DEFAULT_STATUS_FONT				= Font.fontNamed("Courier", Font.PLAIN, 12);

	public static final Color	DEFAULT_WHO_LIST_COLOR			= Color.black;
	/**
	 * The who list is the only setting whose default font comes from Font.defaultFont() instead of
	 * Courier.
	 */
	public static final Font		DEFAULT_WHO_LIST_FONT			= Font.defaultFont();


	//
	// instance parameters
	//

	private String				_displayName = "Session";

	private Color				_messageOriginColor = DEFAULT_MESSAGE_ORIGIN_COLOR;
	private Font					_messageOriginFont = DEFAULT_MESSAGE_ORIGIN_FONT;
	private Color				_messageTextColor = DEFAULT_MESSAGE_TEXT_COLOR;
	private Font					_messageTextFont = DEFAULT_MESSAGE_TEXT_FONT;

	private Color				_inputColor = DEFAULT_INPUT_COLOR;
	private Font					_inputFont = DEFAULT_INPUT_FONT;

	private Color				_emoteOriginColor = DEFAULT_EMOTE_ORIGIN_COLOR;
	private Font					_emoteOriginFont = DEFAULT_EMOTE_ORIGIN_FONT;
	private Color				_emoteTextColor = DEFAULT_EMOTE_TEXT_COLOR;
	private Font					_emoteTextFont = DEFAULT_EMOTE_TEXT_FONT;

	private Color				_statusColor = DEFAULT_STATUS_COLOR;
	private Font					_statusFont = DEFAULT_STATUS_FONT;

	private Color				_whoListColor = DEFAULT_WHO_LIST_COLOR;
	private Font					_whoListFont = DEFAULT_WHO_LIST_FONT;


	//
	// state modifiers
	//

	public void setDisplayName(String newName)
	{
		// A null name is stored as an empty string, so getDisplayName never returns null. Until
		// this is called, the name is "Session".
		_displayName = (newName == null) ? "" : newName;
	}
	
	public String getDisplayName()
	{
	  return _displayName;
	}

	public Color getMessageOriginColor()
	{
		return _messageOriginColor;
	}

	public Font getMessageOriginFont()
	{
		return _messageOriginFont;
	}

	public Color getMessageTextColor()
	{
		return _messageTextColor;
	}

	public Font getMessageTextFont()
	{
		return _messageTextFont;
	}

	public Color getInputColor()
	{
		return _inputColor;
	}

	public Font getInputFont()
	{
		return _inputFont;
	}

	public Color getEmoteOriginColor()
	{
		return _emoteOriginColor;
	}

	public Font getEmoteOriginFont()
	{
		return _emoteOriginFont;
	}

	public Color getEmoteTextColor()
	{
		return _emoteTextColor;
	}

	public Font getEmoteTextFont()
	{
		return _emoteTextFont;
	}

	public Color getStatusColor()
	{
		return _statusColor;
	}

	public Font getStatusFont()
	{
		return _statusFont;
	}

	public Color getWhoListColor()
	{
		return _whoListColor;
	}

	public Font getWhoListFont()
	{
		return _whoListFont;
	}
}
