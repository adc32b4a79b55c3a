// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * An iterator over a snapshot taken from a HashMap. From begin()/start() the items are
 * Pair(key, value); key() and value() read the current Pair. keys(), elements() and values()
 * use it over plain keys or values.
 */
public class HashMapIterator extends SnapshotIterator
{
	HashMapIterator(Object[] items)
	{
		super(items, 0);
	}

	public Object key()
	{
		return ((Pair)get()).first;
	}

	public Object value()
	{
		return ((Pair)get()).second;
	}
}
