// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * Two objects held together, with public mutable fields. A HashMap's iterators give its
 * entries as Pairs (first = key, second = value).
 */
public class Pair
{
	public Object first;
	public Object second;

	public Pair(Object first, Object second)
	{
		this.first = first;
		this.second = second;
	}

	public String toString()
	{
		return "Pair( " + first + ", " + second + " )";
	}
}
