// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * A position in a snapshot taken from a HashSet. Two iterators are equal when they belong to
 * the same set and are both at the end, or both at the same element.
 */
public class HashSetIterator extends SnapshotIterator
{
	private HashSet set;

	HashSetIterator(HashSet set, Object[] items, int position)
	{
		super(items, position);
		this.set = set;
	}

	HashSet owner()
	{
		return set;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof HashSetIterator))
			return false;
		HashSetIterator that = (HashSetIterator)other;
		if (that.set != set || that.atEnd() != atEnd())
			return false;
		return atEnd() || that.get() == get();
	}

	public int hashCode()
	{
		return atEnd() ? System.identityHashCode(set) : System.identityHashCode(get());
	}
}
