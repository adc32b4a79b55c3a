// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * Thrown when an operation is not possible, e.g. pop() on an empty queue. Unchecked.
 */
public class InvalidOperationException extends RuntimeException
{
	public InvalidOperationException() {}

	public InvalidOperationException(String message)
	{
		super(message);
	}
}
