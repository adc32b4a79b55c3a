// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Comparator;

/**
 * Sorting of sequences.
 */
public final class Sorting
{
	private Sorting() {}

	/**
	 * Sorts the sequence so that a comes before b when predicate.execute(a, b) is true (a strict
	 * "less than"). The elements are permuted in place in the array's storage, without add,
	 * insert or remove, so a watched array sends no notices. Only Arrays are supported.
	 */
	public static void sort(Sequence sequence, final BinaryPredicate predicate)
	{
		if (!(sequence instanceof Array))
			throw new IllegalArgumentException("Sorting.sort supports only jgl.Array");
		Array array = (Array)sequence;
		synchronized (array)
		{
			java.util.Arrays.sort(array.storage, 0, array.length, new Comparator()
			{
				public int compare(Object a, Object b)
				{
					if (predicate.execute(a, b))
						return -1;
					if (predicate.execute(b, a))
						return 1;
					return 0;
				}
			});
		}
	}
}
