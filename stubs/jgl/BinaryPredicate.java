// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * A test on two objects.
 */
public interface BinaryPredicate
{
	boolean execute(Object first, Object second);
}
