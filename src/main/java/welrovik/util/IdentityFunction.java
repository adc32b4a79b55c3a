package welrovik.util;

import jgl.UnaryFunction;

/**
 * UnaryFunction that returns the object given to execute().
 */
public class IdentityFunction implements UnaryFunction
{
    /**
     * Does nothing but return passed in object.
     */
    public Object execute( Object obj)
    {
	// Returns the same reference, null included.
	return obj;
    }
}
