// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * A function of one object.
 */
public interface UnaryFunction
{
	Object execute(Object object);
}
