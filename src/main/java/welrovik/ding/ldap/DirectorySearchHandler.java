package welrovik.ding.ldap;

import java.util.Enumeration;

/**
 * Callback for DirectoryService.lookup. The dialog passes itself as the handler.
 */
public interface DirectorySearchHandler
{
    /**
     * Provide results from a directory search.
     * The actual contents of the result are specific
     * to the DirectoryService instance.
     */
    public void searchComplete( Enumeration results );

    /**
     * The dialog shows reason to the user as an error alert.
     */
    public void searchFailed( String reason );
}
