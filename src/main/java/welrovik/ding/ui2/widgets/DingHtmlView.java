package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;
import welrovik.util.UnicodeConverter;

import java.io.StringBufferInputStream;
import java.util.Date;

import netscape.application.HTMLParsingRules;
import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Range;
import netscape.application.Target;
import netscape.application.TextView;

/** An implementation of a TextView which translates DING-style markup into
  * html
  */

public class DingHtmlView extends TextView {

  public static final String REPLY_TAG = "<reply";
  public static final String END_REPLY_TAG = "</reply>";
  public static final String BREAK_TAG = "<br>";

  public static final String HTML_TAG = "<HTML>";
  public static final String END_HTML_TAG = "</HTML>";
  public static final String LOWER_HTML_TAG = "<html>";
  public static final String LOWER_END_HTML_TAG = "</html>";

  public static final String NAME_ATTR = "NAME";
  public static final String DATE_ATTR = "DATE";
  public static final String TIME_ATTR = "TIME";
  public static final String UTC_ATTR = "UTC";
  public static final String REPLY_CMD = "Reply";
  public static final String SEND_CMD = "Send";
  public static final String CANCEL_CMD = "Cancel";
  public static final String ADD_WHODP_CMD = "AddWhodp";
  public final static int ESCAPE = 27;

  //-------------------------------------------------------------
  // Instance Variables
  //-------------------------------------------------------------

  private String _origHtml = "";
  private String _origText = "";
  private Range _lastMessageRange;
  private Target target;

  //-------------------------------------------------------------
  // Class Variables
  //-------------------------------------------------------------
  private static UnicodeConverter _unicode =
      UnicodeConverter.HTML_CONVERTER;

  //-------------------------------------------------------------
  // Constructor
  //-------------------------------------------------------------

  public DingHtmlView(int x, int y, int width, int height) {
    super(x, y, width, height);
    HTMLParsingRules rules = htmlParsingRules();
    rules.setClassNameForMarker("welrovik.ding.ui2.widgets.DingHtmlViewReply",
                                "REPLY");
  }

  public Target target() {
    return target;
  }

  public void setTarget(Target t) {
    target = t;
  }
  /** If the event carries an action character or escape, kick off the
    * appropriate action; otherwise pass accepted keys on to the text view.
    */
  public void keyDown(KeyEvent event) {
    char keyChar = PlatformUtils.getActionChar(event);
    if(keyChar > '\u0000' && (keyChar == 's' || keyChar == 'S')) {
      if(this.target != null) {
        this.target.performCommand(SEND_CMD, null);
        return;
      }
    } else if(keyChar > '\u0000' && (keyChar == 'r' || keyChar == 'R')) {
      if(this.target != null) {
        this.target.performCommand(REPLY_CMD, null);
        return;
      }
    } else if(event.key == ESCAPE) {
      if(this.target != null) {
        this.target.performCommand(CANCEL_CMD, null);
        return;
      }
    } else if(filter() != null ||
              ((DingTextFilter) UnicodeTextFilter.defaultFilter).
              acceptsEvent(this, event, null)) {
      super.keyDown(event);
    }
  }
  private void _staticDependency() {
    // DingHtmlViewReply is otherwise only named by a string in the
    // constructor; this makes the dependency on the class explicit.
    new DingHtmlViewReply();
  }

  public void moveInsertionPointToEnd() {
    selectRange(new Range(length(), 0));
  }

  public void selectEntireBuffer() {
    selectRange(new Range(0, length()));
  }

  private static String _substitute(String source, char c, String substitution) {
    int offset = 0;

    while((offset = source.indexOf(c, offset)) != -1) {
      source = source.substring(0, offset) + substitution +
               source.substring(offset + 1, source.length());
      offset++;
    }

    return source;

  }

  private static int _firstURL(String source, int pos) {
    String[] prefixes = { "gopher://", "GOPHER://", "tn3270://", "TN3270://",
                          "telnet://", "TELNET://", "ftp://", "FTP://",
                          "news://", "NEWS://", "http://", "HTTP://",
                          "whodp://", "WHODP://", "WhoDP://" };
    int first = -1;
    for (int i = 0; i < prefixes.length; i++) {
      int at = source.indexOf(prefixes[i], pos);
      if (at != -1 && (first == -1 || at < first)) {
        first = at;
      }
    }
    return first;
  }

  private static String _expandURLs(String source) {
    int pos = 0;
    int begin = 0;
    while ((begin = _firstURL(source, pos)) != -1) {

      // the URL ends at whitespace or at an encoded '>'
      int end = begin;
      while (end < source.length() &&
             !Character.isSpace(source.charAt(end)) &&
             !(end + 4 < source.length() &&
               source.charAt(end) == '&' && source.charAt(end + 1) == '#' &&
               source.charAt(end + 2) == '6' &&
               source.charAt(end + 3) == '2' &&
               source.charAt(end + 4) == ';')) {
        end++;
      }
      // trailing punctuation is not part of the URL
      while ("?.,!".indexOf(source.charAt(end - 1)) != -1) {
        end--;
      }

      source =
          source.substring(0, begin) +
          "<a href=\"" +
          source.substring(begin, end) +
          "\">" +
          source.substring(begin, end) +
          "</a>" +
          source.substring(end, source.length());
      pos = begin + ((end - begin) * 2) + 15;
    }

    return source;
  }

  /** Translate ding-style markup to html.
    */
  public static String textToHtml(String source) {
    source = _substitute(source, '&', "&#38;");
    source = _substitute(source, '<', "&#60;");
    source = _substitute(source, '>', "&#62;");
    source = _expandURLs(source);
    source = _substitute(source, '\n', BREAK_TAG);

    source = _unicode.encode(source);

    return source;
  }

  /** Returns the buffer as html: the original html followed by any
    * added text, converted to html unless it is wrapped in html tags.
    */
  public String string() {
    String string = super.string();
    if(_origText.equals(string)) {
      return _origHtml;
    }
    String combined = "";
    if(string.startsWith(_origText)) {
      combined = combined + _origHtml;
      string = string.substring(_origText.length(), string.length());
    }
    while(string.length() != 0) {
      int endHtml;
      if((string.startsWith(LOWER_HTML_TAG) || string.startsWith(HTML_TAG)) &&
         ((endHtml = string.indexOf(LOWER_END_HTML_TAG)) != -1 ||
          (endHtml = string.indexOf(END_HTML_TAG)) != -1)) {
        combined = combined +
                   string.substring(HTML_TAG.length(), endHtml);
        string = string.substring(endHtml + END_HTML_TAG.length(),
                                  string.length());
      } else {
        int lowerEndHtml = string.indexOf(LOWER_HTML_TAG);
        int endHtml2 = string.indexOf(HTML_TAG);
        int endPos;
        if(lowerEndHtml <= 0) {
          endPos = endHtml2;
        } else if(endHtml2 <= 0) {
          endPos = lowerEndHtml;
        } else if(lowerEndHtml < endHtml2) {
          endPos = lowerEndHtml;
        } else {
          endPos = endHtml2;
        }
        if(endPos <= 0) {
          endPos = string.length();
        }
        combined = combined +
                   textToHtml(string.substring(0, endPos));
        string = string.substring(endPos,
                                  string.length());
      }
    }
    return combined;
  }

  public void setString(String html) {
    if(html == null) {
      html = "";
    }
    _origHtml = html;
    String string = _unicode.encode(html);
    StringBufferInputStream stream = new StringBufferInputStream(string);
    Range range = new Range(0, length());
    try {
      // Reset the date just in case we process a complete buffer.
      DingHtmlViewReply.setLastDate(0);
      importHTMLInRange(stream, range, null);
    } catch(Exception e) {
      super.setString(html);
    }
    _origText = super.string();
  }

  /** Appends the html to the buffer.
    * return the Range marked by the appended string
    */
  public Range appendString(String html) {
    if(html == null) {
      html = "";
    }
    String string = _unicode.encode(html);
    StringBufferInputStream stream = new StringBufferInputStream(string);
    int length = length();
    Range range = new Range(length, 0);
    try {
      // Reset the date just in case we process a complete buffer.
      DingHtmlViewReply.setLastDate(0);
      importHTMLInRange(stream, range, null);
    } catch(Exception e) {
      return super.appendString(html);
    }
    int newLength = length();
    _origText = super.string();
    _origHtml = _origHtml + html;
    return new Range(length, newLength - length);
  }

  /** Treat this string as an html quote. */
  public void setReply(Date date,
                       String name,
                       String quote) {
    final String replyString = END_REPLY_TAG + BREAK_TAG;
    Date nowDate = new Date();
    String prefix = "";
    if(quote == null) {
      quote = "";
    }
    int replyEnd = quote.lastIndexOf(replyString);
    String suffix;
    if(replyEnd == -1) {
      prefix = "";
      suffix = quote;
    } else {
      int quoteEnd = replyEnd + replyString.length();
      prefix = quote.substring(0, quoteEnd);
      suffix = quote.substring(quoteEnd, quote.length());
    }
    //now the reply info
    String dateString = date.toLocaleString();
    String year = null;
    int dateEnd = dateString.indexOf(' ');
    try {
      year = dateString.substring(0, dateEnd);
    } catch(StringIndexOutOfBoundsException e) {
      year = "";
    }
    String time = dateString.substring(dateEnd + 1);
    setString(prefix);
    int length = length();
    String replyStringStart = "<reply ";
    if((date.getYear() != nowDate.getYear()) ||
       (date.getMonth() != nowDate.getMonth()) ||
       (date.getDate() != nowDate.getDate())) {
      replyStringStart = replyStringStart +
                         DATE_ATTR + '=' + '\"' + year + "\" ";
    }
    replyStringStart = replyStringStart +
                       TIME_ATTR + '=' + '\"' + time + "\" ";
    replyStringStart = replyStringStart +
                       UTC_ATTR + '=' + '\"' + date.getTime() + "\" ";
    appendString(replyStringStart +
                 NAME_ATTR + '=' + '\"' + name + "\">" +
                 suffix + replyString);
    _lastMessageRange = new Range(length, length() - length);
  }
  public Range getLastMessageRange() {
    return _lastMessageRange;
  }

  public boolean mouseDown(MouseEvent event) {
    int index = indexForPoint(event.x, event.y);
    if(index == -1) {
      return super.mouseDown(event);
    }
    Object keyObj = attributesAtIndex(index).get("LinkKey");
    if(keyObj == null) {
      return super.mouseDown(event);
    }
    String key = (String) keyObj;

    // find an html encoded &#38;, and replace it with a straight &
    int pos = 0;
    while ((pos = key.indexOf("&#38;", pos)) != -1) {
      key = key.substring(0, pos + 1) + key.substring(pos + 5);
    }

    if(key.length() >= 8 && key.substring(0, 8).toLowerCase().equals(
        "whodp://")) {
      if(this.target != null) {
        this.target.performCommand(ADD_WHODP_CMD, key);
      }
    } else {
      new _DingHtmlViewURLThrower(key).throwURL();
    }

    return false;
  }
}
// end of welrovik.ding.ui2.widgets.DingHtmlView
