// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.NoSuchElementException;

/**
 * An iterator over a snapshot taken from a HashMap. From begin()/start() the items are
 * Pair(key, value); key() and value() read the current Pair. keys(), elements() and values()
 * use it over plain keys or values.
 */
public class HashMapIterator implements ForwardIterator
{
	private Object[] items;
	private int position;

	HashMapIterator(Object[] items)
	{
		this.items = items;
	}

	public Object get()
	{
		if (atEnd())
			throw new NoSuchElementException();
		return items[position];
	}

	public Object key()
	{
		return ((Pair)get()).first;
	}

	public Object value()
	{
		return ((Pair)get()).second;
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
}
