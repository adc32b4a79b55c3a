/*
 * Splits chat text into typed lines and can render them back. linesFromText walks the text one
 * newline-delimited line at a time through _nextlineInfo, which picks the line type from a leading
 * prefix and skips that prefix and any leading blanks. getText puts the prefix and a newline back,
 * so a parsed line can be turned back into text that parses the same way.
 */
package welrovik.ding.chat;

import welrovik.ding.whodp.entities.VizCard;

import jgl.Array;

public class ChatLine
{
  /**
   * Line type codes. setLineType turns any value outside 0..2 into MESSAGE, so these codes must
   * stay contiguous from MESSAGE to GLUTINATIVE_EMOTE.
   */
  public static final int		MESSAGE	= 0;
  public static final int		EMOTE	= 1;
  public static final int		GLUTINATIVE_EMOTE	= 2;

  /**
   * A line that starts with one of these prefixes becomes an emote. The colon is tested first, and
   * a line without either prefix stays a MESSAGE.
   */
  static final String 	EMOTE_PREFACE = ":";
  static final String GLUTINATIVE_EMOTE_PREFACE = ";";


  public static Array linesFromText(VizCard origin, String text)
  {
    Array		lines = new Array();

    if (text == null)
      return lines;

    int		length = text.length();
    int		begin;
    ChatLineInfo		info;

    begin = 0;
    while (begin < length)
    {
      info = _nextlineInfo(text, begin);

      lines.add(new ChatLine(origin, info.type, text.substring(info.begin, info.end)));

      // This step moves past the newline that ended the line. A trailing newline ends the loop
      // without adding an empty line, while an empty middle line, as in "a\n\nb", yields an empty
      // MESSAGE.
      begin = info.end + 1;
    }

    return lines;
  }

  private static ChatLineInfo _nextlineInfo(String text, int begin)
  {
    int				end, type;
    char			c;

    int				length = text.length();

    type = MESSAGE;
    end = text.indexOf('\n', begin);
    // indexOf returns -1 when no newline follows, so the last line runs to the end of the text.
    if (end < begin || end > length)
      end = length;

    if (begin <= end)
    {
      if (text.regionMatches(true, begin, EMOTE_PREFACE, 0, EMOTE_PREFACE.length()))
      {
        type = EMOTE;
        begin += EMOTE_PREFACE.length();
      } 
      else if (text.regionMatches(true, begin, GLUTINATIVE_EMOTE_PREFACE, 0, GLUTINATIVE_EMOTE_PREFACE.length()))
      {
        type = GLUTINATIVE_EMOTE;
        begin += GLUTINATIVE_EMOTE_PREFACE.length();
      }
    }

    // Leading spaces and tabs after any prefix are skipped, so ":  waves" yields EMOTE with text
    // "waves". A line holding only blanks ends with begin == end and an empty substring.
    while (begin < end)
    {
      switch (c = text.charAt(begin))
      {
        case ' ':
        case '\t':
          ++begin;
          break;

        default:
          break;
      }

      if (c != ' ' && c != '\t')
        break;
    }

    return new ChatLineInfo(type, begin, end);
  }


  private VizCard			_origin;
  private String 			_lineText = "";
  private int 			_lineType = MESSAGE;


  private ChatLine(VizCard origin, int type, String line)
  {
    setOrigin(origin);

    _setLineText(line);
    setLineType(type);
  }
  
  public String toString()
  {
    if (getLineType() == MESSAGE)
      return getNickname() + ": " + getLineText();
    else
      return getNickname() + getLineText();
  }
  
  public String getNickname()
  {
    VizCard		origin = getOrigin();
    
    if (origin == null)
      return null;
      
    return origin.getLocalName();
  }
  
  public boolean isMessageLine()
  {
    if (getLineType() != MESSAGE)
      return false;
      
    return true;
  }

	//
	// state attributes
	//

	public void setLineType(int type)
	{
		if (type < MESSAGE || type > GLUTINATIVE_EMOTE)
			type = MESSAGE;

		_lineType = type;
	}

	public int getLineType()
	{
		return _lineType;
	}

	public void setOrigin(VizCard origin)
	{
		_origin = origin;
	}

	public VizCard getOrigin()
	{
		return _origin;
	}

	private synchronized void _setLineText(String lineText)
	{
		_lineText = (lineText == null) ? "" : lineText;
	}

	public String getText()
	{
		switch (getLineType())
		{
			case EMOTE:
				// For the line ": waves", getLineText returns " waves", so this gives ": waves\n".
				// Parsing that again strips the blank.
				return EMOTE_PREFACE + getLineText() + "\n";

			case GLUTINATIVE_EMOTE:
				return GLUTINATIVE_EMOTE_PREFACE + getLineText() + "\n";

			case MESSAGE:
			default:
				return getLineText() + "\n";
		}
	}

	public String getLineText()
	{
		// EMOTE text gets a leading space, so toString reads "nick waves". GLUTINATIVE_EMOTE text
		// is joined to the nickname with nothing between them.
		if (getLineType() == EMOTE)
			return " " + _lineText;
		else
			return _lineText;
	}
}
