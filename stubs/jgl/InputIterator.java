// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Enumeration;

/**
 * An iterator that can read the current element and step forward. It is also an Enumeration:
 * nextElement() returns the current element and then advances.
 */
public interface InputIterator extends Enumeration
{
	Object get();
	void advance();
	boolean atEnd();
}
