// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * A priority queue ordered by a predicate. top() and pop() give the element e for which
 * predicate.execute(e, other) is false for every other element (with a "greater than"
 * predicate, the smallest). pop() and top() on an empty queue throw InvalidOperationException.
 */
public class PriorityQueue implements Container
{
	private BinaryPredicate predicate;
	private java.util.PriorityQueue storage;

	public PriorityQueue(BinaryPredicate predicate)
	{
		this.predicate = predicate;
		storage = new java.util.PriorityQueue(11, new PredicateOrder(predicate));
	}

	/** Puts first the element that the predicate does not place after any other. */
	private static class PredicateOrder implements Comparator
	{
		private BinaryPredicate predicate;

		PredicateOrder(BinaryPredicate predicate)
		{
			this.predicate = predicate;
		}

		public int compare(Object a, Object b)
		{
			if (predicate.execute(b, a))
				return -1;
			if (predicate.execute(a, b))
				return 1;
			return 0;
		}
	}

	private void checkNotEmpty()
	{
		if (storage.isEmpty())
			throw new InvalidOperationException("PriorityQueue is empty");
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

	/** The elements in no particular order, from a snapshot. */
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

	/** Removes and returns the top element. */
	public synchronized Object pop()
	{
		checkNotEmpty();
		return storage.poll();
	}

	/** The top element, left in place. */
	public synchronized Object top()
	{
		checkNotEmpty();
		return storage.peek();
	}

	/** A PriorityQueue with the same predicate and its own copy of the elements. */
	public synchronized Object clone()
	{
		PriorityQueue copy = new PriorityQueue(predicate);
		copy.storage.addAll(storage);
		return copy;
	}
}
