// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.NoSuchElementException;

/**
 * A position in an Array. It reads the array live, by index, and never fails because the
 * array changed. As an Enumeration, nextElement() returns the current element and advances.
 */
public class ArrayIterator implements ForwardIterator
{
	private Array array;
	private int position;

	public ArrayIterator(Array array, int index)
	{
		this.array = array;
		this.position = index;
	}

	public int index()
	{
		return position;
	}

	public Object get()
	{
		return array.elementAt(position);
	}

	public void advance()
	{
		position++;
	}

	public boolean atEnd()
	{
		return position >= array.currentSize();
	}

	public boolean hasMoreElements()
	{
		return !atEnd();
	}

	public Object nextElement()
	{
		synchronized (array)
		{
			if (atEnd())
				throw new NoSuchElementException();
			Object object = array.elementAt(position);
			position++;
			return object;
		}
	}

	/** Iterators are equal when they are at the same position of the same array. */
	public boolean equals(Object other)
	{
		return other instanceof ArrayIterator
			&& ((ArrayIterator)other).array == array
			&& ((ArrayIterator)other).position == position;
	}

	public int hashCode()
	{
		return System.identityHashCode(array) + position;
	}
}
