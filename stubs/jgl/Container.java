// Stand-in for the ObjectSpace JGL library: a small working replacement written from this project's callers.
package jgl;

import java.util.Enumeration;

/**
 * A collection of objects. The members are those the project calls through a Container.
 */
public interface Container
{
	int size();
	boolean isEmpty();
	void clear();
	Enumeration elements();
	ForwardIterator start();
	Object add(Object object);
	Object clone();
}
