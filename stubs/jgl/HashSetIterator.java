// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.NoSuchElementException;

/**
 * A position in a snapshot taken from a HashSet. Two iterators are equal when they belong to
 * the same set and are both at the end, or both at the same element.
 */
public class HashSetIterator implements ForwardIterator
{
	private HashSet set;
	private Object[] items;
	private int position;

	HashSetIterator(HashSet set, Object[] items, int position)
	{
		this.set = set;
		this.items = items;
		this.position = position;
	}

	HashSet owner()
	{
		return set;
	}

	public Object get()
	{
		if (atEnd())
			throw new NoSuchElementException();
		return items[position];
	}

	public void advance()
	{
		position++;
	}

	public boolean atEnd()
	{
		return position >= items.length;
	}

	public boolean hasMoreElements()
	{
		return !atEnd();
	}

	public Object nextElement()
	{
		Object item = get();
		position++;
		return item;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof HashSetIterator))
			return false;
		HashSetIterator that = (HashSetIterator)other;
		if (that.set != set || that.atEnd() != atEnd())
			return false;
		return atEnd() || that.get() == get();
	}

	public int hashCode()
	{
		return atEnd() ? System.identityHashCode(set) : System.identityHashCode(get());
	}
}
