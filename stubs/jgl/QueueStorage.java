// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Enumeration;

/**
 * What Queue and PriorityQueue share over a java.util.Queue. Methods are synchronized on the
 * container itself, and public methods work on the storage directly (never through push or
 * pop), so subclasses overriding those see each change once. Taking from an empty container
 * throws InvalidOperationException.
 */
abstract class QueueStorage implements Container
{
	java.util.Queue storage;

	QueueStorage(java.util.Queue storage)
	{
		this.storage = storage;
	}

	/** The first element, removed when asked. */
	Object first(boolean remove)
	{
		if (storage.isEmpty())
			throw new InvalidOperationException(getClass().getName() + " is empty");
		return remove ? storage.poll() : storage.peek();
	}

	public synchronized int size()
	{
		return storage.size();
	}

	public synchronized boolean isEmpty()
	{
		return storage.isEmpty();
	}

	public synchronized void clear()
	{
		storage.clear();
	}

	/** The elements, from a snapshot. */
	public synchronized Enumeration elements()
	{
		return new Array(storage.toArray()).begin();
	}

	public synchronized ForwardIterator start()
	{
		return new Array(storage.toArray()).begin();
	}

	/** Same as push; returns null. */
	public synchronized Object add(Object object)
	{
		storage.add(object);
		return null;
	}

	public synchronized void push(Object object)
	{
		storage.add(object);
	}

	/** Removes and returns the first element. */
	public synchronized Object pop()
	{
		return first(true);
	}

	public abstract Object clone();
}
