// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Enumeration;
import java.util.LinkedList;

/**
 * A first-in first-out queue. pop() and front() on an empty queue throw
 * InvalidOperationException. Methods are synchronized on the queue itself, and public methods
 * work on the storage directly (never through push or pop), so subclasses overriding those
 * see each change once.
 */
public class Queue implements Container
{
	private LinkedList storage = new LinkedList();

	public Queue() {}

	private void checkNotEmpty()
	{
		if (storage.isEmpty())
			throw new InvalidOperationException("Queue is empty");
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

	/** The elements from front to back, from a snapshot. */
	public synchronized Enumeration elements()
	{
		return new Array(storage.toArray()).begin();
	}

	public synchronized ForwardIterator start()
	{
		return new Array(storage.toArray()).begin();
	}

	/** Adds at the back; returns null. */
	public synchronized Object add(Object object)
	{
		storage.addLast(object);
		return null;
	}

	/** Adds at the back. */
	public synchronized void push(Object object)
	{
		storage.addLast(object);
	}

	/** Removes and returns the front element. */
	public synchronized Object pop()
	{
		checkNotEmpty();
		return storage.removeFirst();
	}

	/** The front element, left in place. */
	public synchronized Object front()
	{
		checkNotEmpty();
		return storage.getFirst();
	}

	/** A plain Queue with its own copy of the elements. */
	public synchronized Object clone()
	{
		Queue copy = new Queue();
		copy.storage.addAll(storage);
		return copy;
	}
}
