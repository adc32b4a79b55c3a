// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Comparator;

/**
 * A priority queue ordered by a predicate. top() and pop() give the element e for which
 * predicate.execute(e, other) is false for every other element (with a "greater than"
 * predicate, the smallest). pop() and top() on an empty queue throw InvalidOperationException.
 */
public class PriorityQueue extends QueueStorage
{
	private BinaryPredicate predicate;

	public PriorityQueue(BinaryPredicate predicate)
	{
		super(new java.util.PriorityQueue(11, new PredicateOrder(predicate)));
		this.predicate = predicate;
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

	/** The top element, left in place. */
	public synchronized Object top()
	{
		return first(false);
	}

	/** A PriorityQueue with the same predicate and its own copy of the elements. */
	public synchronized Object clone()
	{
		PriorityQueue copy = new PriorityQueue(predicate);
		copy.storage.addAll(storage);
		return copy;
	}
}
