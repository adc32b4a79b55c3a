package welrovik.util;

/**
 * Top-level Filer exception.
 */
public class FilerException extends Exception
{
    /**
     * Package-private constructors: only welrovik.util classes can create this exception.
     */
    FilerException(String message)
    {
	super(message);
    }
    FilerException()
    {
    }
}
