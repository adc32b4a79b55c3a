package welrovik.ding.ui2.widgets;

import welrovik.util.UnicodeConverter;

import java.util.Date;

import netscape.application.Font;
import netscape.application.TextParagraphFormat;
import netscape.application.TextView;
import netscape.application.TextViewHTMLContainer;
import netscape.util.Enumeration;
import netscape.util.Hashtable;

/** This controls the format of a single quote.
  */
public class DingHtmlViewReply extends TextViewHTMLContainer  {

  static final int LEFT_MARGIN = 10;
  static final int LEFT_INDENT = 0;

  //Time of the last quoted message; an older message is shown
  //a minute after it to keep the list in sequence
  private static long _lastDate = 0;

  public static void setLastDate(long date) {
    _lastDate = date;
  }

  public String prefix(Hashtable styles, char chr) {
    String prefix;
    if(chr == '\n' || chr == '\u0000') {
      prefix = "";
    } else {
      prefix = "\n";
    }
    Hashtable attrs = attributes();
    String utcString = (String) attrs.get(DingHtmlView.UTC_ATTR);
    String date = null;
    String time = null;
    if(utcString != null) {
      try {
        long utc = new Long(utcString).longValue();
        if(utc < _lastDate) {
          utc = _lastDate + 61000; // advance approx. one minute to keep list in sequence
        }
        _lastDate = utc;
        Date messageDate = new Date(utc);
        Date today = new Date();
        String dateString = messageDate.toLocaleString();
        int dateEnd = dateString.indexOf(' ');
        try {
          date = dateString.substring(0, dateEnd);
        } catch(StringIndexOutOfBoundsException e) {
          date = null;
        }
        if(messageDate.getYear() == today.getYear()
           && messageDate.getMonth() == today.getMonth()
           && messageDate.getDate() == today.getDate()) {
          date = null;
        }
        time = dateString.substring(dateEnd + 1);
        // strip the seconds from the time string
        int firstColon = time.indexOf(':');
        int lastColon = time.lastIndexOf(':');
        int timeLength = time.length();
        if(!(firstColon == lastColon ||
             firstColon == -1 ||
             lastColon == -1 ||
             lastColon + 4 >= timeLength)) {
          time = time.substring(0, lastColon) +
                 time.substring(lastColon + 4, timeLength);
        }
      } catch(NumberFormatException e) {
        utcString = null;
      }
    }
    if(utcString == null) {
      date = (String) attrs.get(DingHtmlView.DATE_ATTR);
      time = (String) attrs.get(DingHtmlView.TIME_ATTR);
    }
    if(date != null) {
      prefix = prefix + "On " + date + " ";
    }
    if(time != null) {
      prefix = prefix + ((date != null) ? "at " : "At ") + time + " ";
    }
    String name = (String) attrs.get(DingHtmlView.NAME_ATTR);
    name = _unicode.decode(name);
    if(name != null) {
      prefix = prefix + name + " said";
    }
    if(date != null || time != null || name != null) {
      prefix = prefix + ":\n";
    }
    return prefix;
  }

  public String suffix(Hashtable styles, char chr) {
    if(chr == '\n') {
      return "";
    } else {
      return "\n";
    }
  }


  private int toggleCount = 0;
  public Hashtable attributesForPrefix(Hashtable styles,
                                       Hashtable inherited,
                                       TextView textView) {
    Hashtable hash = new Hashtable();
    Font text = Font.defaultFont();
    if(((toggleCount++) & 1) == 0) {
      hash.put(TextView.FontKey,
               new Font(text.family(),
                        Font.BOLD,
                        text.size()));
    }
    return hash;
  }

  public Hashtable attributesForContents(Hashtable styles,
                                         Hashtable inherited,
                                         TextView textView) {
    Hashtable hash = new Hashtable();
    Font text = Font.defaultFont();
    if(inherited != null && inherited.count() > 0) {
      hash = new Hashtable();
      for(Enumeration e = inherited.keys(); e.hasMoreElements(); ) {
        Object key = e.nextElement();
        Object value = inherited.get(key);
        hash.put(key, value);
      }
    }

    TextParagraphFormat pf = (TextParagraphFormat) hash.get(TextView.ParagraphFormatKey);
    if(pf != null) {
      pf = (TextParagraphFormat) pf.clone();
    } else {
      pf = (TextParagraphFormat)
          ((TextParagraphFormat) inherited.get(TextView.ParagraphFormatKey)).clone();
    }
    pf.setLeftMargin(LEFT_MARGIN);
    pf.setLeftIndent(LEFT_INDENT);
    hash.put(TextView.ParagraphFormatKey, pf);

    return hash;
  }

  private static UnicodeConverter _unicode =
      UnicodeConverter.HTML_CONVERTER;
}
// end of welrovik.ding.ui2.widgets.DingHtmlViewReply
