package welrovik.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringBufferInputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import jgl.Array;
import jgl.ArrayIterator;
import jgl.Container;
import jgl.ForwardIterator;
import jgl.InputIterator;
import jgl.Pair;
import jgl.UnaryFunction;

/*
	Phrame: a style of data objects: key/value pairs, with some shortcuts
	such as symbols for keys, positional slots, and automatic nesting of
	Phrames inside other Phrames.
	
	Interface:
	------------------
	Constructors:
		Phrame()
		
		Phrame(Dictionary)						-- transform a Hashtable to a Phrame
												   WARNING: the original object is used
												   to create a new one; the new Phrame
												   shares slot values with the old Hashtable
												   
		Phrame(Object value)					-- create positional slot containing value
		Phrame(Object value1, Object value2)	-- create positional slots
		Phrame(String value)					-- parse a Phrame from a String
		
	Constant Methods:
	------------------
		set(Object value)						-- set a new slot value
		int		set(String key, Object value)	-- set (or add) a slot value
		clear()
		Object	get(int)						-- return slot value
		Object	get(String)						-- return slot value
		Object	remove(int)						-- return slot value
		Object	remove(String)					-- return slot value

		merge(Phrame)							-- merge a Phrame into another

		setAtPath(Vector path, Object value)	-- set slot at path; Vector contains 
												   String names of slots
		Object getAtPath(Vector path)			-- returns slot or subslot at path
		Object locate(Vector path, boolean extend)
												-- returns subslot, extends Phrame if nec.
		writeToStream(OutputStream)				-- output a Phrame
		writeToStreamPretty(OutputStream)		-- output a Phrame with pretty layout
		String toString()						-- return String-ized Phrame

		Object convertToClass(Class)			-- coerce Phrame to other class; if unsuccessful, null

		boolean isAssociative()					-- true if any named slots have been set()
	
	Dynamic Methods:
	------------------
		parseStream(InputStream, StreamTokenizer)
												-- add slot values read from the InputStream,
												   or from the StreamTokenizer if one is given
	
	Static Methods:
	------------------
		static Object parseForKey(InputStream, StreamTokenizer, int)
												-- pulls out a particular value from a Phrame.
	
	
	Quoting:
	------------------
		Strings are written with backslash escapes for the following:

			double quote			\"
			backslash				\\
			newline | carriage return | crlf
									\n

		Non-ASCII chars are written as character references using the
		UnicodeConverter.
		
	Testing and debugging:
		With Debug.on set, some Phrame methods print debugging messages.
	
	Improvement opportunities:
	--------------------------
		Phrames can take forever to parse if there are many toplevel slots;
		this is because each new slot is added with set(), which has to search
		through the existing slots.  Therefore if a Phrame has N toplevel slots
		it can take N^2 time to parse.

 */


public class Phrame {
	/**
	 * Returned by both set() methods when the value's type is rejected or the key is null; merge()
	 * uses -2 separately to mark an in-place nested merge.
	 */
	public static final int SETTER_FAILED = -1;
		// set() failed return value.

	protected static final char PHRAME_OPEN_DELIMITER_CHAR = '{';
	protected static final char PHRAME_CLOSE_DELIMITER_CHAR = '}';
	protected static final char SLOT_VALUE_DELIMITER_CHAR = ':';
	protected static final char SLOT_DELIMITER_CHAR = ' ';
	protected static final char STRING_DELIMITER_CHAR = '"';
	protected static final char PERIOD_CHAR = '.';
	protected static final char MINUS_CHAR = '-';
	protected static final char UNDERSCORE_CHAR = '_';

	protected static final String TRUE_STRING = new Boolean(true).toString();
	protected static final String FALSE_STRING = new Boolean(false).toString();
	protected static final String NULL_STRING = "null";

		private static final String CONTAINER_CLASS_NAME = "jgl.Container";
		private static final String SEQUENCE_CLASS_NAME = "jgl.Sequence";
		private static final String SET_CLASS_NAME = "jgl.Set";
		private static final String ARRAY_CLASS_NAME = "jgl.Array";
		private static final String ORDEREDSET_CLASS_NAME = "jgl.OrderedSet";
		private static final String PHRAME_CLASS_NAME = "welrovik.util.Phrame";

		// the following static swizzleFunction allows us to convert OIDs
		// when parsing them in the course of reading Phrames.

		public static UnaryFunction swizzleFunction =
			new IdentityFunction();

	/**
	 * Each element is either a bare value (a positional slot) or a Pair of String key and value (a
	 * named slot); both kinds share one index space in slot order.
	 */
	public Array _slots;
	/**
	 * Only set(String, Object) sets this, when it appends a new Pair; clear() and remove() leave
	 * it unchanged.
	 */
	private boolean _isAssociative = false;
	
	// UnicodeConverter to use when writing and reading strings.
	private static UnicodeConverter _unicode = UnicodeConverter.HTML_CONVERTER;

//	╔═════════════════════════════════════════════════════════════════════════╗
//	║                         Constructors
//	╚═════════════════════════════════════════════════════════════════════════╝

	public Phrame() {
		_slots = new Array();
	}

	@SuppressWarnings("unchecked")
	public Phrame(Container c) { 
		// turns the container to a phrame; every element becomes
		// a positional slot.
		this();
		// Elements go through set(Object), so values of unsupported types are dropped and nested
		// Containers become nested Phrames.
		ForwardIterator iter = c.start();
		while (!iter.atEnd()) {
			set(iter.get());
			iter.advance(); 
		}
	}

	@SuppressWarnings("rawtypes")
	public Phrame(Dictionary from)
	{
		this();
		// A null Dictionary gives an empty Phrame; entries whose key is not a String are skipped.
		if (from == null) return;
		Enumeration enumr = from.keys();
		while (enumr.hasMoreElements()) {
			Object key = enumr.nextElement();
			if (key instanceof String) {
				Object value = from.get(key);
				set((String)key, value);
			}
		}
	}

	public Phrame(Object value1) {
		this();
		set(value1);
	}

	public Phrame(Object value1, Object value2) {
		this();
		set(value1);
		set(value2);
	}

	public Phrame(String streamData) {
		this();
		try {
			// StringBufferInputStream keeps only the low eight bits of each char; writeStream
			// escapes every char above 127, so its output survives this.
			parseStream(new StringBufferInputStream(streamData),null);
		} catch (IOException e) {
			// A failed parse leaves no partial slots behind. Only IOException is caught here; a
			// malformed number word such as a lone "-" throws NumberFormatException out of the
			// constructor.
			clear();
			if (Debug.on)
			Debug.println("Phrame(String) constructor caught exception thrown by parseStream: "
				+ e.getMessage());
		}
	}

	public Phrame(InputStream in) throws IOException {
		this();
		parseStream(in,null);
	}

	/**
	 * Shares the outer tokenizer, so a nested Phrame consumes tokens up to and including its own
	 * close brace.
	 */
	private Phrame(StreamTokenizer st) throws IOException {
		this();
		parseStream(null,st);
	}

	public boolean isAssociative() {
		return _isAssociative;
	}
	
//	╔═════════════════════════════════════════════════════════════════════════╗
//	║                       Constant Methods
//	╚═════════════════════════════════════════════════════════════════════════╝

	public Object clone()
	{
		Phrame p = new Phrame();
		p._isAssociative = this._isAssociative;
		p._slots = (Array) _slots.clone();
		return p;
	}

	public int
	set(Object value)
	{
		int retval = SETTER_FAILED;

		// Rejected types add nothing and return SETTER_FAILED; otherwise the return is the index
		// of the appended slot. A positional set always appends.
		if (_checkValueType(value)) {
			retval = _slots.size();
			if (value instanceof Container) {
				value = new Phrame((Container)value);
			}
			_slots.add(value);
		}
		return retval;
	}

	@SuppressWarnings("unchecked")
	public int
	set(String key, Object value)
	{
		int retval = SETTER_FAILED;
		ArrayIterator iter = _slots.begin();
		// key instanceof String is false only for a null key, which fails. An existing named slot
		// keeps its position and is overwritten; a new key is appended, so set() never duplicates
		// a key.
		if (key instanceof String && _checkValueType(value))
		{
			if (value instanceof Container) {
				value = new Phrame((Container)value);
			}
			while (!iter.atEnd()) {
				Object o = iter.get();
				if (o instanceof Pair && key.equals(((Pair)o).first)) {
					retval = iter.index();
					_slots.put(retval, new Pair(key, value));
					break;
				}
				iter.advance();
			}
			if (retval == SETTER_FAILED) {
				retval = _slots.size();
				_slots.add(new Pair(key, value));
				_isAssociative = true;
			}
		}
		return retval;
	}

	public Object get(int index) {
		Object retval = null;
		try {
			// The index counts named slots too; for slots [a:1, x], get(1) is x. Out of range
			// returns null, the same as a slot holding null.
			retval = _slots.at(index);
		} catch (IndexOutOfBoundsException e) { }
		if (retval instanceof Pair)
			retval = ((Pair)retval).second;
		return retval;
	}

	public Object get(String key) {
		Object retval = null;
		ArrayIterator iter = _slots.begin();
		if (key instanceof String) {
			while (!iter.atEnd()) {
				Object o = iter.get();
				if (o instanceof Pair && key.equals(((Pair)o).first)) {
					retval = ((Pair)o).second;
					break;
				}
				iter.advance();
			}
		}
		return retval;
	}

	public Object remove(int index) {
		Object retval = null;
		try {
			retval = _slots.at(index);
			// Later slots shift down by one, so their indices change.
			_slots.remove(index);
		} catch (IndexOutOfBoundsException e) { }
		if (retval instanceof Pair)
			retval = ((Pair)retval).second;
		return retval;
	}

	public Object remove(String key) {
		Object retval = null;
		ArrayIterator iter = _slots.begin();
		if (key instanceof String) {
			while (!iter.atEnd()) {
				Object o = iter.get();
				if (o instanceof Pair && key.equals(((Pair)o).first)) {
					retval = ((Pair)o).second;
					_slots.remove(iter);
					break;
				}
				iter.advance();
			}
		}
		return retval;
	}

	@SuppressWarnings("unchecked")
	public boolean
	setAtPath(Vector names, Object value)
	{
		// The last path element is the slot name and the rest is the parent path. For
		// ["a","b","c"], c is set inside a.b, and a and b are created if missing. Path elements
		// must be Strings. An empty path leaves key null, which set(String, Object) rejects.
		int last = names.size() - 1;
		String key;
		Object p;
		// Copied so the caller's Vector is left unchanged.
		Vector nms = (Vector)names.clone();
		try {
			key = (String)names.elementAt(last);
			nms.removeElementAt(last);
		} catch (ArrayIndexOutOfBoundsException e) {
			key = null;
		}
		p = locate(nms, true);
		// Fails when a slot along the path holds a non-Phrame value.
		if (p instanceof Phrame) {
			return ((Phrame)p).set(key,value) != SETTER_FAILED;
		}
		return false;
	}

	public Object
	getAtPath(Vector names)
	{
		return locate(names, false);
	}

	@SuppressWarnings("unchecked")
	public Object
	locate(Vector names, boolean extend)
	{
		Object retval = null;
		Object value = null;
		String key;
		Vector nms;
		// A null or empty path names this Phrame itself.
		if (names == null || names.size() == 0) return this;
		nms = (Vector)names.clone();
		try {
			key = (String)nms.elementAt(0);
			nms.removeElementAt(0);
		} catch (ArrayIndexOutOfBoundsException e) {
			key = null;
		}
		// get() cannot tell an absent slot from one holding null, so with extend either one gets a
		// new empty Phrame.
		value = get(key);
		if (value == null && extend) {
			value = new Phrame();
			set(key,value);
		}
		// A non-Phrame value in the middle of the path ends the search with null.
		if (nms.isEmpty()) retval = value;
		else if (value instanceof Phrame) retval = ((Phrame)value).locate(nms,extend);
		return retval;
	}
	
	/**
	 * Unlike get(String), this tells a named slot holding null apart from an absent one.
	 */
	public boolean keyIsPresent(String key) {
		boolean retval = false;
		ArrayIterator iter = _slots.begin();
		if (key instanceof String) {
			while (!iter.atEnd()) {
				Object o = iter.get();
				if (o instanceof Pair && key.equals(((Pair)o).first)) {
					retval = true;
					break;
				}
				iter.advance();
			}
		}
		return retval;
	}

	public void
	merge(Phrame p)
	{
		// Named Phrame values are merged recursively into a Phrame slot of the same name here;
		// other named values overwrite; positional slots are always appended, never matched by
		// position.
		ArrayIterator iter = p._slots.begin();
		while (!iter.atEnd()) {
			Object val = null;
			int setResult = -1;
			Phrame innerPhrame = null;
			Object o = iter.get();
			if (o instanceof Pair) {
				Pair pr = (Pair)o;
				if (pr.second instanceof Phrame) {
					val = get((String)pr.first);
					if (val != null && val instanceof Phrame) {
						innerPhrame = (Phrame)val;
						innerPhrame.merge((Phrame)pr.second);
						// -2 marks a nested merge so it is not reported as a failed set.
						setResult = -2;
					} else {
						// The nested Phrame from p is stored by reference, so later changes
						// through this slot also show in p.
						setResult = set((String)pr.first, pr.second);
					}
				} else {
					setResult = set((String)pr.first, pr.second);
				}
			} else {
				setResult = set(o);
			}
			if (setResult == SETTER_FAILED) {
				Debug.debugln("### ERROR: Phrame.merge -- set failed for "
					+o);
			}
			iter.advance();
		}
	}
	
	public String toString()
	{
		String retval = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			writeStream(baos, 0);
			retval = baos.toString();
 		} catch (IOException e) { }
		return retval;
	}

	public void
	writeToStream(OutputStream stream)
		throws IOException
	{
		writeStream(stream, 0);
	}

	public void
	writeToStreamPretty(OutputStream stream)
		throws IOException
	{
		writeStream(stream, 1);
	}

	public void clear() {
		_slots.clear();
	}

	public int length() {
		return this._slots.size();
	}
	
	private static boolean
	_checkValueType(Object value)
	{
		return (value == null ||
			value instanceof Boolean ||
			value instanceof Integer ||
			value instanceof Float ||
			value instanceof String ||
			value instanceof Symbol ||
			value instanceof OID ||
			value instanceof Phrame ||
			value instanceof Container ||
			value instanceof Identified);
	}

	/**
	 * nestDepth 0 writes one line with slots separated by spaces. A positive depth starts each
	 * slot on a new line indented four spaces per level, so depth 2 uses CR LF plus eight spaces.
	 */
	protected void
	writeStream(OutputStream stream, int nestDepth)
		throws IOException
	{
		Object value1, value2;
		ArrayIterator iter;
		boolean first;
		PrintStream pstream;
		String indentString = "\r\n";

		// set up to iterate over slots

		first = true;
		iter = _slots.begin();
		pstream = new PrintStream(stream);

		// do I want this phrame laid out with pretty indentation

		if (nestDepth > 0)
			for (int i = nestDepth; i > 0; i--) {
				indentString += "    ";
			}

		pstream.print(PHRAME_OPEN_DELIMITER_CHAR);

		while (!iter.atEnd()) {

			// print a newline, or a space if it is NOT the first slot

			if (nestDepth > 0) { pstream.print(indentString); }
			else {
				if (!first) pstream.print(SLOT_DELIMITER_CHAR);
				else first = false;
			}
			
			// get a value pointer

			value1 = iter.get();
			// A Pair whose key is not a String is written without its key, so it reads back as a
			// positional slot.
			if (value1 instanceof Pair) {
				value2 = ((Pair)value1).first;
				if (value2 instanceof String) {
					pstream.print((String)value2);
					pstream.print(SLOT_VALUE_DELIMITER_CHAR);
				}
				value1 = ((Pair)value1).second;
			}

			// now print the slot value

			if (value1 == null) {
				pstream.print(NULL_STRING);
			} else if (value1 instanceof Boolean  ||
				value1 instanceof Integer  ||
				value1 instanceof Symbol   ||
				value1 instanceof OID) { pstream.print(value1.toString()); }
			else if (value1 instanceof Float) {
				String s = ((Float)value1).toString();
				pstream.print(s);
				// Ensures a period so the reader parses the word back as a Float, not an Integer.
				if (s.indexOf(PERIOD_CHAR) < 0) {
				  pstream.print(PERIOD_CHAR);
				}
			}
			else if (value1 instanceof String) {
				StringBuffer b = new StringBuffer((String)value1);
				int i;

				// escape the string from the end backwards, so that
				// insertions don't disturb the characters still to be visited
				try {
				// CR, LF and CR LF all become backslash-n, so each reads back as one newline;
				// "a\r\nb" is written as a, backslash, n, b. For CR LF both characters are
				// rewritten in place and i skips the CR.
				for (i = b.length()-1; i >= 0; i--) {
					char cc = b.charAt(i);

					if (cc == '\\' || cc == STRING_DELIMITER_CHAR) {
						b.insert(i, '\\');
					}

					// We write a newline using a backslash before the n
						else if (cc == '\r') {
							b.setCharAt(i, 'n');
							b.insert(i, '\\');
						} else if (cc == '\n') {
							if (i > 0 && b.charAt(i-1) == '\r') {
								b.setCharAt(i-1, '\\');
								b.setCharAt(i, 'n');
								i--;
							} else {
								b.setCharAt(i, 'n');
								b.insert(i, '\\');
							}
						}
						else if (cc > 127) {
							// The character is replaced by the converter's escape text, whose last
							// character is always written as ';'. Characters up to 127 other than
							// those above are written unchanged.
							String s = _unicode.escape(cc);
							b.setCharAt(i,';');
							b.insert(i, s.substring(0, s.length()-1));
						}
					}
				} catch (StringIndexOutOfBoundsException e) { }

				pstream.print(STRING_DELIMITER_CHAR);
				pstream.print(b.toString());
				pstream.print(STRING_DELIMITER_CHAR);
  	}
			else if (value1 instanceof Phrame) {
				// Pushes what this PrintStream has printed into the stream before the nested
				// Phrame writes through its own PrintStream, keeping the output in order. Compact
				// output stays at depth 0.
				pstream.flush();
				((Phrame)value1).writeStream(
					stream,(nestDepth==0)?0:nestDepth+1);
			} else if (value1 instanceof Identified) {
				// Written as the bare OID, so it reads back as an OID passed through
				// swizzleFunction.
				pstream.print(((Identified)value1).getOID().toString());
			}
			iter.advance();
		}
		pstream.print(PHRAME_CLOSE_DELIMITER_CHAR);
		// PrintStream does not throw on write errors, so checkError() is what turns a failure into
		// an IOException.
		if (pstream.checkError()) throw new IOException();
	}

	private static StreamTokenizer
	_newStreamTokenizer(InputStream is)
		throws IOException
	{
		StreamTokenizer st;
		st = new StreamTokenizer(is);
	
		// resetSyntax() turns off number parsing, so numbers arrive as TT_WORD and the parsers
		// convert them; TT_NUMBER is not produced. Other characters that are not word, whitespace,
		// quote or brace characters come back as single-character tokens, which the parsers skip.
		st.resetSyntax();
		st.wordChars('a','z');	// alpha + lowercase
		st.wordChars('A','Z');	// alpha + uppercase
		st.wordChars(0xA0,0xFF);	// alpha + European special chars (upper & lower)
		st.wordChars('+','+');
		st.wordChars('/','/');
		st.wordChars('=','=');
		st.wordChars('%','%');
		// Covers CR and LF, so the layout from writeToStreamPretty reads back the same as compact
		// output.
		st.whitespaceChars(0,' ');
		st.eolIsSignificant(false);
		st.ordinaryChar(PHRAME_OPEN_DELIMITER_CHAR);
		st.ordinaryChar(PHRAME_CLOSE_DELIMITER_CHAR);
		st.ordinaryChar(SLOT_VALUE_DELIMITER_CHAR);
		// As the quote character, it also makes the tokenizer undo backslash escapes such as \n,
		// \" and \\.
		st.quoteChar(STRING_DELIMITER_CHAR);
		st.wordChars('0','9');
		st.wordChars(MINUS_CHAR, MINUS_CHAR);
		st.wordChars(PERIOD_CHAR, PERIOD_CHAR);
		st.wordChars(UNDERSCORE_CHAR, UNDERSCORE_CHAR);
		st.wordChars('#','#');
		st.wordChars('%','%');
	
		return st;
	}

	@SuppressWarnings("unchecked")
	protected void
	parseStream(InputStream stream,StreamTokenizer streamTokenizer)
		throws IOException
	{
		int token;
		Object value = null;
		Symbol key = null;
		StreamTokenizer st;
		String word = null;
		boolean forcePair = false;

		if (streamTokenizer != null) st = streamTokenizer;
		else st = _newStreamTokenizer(stream);

		// The first token must be '{'; anything else, including end of stream, fails.
		if ((token = st.nextToken()) != PHRAME_OPEN_DELIMITER_CHAR) {
			// Error cannot parse Phrame
			throw new IOException("Cannot parse Phrame---no open delimiter");
		}

		// A value is held until the next token arrives, because a following ':' turns it into the
		// key. For "{a:1 2}": a is held, ':' makes it the key, 1 is held, 2 stores a:1, and '}'
		// stores 2 as a positional slot.
		while (true) {
			token = st.nextToken();
			if (token == SLOT_VALUE_DELIMITER_CHAR)
			{
				// A key such as true or 12 is not a Symbol, so it is built from the text of the
				// last word token.
				if (value instanceof Symbol)
					key = (Symbol)value;
				else
					key = new Symbol(word);
				value = null;
				forcePair = false;
				continue;
			}
			else if (value != null || forcePair) {
				if (key != null)
					set(key.toString(), value);
				else
					set(value);
				key = null;
				value = null;
				forcePair = false;
			}
			
			// End of stream before the matching '}' is an error.
			if (token == StreamTokenizer.TT_EOF) {
				// error
				throw new IOException();
			}
			else if (token == PHRAME_CLOSE_DELIMITER_CHAR) break;
			
			else if (token == PHRAME_OPEN_DELIMITER_CHAR) {
				// Pushed back so the nested Phrame reads its own open delimiter.
				st.pushBack();
				value = new Phrame(st);
			}

			else if (token == STRING_DELIMITER_CHAR) {
				// Turns the character references written by writeStream back into characters.
				value = _unicode.decode(st.sval);
			}

			else if (token == StreamTokenizer.TT_WORD) {
				boolean needPairing = false;
				word = st.sval;
				char c = 'n';
				try {
					c = word.charAt(0);
				} catch (StringIndexOutOfBoundsException e) {
					throw new IOException();
				}
				// A leading digit or '-' means a number, with a period making it a Float. A
				// leading period, as in ".5", also gives a Float. '#' starts an OID passed through
				// swizzleFunction. Any other word is true, false, null or a Symbol.
				if (!Character.isDigit(c) && c != '-') {
					if (c == PERIOD_CHAR) { value = new Float(word); }
					else {
						if (c == '#') {
							try {
								value = swizzleFunction.execute(new OID(word));
								// A swizzled result that is not Identified, including null, still
								// gets a slot.
								needPairing = !(value instanceof Identified);
	  				} catch (MalformedOIDException e) { throw new IOException(); }
						} else {
							if (TRUE_STRING.equals(word)) { value = new Boolean(true); }
							else if (FALSE_STRING.equals(word)) { value = new Boolean(false); }
							else if (NULL_STRING.equals(word)) { value = null; needPairing = true; }
							else { value = new Symbol(word); }
						}
					}
				}
				else {
					// a number with a period is a float
					if (word.indexOf(PERIOD_CHAR) >= 0)
					  { value = new Float(word); }
					else { value = new Integer(word); }
				}
				forcePair = needPairing;
			}

			else if (token == StreamTokenizer.TT_NUMBER) {
				Debug.println("Got a number, nval is "+st.nval+", sval is "+st.sval);
			}
		}
	}

	public Enumeration
	keys()
	{
		return new PhrameEnumerator(_slots.begin(), PhrameEnumerator.KEYS_ONLY);
	}

	public Enumeration
	elements()
	{
		return new PhrameEnumerator(_slots.begin(), PhrameEnumerator.VALUES_ONLY);
	}

	public Enumeration
	pairs()
	{
		return new PhrameEnumerator(_slots.begin(), PhrameEnumerator.PAIRS);
	}

	/**
	 * Returns this for Phrame, an Array for Container or Sequence, an OrderedSet for Set, and
	 * otherwise a new outputClass, which must be a Container. Slot values are added in slot order
	 * with keys dropped and OIDs swizzled; nested Phrames are added unchanged. Returns null when
	 * the class cannot be found or instantiated.
	 */
	public Object convertToClass(Class outputClass) {
		Object result = null;
		String targetClassName = outputClass.getName();
		
		// check for special cases

		if (targetClassName.equals(PHRAME_CLASS_NAME)) result = this;

		// Container and Sequence are interfaces; use an Array instead.
		
		else if (targetClassName.equals(CONTAINER_CLASS_NAME) ||
			targetClassName.equals(SEQUENCE_CLASS_NAME))
			targetClassName = ARRAY_CLASS_NAME;
			
		else if (targetClassName.equals(SET_CLASS_NAME))
			targetClassName = ORDEREDSET_CLASS_NAME;
		
		// otherwise instantiate the target class and fill it with the slot values

		if (result == null) {
			try {

				// True only when a target name was remapped above.
				if (!targetClassName.equals(outputClass.getName())) {
					outputClass = Class.forName(targetClassName);
				}

				result = outputClass.newInstance();
				for (int i = 0; i < this.length(); i++) {
					Object o = this.get(i);
					if (o instanceof OID)
						o = swizzleFunction.execute(o);
					((Container)result).add(o);
				}
			}
			catch (InstantiationException e) {}
			catch (IllegalAccessException e) {}
			catch (ClassNotFoundException e) {}
		}

		return result;
	}

	/**
	 * Returns the value at slot index key without building the Phrame; named slots count as
	 * positions, as in get(int). Returns null when key is past the last slot.
	 */
	public static Object
	parseForKey(InputStream stream, StreamTokenizer streamTokenizer, int key)
		throws IOException
	{
		int token;
		Object value = null;
		StreamTokenizer st;
		int slot = -1;		// positional slot index of the current token;
							// a key followed by ':' does not count as a slot.

		if (streamTokenizer != null) st = streamTokenizer;
		else st = _newStreamTokenizer(stream);
	
		if ((token = st.nextToken()) != PHRAME_OPEN_DELIMITER_CHAR) {
			Debug.println("Expecting "+PHRAME_OPEN_DELIMITER_CHAR+", got "+token);
			throw new IOException();
		}

		while (true) {
			// Stops after reading the token that follows the wanted slot, so a shared tokenizer is
			// left inside the Phrame.
			token = st.nextToken();
			if (token == SLOT_VALUE_DELIMITER_CHAR) {
				// Undoes the count for the key word, so "a:1" counts as one slot. For "{a:1 b}",
				// key 0 gives 1 and key 1 gives b.
				slot--;
				continue;
			}

			// the wanted slot has been read once the next token arrives
			if (slot++ == key) break;
			else if (token == StreamTokenizer.TT_EOF) {
				// error
				throw new IOException();
			}
			else if (token == PHRAME_CLOSE_DELIMITER_CHAR) break;
			else if (token == PHRAME_OPEN_DELIMITER_CHAR) {
				st.pushBack();
				// A nested Phrame at another slot is read with key -2, which consumes it through
				// its close brace without keeping a value.
				if (slot == key)
					value = new Phrame(st);
				else
					parseForKey(null, st, -2);
			}
			else if (token == STRING_DELIMITER_CHAR) {
				if (slot == key) value = _unicode.decode(st.sval);
			}
			else if (token == StreamTokenizer.TT_WORD) {
				String word = st.sval;
				char c = 'n';
				try { c = word.charAt(0); }
				catch (StringIndexOutOfBoundsException e) {
					 throw new IOException();
				}
				if (slot == key) {
					if (!Character.isDigit(c) && c != '-') {
						if (c == PERIOD_CHAR) { value = new Float(word); }
						else if (c == '#') {
							try { value = swizzleFunction.execute(new OID(word)); }
							catch (MalformedOIDException e) { throw new IOException(); }
						} 
						else if (TRUE_STRING.equals(word)) { value = new Boolean(true); }
						else if (FALSE_STRING.equals(word)) { value = new Boolean(false); }
						else if (NULL_STRING.equals(word)) { value = null; }
						else { value = new Symbol(word); }
					}
					else {
						// a number with a period is a float
						if (word.indexOf(PERIOD_CHAR) >= 0)
						  { value = new Float(word); }
						else { value = new Integer(word); }
					}
				}
			}
			else if (token == StreamTokenizer.TT_NUMBER) {
				Debug.println("Got a number, nval is "+st.nval+", sval is "+st.sval);
			}
		}
		return value;
	}

	/**
	 * Slots are compared in order, so the same named slots in a different order are not equal;
	 * positional slots are matched by index.
	 */
	public boolean equals(Object o) {
		boolean retval = false;
		
		if (!(o instanceof Phrame))
			retval = false;
		else if (((Phrame)o).length() != this.length())
			retval = false;
		else {
			retval = true;
			Enumeration e = this.pairs();
			Enumeration e2 = ((Phrame)o).pairs();
			while (retval && e.hasMoreElements() && e2.hasMoreElements()) {
				Pair p = (Pair)e.nextElement();
				Pair p2 = (Pair)e2.nextElement();
				if (p.first != null) retval = p.first.equals(p2.first);
				else retval = (p2.first == null);
				if (retval) {
					if (p.second != null) retval = p.second.equals(p2.second);
					else retval = (p2.second == null);
				}
			}
		}
		return retval;
	}
}
