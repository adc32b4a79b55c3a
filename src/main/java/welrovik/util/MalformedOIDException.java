/*
 * Thrown by OID's string constructor on a missing '#' prefix or undecodable or short data.
 */
package welrovik.util;

/** @file MalformedOIDException.java
  */

public class MalformedOIDException extends Exception
{
  public MalformedOIDException()
  {
    super();
  }

  public MalformedOIDException(String msg)
  {
    super(msg);
  }
}
