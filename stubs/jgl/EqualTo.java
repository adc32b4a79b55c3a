// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * True when the two objects are equal by equals() (two nulls are equal).
 */
public class EqualTo implements BinaryPredicate
{
	public EqualTo() {}

	public boolean execute(Object first, Object second)
	{
		return first == null ? second == null : first.equals(second);
	}
}
