// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * True when the two references are the same object.
 */
public class IdenticalTo implements BinaryPredicate
{
	public IdenticalTo() {}

	public boolean execute(Object first, Object second)
	{
		return first == second;
	}
}
