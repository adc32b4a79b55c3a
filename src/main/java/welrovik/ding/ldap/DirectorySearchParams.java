/*
 * Collects search criteria (attribute, value, modifier) and renders them as an LDAP filter string
 * through toString. The alias arrays serve two purposes: their first entries name the attributes
 * used in filters, and all entries are compared case-insensitively when results are read back.
 */
package welrovik.ding.ldap;

import java.util.Enumeration;

import jgl.Array;

public class DirectorySearchParams
{
    // Modifiers
    public static final int CONTAINS_MOD = 0;
    public static final int IS_MOD = 1;
    public static final int STARTS_MOD = 2;
    public static final int ENDS_MOD = 3;
    public static final int SIMILAR_MOD = 4;

    // LDAP attribute keys with which we're concerned
    public static final String[] LAST_NAME_FLD = { "sn", "surname" };
    public static final String[] FIRST_NAME_FLD = { "givenname" };
    public static final String[] NAME_FLD = { "cn", "commonname" };
    public static final String[] PHONE_FLD = { "telephoneNumber" };
    public static final String[] EMAIL_FLD = { "mail" };
    public static final String[] ORG_FLD = { "o", "organizationname" };
    public static final String[] WHODP_FLD = { "whodp" };

    // Criteria
    private Array _crit;

    public DirectorySearchParams()
    {
        _crit = new Array();
    }

    public void addCriterion( String name, String value, int mod )
    {
        _crit.add( new DirectorySearchCriterion( name, value, mod ) );
    }

    public String toString()
    {
        // A single criterion is returned as is; several criteria are
        // ANDed together with "(&...)"; with none, every entry matches.
        if ( _crit.size() > 0 )
        {
            // With two criteria, name and mail, the result is "(&" followed by each criterion's
            // own text and ")".
            if ( _crit.size() == 1 ) // just return it
                return _crit.front().toString();

            StringBuffer sb = new StringBuffer();
            sb.append( "(&" );

            Enumeration e = _crit.elements();
            while( e.hasMoreElements() )
                sb.append( ( (DirectorySearchCriterion) e.nextElement() ).toString() );

            sb.append( ")" );
            return sb.toString();
        }
        else
            return "(objectclass=*)";
        
    }
}
