// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

/**
 * A Container whose elements have positions (Array is the only one here).
 */
public interface Sequence extends Container
{
}
