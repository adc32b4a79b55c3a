// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map from keys to values with no duplicate keys. Null keys and values are accepted.
 * put overwrites; add never does (it returns the value already there, or null when it stored
 * the pair). Enumerations and iterators work on a snapshot. Methods are synchronized on the
 * map itself, and public methods work on the storage directly (never through another
 * overridable method), so subclasses see each change exactly once.
 */
public class HashMap extends Dictionary implements Container
{
	private Map storage;
	private boolean identity;

	/** Keys compared with equals() and hashCode(). */
	public HashMap()
	{
		storage = new java.util.HashMap();
	}

	/**
	 * Keys compared by the predicate: IdenticalTo compares references, anything else uses
	 * equals(). Maps allowing duplicate keys are not supported.
	 */
	public HashMap(BinaryPredicate comparator, boolean allowDuplicates, int capacity, float loadRatio)
	{
		if (allowDuplicates)
			throw new IllegalArgumentException("HashMap with duplicate keys is not supported");
		identity = comparator instanceof IdenticalTo;
		storage = identity ? (Map)new IdentityHashMap(capacity) : (Map)new java.util.HashMap(capacity, loadRatio);
	}

	// ---- storage helpers (not overridable) ----

	private Object addPair(Object key, Object value)
	{
		if (storage.containsKey(key))
			return storage.get(key);
		storage.put(key, value);
		return null;
	}

	private Object[] snapshotKeys()
	{
		return storage.keySet().toArray();
	}

	private Object[] snapshotValues()
	{
		return storage.values().toArray();
	}

	private Object[] snapshotPairs()
	{
		Object[] pairs = new Object[storage.size()];
		int i = 0;
		for (Iterator it = storage.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry e = (Map.Entry)it.next();
			pairs[i++] = new Pair(e.getKey(), e.getValue());
		}
		return pairs;
	}

	// ---- Container and Dictionary ----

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

	/** The values, from a snapshot. */
	public synchronized Enumeration elements()
	{
		return new HashMapIterator(snapshotValues());
	}

	/** The keys, from a snapshot. */
	public synchronized Enumeration keys()
	{
		return new HashMapIterator(snapshotKeys());
	}

	/** Iterator over Pair(key, value), from a snapshot. */
	public synchronized ForwardIterator start()
	{
		return new HashMapIterator(snapshotPairs());
	}

	/** Iterator over Pair(key, value), from a snapshot. */
	public synchronized HashMapIterator begin()
	{
		return new HashMapIterator(snapshotPairs());
	}

	/** The value stored under key, or null. */
	public synchronized Object get(Object key)
	{
		return storage.get(key);
	}

	/** Stores the pair, replacing any value under key; returns the previous value or null. */
	public synchronized Object put(Object key, Object value)
	{
		return storage.put(key, value);
	}

	/**
	 * Stores the pair only if key is absent. Returns null if it was stored, otherwise the
	 * value already there (which is kept).
	 */
	public synchronized Object add(Object key, Object value)
	{
		return addPair(key, value);
	}

	/** As add(key, value), with pair a Pair(key, value). */
	public synchronized Object add(Object pair)
	{
		Pair p = (Pair)pair;
		return addPair(p.first, p.second);
	}

	/** Removes key; returns the value it had, or null. */
	public synchronized Object remove(Object key)
	{
		return storage.remove(key);
	}

	/** The values stored under key (none or one), from a snapshot. */
	public synchronized Enumeration values(Object key)
	{
		Object[] found = storage.containsKey(key) ? new Object[] { storage.get(key) } : new Object[0];
		return new HashMapIterator(found);
	}

	/** A plain HashMap with its own copy of the pairs. */
	public synchronized Object clone()
	{
		HashMap copy = new HashMap();
		copy.identity = identity;
		copy.storage = identity ? (Map)new IdentityHashMap(storage) : (Map)new java.util.HashMap(storage);
		return copy;
	}

	public synchronized String toString()
	{
		StringBuffer b = new StringBuffer("HashMap( ");
		Object[] pairs = snapshotPairs();
		for (int i = 0; i < pairs.length; i++)
		{
			if (i > 0)
				b.append(", ");
			b.append(pairs[i]);
		}
		return b.append(" )").toString();
	}
}
