package welrovik.util;

/** 
    A Symbol is an identifier that will be used as a key.  it is similar to a "constant string".
    Thus, " mySymbol" will not have the same internal representation as "mySymbol".
*/

public class Symbol
{
    private String _string;


    public Symbol( String string ) 
	{
	// A null string throws NullPointerException here.
	_string= new String( string );
    }

    public String toString() {
	return _string;
    }

    /**
     * Compares the exact text, so case and spaces matter.
     */
    public boolean equals( Object object ) {
	if( object instanceof Symbol && _string!=null  ) {
	    if( _string.equals(((Symbol)object)._string) ) {
		return true;
	    }
	}
	return false;
    }

    public int hashCode() {
	return _string.hashCode();
    }
}
