/*
 * Checked exception for undecodable Base64 input; OID converts it into MalformedOIDException.
 */
package welrovik.util;

/**
 * @file MalformedBase64SourceException.java
 */
public class MalformedBase64SourceException extends Exception
{
	MalformedBase64SourceException()
  	{
    	super();
  	}
  	
  	MalformedBase64SourceException(String msg)
  	{
  		super(msg);
  	}
}
