// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A hashed set. By default elements match by equals(); built with IdenticalTo they match by
 * reference. Built to allow duplicates it is a counted multiset: every add is kept, size()
 * counts them all and remove(iterator) takes out one. Enumerations and iterators work on a
 * snapshot. Methods are synchronized on the set itself, and public methods work on the
 * storage directly (never through another overridable method).
 */
public class HashSet implements Container
{
	// Each key maps to the Vector of the stored elements that match it.
	private Map buckets;
	private boolean identity;
	private boolean allowDuplicates;
	private int count;

	/** A set matching by equals(), without duplicates. */
	public HashSet()
	{
		buckets = new java.util.HashMap();
	}

	/** IdenticalTo matches by reference, anything else by equals(). */
	public HashSet(BinaryPredicate comparator, boolean allowDuplicates, int capacity, float loadRatio)
	{
		this.identity = comparator instanceof IdenticalTo;
		this.allowDuplicates = allowDuplicates;
		buckets = identity ? (Map)new IdentityHashMap(capacity) : (Map)new java.util.HashMap(capacity, loadRatio);
	}

	// ---- storage helpers (not overridable) ----

	private boolean matches(Object a, Object b)
	{
		if (identity)
			return a == b;
		return a == null ? b == null : a.equals(b);
	}

	private Object[] snapshot()
	{
		Object[] all = new Object[count];
		int i = 0;
		for (Iterator it = buckets.values().iterator(); it.hasNext(); )
		{
			Vector bucket = (Vector)it.next();
			for (int j = 0; j < bucket.size(); j++)
				all[i++] = bucket.elementAt(j);
		}
		return all;
	}

	// ---- Container ----

	public synchronized int size()
	{
		return count;
	}

	public synchronized boolean isEmpty()
	{
		return count == 0;
	}

	public synchronized void clear()
	{
		buckets.clear();
		count = 0;
	}

	/** The elements (duplicates included), from a snapshot. */
	public synchronized Enumeration elements()
	{
		return new HashSetIterator(this, snapshot(), 0);
	}

	public synchronized ForwardIterator start()
	{
		return new HashSetIterator(this, snapshot(), 0);
	}

	/**
	 * Without duplicates: if a matching element is present the set is unchanged and that
	 * element is returned, otherwise object is added and null returned. With duplicates:
	 * object is always added and null returned.
	 */
	public synchronized Object add(Object object)
	{
		Vector bucket = (Vector)buckets.get(object);
		if (bucket == null)
		{
			bucket = new Vector(1);
			buckets.put(object, bucket);
		}
		else if (!allowDuplicates)
			return bucket.elementAt(0);
		bucket.addElement(object);
		count++;
		return null;
	}

	/** A plain HashSet with the same rules and its own copy of the elements. */
	public synchronized Object clone()
	{
		HashSet copy = new HashSet();
		copy.identity = identity;
		copy.allowDuplicates = allowDuplicates;
		copy.buckets = identity ? (Map)new IdentityHashMap() : (Map)new java.util.HashMap();
		for (Iterator it = buckets.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry e = (Map.Entry)it.next();
			copy.buckets.put(e.getKey(), ((Vector)e.getValue()).clone());
		}
		copy.count = count;
		return copy;
	}

	// ---- HashSet ----

	public synchronized HashSetIterator begin()
	{
		return new HashSetIterator(this, snapshot(), 0);
	}

	/** The past-the-end iterator. */
	public synchronized HashSetIterator end()
	{
		Object[] all = snapshot();
		return new HashSetIterator(this, all, all.length);
	}

	/** An iterator at an element matching object, or equal to end() if there is none. */
	public synchronized HashSetIterator find(Object object)
	{
		Object[] all = snapshot();
		int i = 0;
		while (i < all.length && !matches(object, all[i]))
			i++;
		return new HashSetIterator(this, all, i);
	}

	/** A stored element matching object, or null. */
	public synchronized Object get(Object object)
	{
		Vector bucket = (Vector)buckets.get(object);
		return bucket == null ? null : bucket.elementAt(0);
	}

	/** Removes every element matching object; returns one of them, or null if none. */
	public synchronized Object remove(Object object)
	{
		Vector bucket = (Vector)buckets.remove(object);
		if (bucket == null)
			return null;
		count -= bucket.size();
		return bucket.elementAt(0);
	}

	/** Removes exactly the one element the iterator is at; returns it, or null if at the end. */
	public synchronized Object remove(HashSetIterator position)
	{
		if (position.owner() != this || position.atEnd())
			return null;
		Object object = position.get();
		Vector bucket = (Vector)buckets.get(object);
		if (bucket == null)
			return null;
		for (int i = 0; i < bucket.size(); i++)
		{
			if (bucket.elementAt(i) == object)
			{
				bucket.removeElementAt(i);
				count--;
				if (bucket.isEmpty())
					buckets.remove(object);
				return object;
			}
		}
		return null;
	}

	public synchronized String toString()
	{
		StringBuffer b = new StringBuffer("HashSet( ");
		Object[] all = snapshot();
		for (int i = 0; i < all.length; i++)
		{
			if (i > 0)
				b.append(", ");
			b.append(all[i]);
		}
		return b.append(" )").toString();
	}
}
