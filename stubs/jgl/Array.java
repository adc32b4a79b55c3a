// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Enumeration;

/**
 * A growable sequence of objects, indexed from 0, that may hold duplicates and nulls.
 * Methods are synchronized on the array itself, and public methods work on the storage
 * directly (never through another overridable method), so subclasses that override add,
 * insert or remove see each change exactly once.
 */
public class Array implements Sequence
{
	Object[] storage;
	int length;

	/** An empty array. */
	public Array()
	{
		storage = new Object[10];
	}

	/** An array of n null elements (its size is n). */
	public Array(int n)
	{
		if (n < 0)
			throw new IllegalArgumentException("negative size " + n);
		storage = new Object[Math.max(n, 10)];
		length = n;
	}

	/** An array holding the given objects in order. */
	public Array(Object[] objects)
	{
		storage = new Object[Math.max(objects.length, 10)];
		System.arraycopy(objects, 0, storage, 0, objects.length);
		length = objects.length;
	}

	/** A shallow copy of another array. */
	public Array(Array other)
	{
		synchronized (other)
		{
			storage = new Object[Math.max(other.length, 10)];
			System.arraycopy(other.storage, 0, storage, 0, other.length);
			length = other.length;
		}
	}

	// ---- storage helpers (not overridable) ----

	private void ensureCapacity(int needed)
	{
		if (needed > storage.length)
		{
			Object[] bigger = new Object[Math.max(needed, storage.length * 2)];
			System.arraycopy(storage, 0, bigger, 0, length);
			storage = bigger;
		}
	}

	private void checkIndex(int index)
	{
		if (index < 0 || index >= length)
			throw new IndexOutOfBoundsException("index " + index + ", size " + length);
	}

	private void insertAt(int index, Object object)
	{
		if (index < 0 || index > length)
			throw new IndexOutOfBoundsException("index " + index + ", size " + length);
		ensureCapacity(length + 1);
		System.arraycopy(storage, index, storage, index + 1, length - index);
		storage[index] = object;
		length++;
	}

	private Object removeAt(int index)
	{
		checkIndex(index);
		Object old = storage[index];
		System.arraycopy(storage, index + 1, storage, index, length - index - 1);
		storage[--length] = null;
		return old;
	}

	private static boolean same(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	private int firstIndexOf(Object object)
	{
		for (int i = 0; i < length; i++)
			if (same(object, storage[i]))
				return i;
		return -1;
	}

	/** Element at an index, for iterators. */
	synchronized Object elementAt(int index)
	{
		checkIndex(index);
		return storage[index];
	}

	/** Current size, for iterators. */
	synchronized int currentSize()
	{
		return length;
	}

	// ---- Container ----

	public synchronized int size()
	{
		return length;
	}

	public synchronized boolean isEmpty()
	{
		return length == 0;
	}

	public synchronized void clear()
	{
		for (int i = 0; i < length; i++)
			storage[i] = null;
		length = 0;
	}

	/** Appends the object. Returns null. */
	public synchronized Object add(Object object)
	{
		insertAt(length, object);
		return null;
	}

	/** Live enumeration by index, in index order. */
	public synchronized Enumeration elements()
	{
		return new ArrayIterator(this, 0);
	}

	public synchronized ForwardIterator start()
	{
		return new ArrayIterator(this, 0);
	}

	/** A plain Array with its own copy of the elements. */
	public synchronized Object clone()
	{
		return new Array(this);
	}

	// ---- Array ----

	public synchronized ArrayIterator begin()
	{
		return new ArrayIterator(this, 0);
	}

	/** The element at index; IndexOutOfBoundsException if there is none. */
	public synchronized Object at(int index)
	{
		checkIndex(index);
		return storage[index];
	}

	/** Replaces the element at an existing index. */
	public synchronized void put(int index, Object object)
	{
		checkIndex(index);
		storage[index] = object;
	}

	/** Inserts before index; index == size() appends. */
	public synchronized void insert(int index, Object object)
	{
		insertAt(index, object);
	}

	/** Removes the element at index, shifting the rest down, and returns it. */
	public synchronized Object remove(int index)
	{
		return removeAt(index);
	}

	/** Removes every element equal to object; returns how many were removed. */
	public synchronized int remove(Object object)
	{
		int kept = 0;
		for (int i = 0; i < length; i++)
			if (!same(object, storage[i]))
				storage[kept++] = storage[i];
		int removed = length - kept;
		for (int i = kept; i < length; i++)
			storage[i] = null;
		length = kept;
		return removed;
	}

	/** Removes the element at the iterator's position and returns it. */
	public synchronized Object remove(ArrayIterator position)
	{
		return removeAt(position.index());
	}

	public synchronized boolean contains(Object object)
	{
		return firstIndexOf(object) >= 0;
	}

	/** Index of the first element equal to object, or -1. */
	public synchronized int indexOf(Object object)
	{
		return firstIndexOf(object);
	}

	public synchronized Object front()
	{
		checkIndex(0);
		return storage[0];
	}

	public synchronized Object back()
	{
		checkIndex(length - 1);
		return storage[length - 1];
	}

	public synchronized String toString()
	{
		StringBuffer b = new StringBuffer("Array( ");
		for (int i = 0; i < length; i++)
		{
			if (i > 0)
				b.append(", ");
			b.append(storage[i]);
		}
		return b.append(" )").toString();
	}
}
