// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.LinkedList;

/**
 * A first-in first-out queue: push adds at the back, pop and front take the front. pop() and
 * front() on an empty queue throw InvalidOperationException.
 */
public class Queue extends QueueStorage
{
	public Queue()
	{
		super(new LinkedList());
	}

	/** The front element, left in place. */
	public synchronized Object front()
	{
		return first(false);
	}

	/** A plain Queue with its own copy of the elements. */
	public synchronized Object clone()
	{
		Queue copy = new Queue();
		copy.storage.addAll(storage);
		return copy;
	}
}
