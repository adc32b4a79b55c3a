/*
 * Checked exception LoggerService throws, with the service name, when critvalue isn't an integer.
 */
package welrovik.util;

/** @file MalformedConfigDataException.java
  */

class MalformedConfigDataException extends Exception
{
  public MalformedConfigDataException()
  {
    super();
  }

  public MalformedConfigDataException(String msg)
  {
    super(msg);
  }
}
