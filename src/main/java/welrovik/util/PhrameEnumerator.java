package welrovik.util;

import java.util.Enumeration;

import jgl.Pair;

/*
	Phrame Enumerator: enumerates the slots of a Phrame as keys,
	values or pairs.

	Interface:
	------------------

	Enum = new PhrameEnumerator(myEnum, PAIRS) 
						--- returns Pairs of <key, value>
	Enum = new PhrameEnumerator(myEnum, KEYS_ONLY) 
						--- returns keys as Strings, or Integers for positional slots
	Enum = new PhrameEnumerator(myEnum, VALUES_ONLY)
						--- returns values only

 */

public class PhrameEnumerator
	implements Enumeration {

	public static final int KEYS_ONLY = 0;
	public static final int VALUES_ONLY = 1;
	public static final int PAIRS = 2;

	private Enumeration _enum;
	private int _what;
	private int _pos;
	
	PhrameEnumerator(Enumeration enumr, int what) {
		_what = what;
		_enum = enumr;
		_pos = 0;		// position of the next slot
	}

	public boolean hasMoreElements() {
		return _enum.hasMoreElements();
	}

	public Object nextElement() {
		Object retval = null;
		Object element = _enum.nextElement();
		boolean isPair = (element instanceof Pair);
		switch (_what) {
			case KEYS_ONLY:
				if (isPair) // name keyed slot
					retval = ((Pair)element).first;
				// A Pair with a null key is also reported by position.
				if (retval == null) // positional slot
					retval = new Integer(_pos);
				break;
			case VALUES_ONLY:
				if (!isPair) // positional slot
					retval = element;
				else
					retval = ((Pair)element).second;
				break;
			// Positional slots are wrapped in a new Pair of index and value, so every element
			// returned is a Pair.
			case PAIRS:
				if (isPair)
					retval = element;
				else
					retval = new Pair(new Integer(_pos), element);
				break;
		}
		// Advances for named slots too, so positional keys are indices into the full slot list;
		// for [a:1, x] the keys are "a" and 1.
		_pos++;
		return retval;
	}
}
