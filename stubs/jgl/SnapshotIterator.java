// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.NoSuchElementException;

/**
 * An iterator over a snapshot of a hash container's items, so changes to the container never
 * disturb it. The base of HashMapIterator and HashSetIterator.
 */
abstract class SnapshotIterator implements ForwardIterator
{
	Object[] items;
	int position;

	SnapshotIterator(Object[] items, int position)
	{
		this.items = items;
		this.position = position;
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
}
