package welrovik.util;

public class UnicodeConverter {
	// a unicode string: "\u58c1"
	// a java style escaped string: "\\u58c1"
	public final static String JAVA_UNICODE_PREFIX = "\\u";
	public final static char JAVA_MAX_UNESCAPED = 0xff;

	// a unicode string: "壁"
	// a html style escaped string: "&#22750;"
	public final static String HTML_UNICODE_PREFIX = "&#";
	public final static String HTML_UNICODE_SUFFIX = ";";
	public final static char HTML_MAX_UNESCAPED = 0x7f;

	public final static int JAVA_STYLE = 0;
	public final static int HTML_STYLE = 1;

	public final static UnicodeConverter HTML_CONVERTER 
			= new UnicodeConverter(HTML_STYLE);
	public final static UnicodeConverter JAVA_CONVERTER 
			= new UnicodeConverter(JAVA_STYLE);

	private int _style;
	
	private UnicodeConverter(int aStyle) {
		_style = HTML_STYLE;
		this.setStyle(aStyle);
	}

	protected void setStyle(int aStyle) { _style = aStyle; }

	protected int getStyle() { return(_style); }

	protected char getMaxUnescaped() {
		char aResult;

		switch(getStyle()) {
			case JAVA_STYLE:
				aResult = JAVA_MAX_UNESCAPED; 
				break;

			case HTML_STYLE:
				aResult = HTML_MAX_UNESCAPED; 
				break;

			default: aResult = 0xffff;
		}

		return(aResult);
	}

	public String escape(char aChar) {
		String aResult;

		if (getStyle() == JAVA_STYLE) {
			String aHexString = Integer.toHexString(aChar);

			switch(aHexString.length()) {
				case 1: aResult = "\\u000" + aHexString; break;

				case 2: aResult = "\\u00" + aHexString; break;

				case 3: aResult = "\\u0" + aHexString; break;

				default: aResult = "\\u" + aHexString;
			}
		} 
		else if (getStyle() == HTML_STYLE) {
			aResult = HTML_UNICODE_PREFIX + Integer.toString((int)aChar) 
					+ HTML_UNICODE_SUFFIX;
		} 
		else aResult = null;

		return (aResult);
	}

	public String encode(String aString) {
		StringBuffer aResult = new StringBuffer();

		for (int i=0; i < aString.length(); i++) {
			char aChar = aString.charAt(i);

			if (aChar > getMaxUnescaped()) aResult.append(escape(aChar));
			else aResult.append(aChar);
		}

		return(aResult.toString());
	}

	public String decode(String aString) {
		if (getStyle() == JAVA_STYLE) return(_decodeJavaStyle(aString));
		else if (getStyle() == HTML_STYLE) return(_decodeHTMLStyle(aString));
		else return(null);
	}

	private String _decodeJavaStyle(String aString) {
		if (aString.indexOf(JAVA_UNICODE_PREFIX) == -1) return (aString);

		char aChars[] = new char[aString.length()];
		int iIndex = 0;

		for (int i=0; i < aString.length(); i++) {
			if ((i+JAVA_UNICODE_PREFIX.length()+3) < aString.length()) {
				String aSubstring = aString.substring(i, (i + 2));

				if (aSubstring.toLowerCase().equals(JAVA_UNICODE_PREFIX)) {
					aSubstring = aString.substring((i + JAVA_UNICODE_PREFIX.length()),
							(i + JAVA_UNICODE_PREFIX.length() + 4));
					aChars[iIndex++] = (char)Integer.parseInt(aSubstring, 16);
					i += (JAVA_UNICODE_PREFIX.length() + 4 - 1);
				} else aChars[iIndex++] = aString.charAt(i);
			} else aChars[iIndex++] = aString.charAt(i);
		}

		return(new String(aChars, 0, iIndex));
	}

	private String _decodeHTMLStyle(String aString) {
		if (aString.indexOf(HTML_UNICODE_PREFIX) == -1) return(aString);

		int iIndex = 0;
		char aChars[] = new char[aString.length()];

		for (int i=0; i < aString.length(); i++) {
			if ((i + HTML_UNICODE_PREFIX.length() + 1) < aString.length()) {
				String aSubstring = aString.substring(i, (i + 2));

				if (aSubstring.equals(HTML_UNICODE_PREFIX)) {
					int iIndexOfSuffix = aString.indexOf(HTML_UNICODE_SUFFIX, 
							(i + HTML_UNICODE_PREFIX.length() + 2));

					if (iIndexOfSuffix != -1) {
						try {
							char aChar = (char)Integer.parseInt(aString.substring((i 
									+ HTML_UNICODE_PREFIX.length()), iIndexOfSuffix));

							if (aChar > getMaxUnescaped()) 
							{
								aChars[iIndex++] = aChar;
								i += (iIndexOfSuffix - i);
							} 
							else aChars[iIndex++] = aString.charAt(i);
						} 
						catch (NumberFormatException e) 
						{ 
							aChars[iIndex++] = aString.charAt(i); 
						}
					} 
					else aChars[iIndex++] = aString.charAt(i);
				} 
				else aChars[iIndex++] = aString.charAt(i);
			} 
			else aChars[iIndex++] = aString.charAt(i);
		}

		return(new String(aChars, 0, iIndex));
	}
}
