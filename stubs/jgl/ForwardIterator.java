// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * The iterator a Container gives from start().
 */
public interface ForwardIterator extends InputIterator
{
}
