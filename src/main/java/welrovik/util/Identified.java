package welrovik.util;

/**
 * An interface implemented by all objects that employ an OID.
 * Provides local OID for any Identified object.
 */

public interface Identified {

    /**
     * Getter for OID
     */
    public OID getOID();
    
}
