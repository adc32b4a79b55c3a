package welrovik.util;

/**
 * An exception indicating that the path in question was incorrect.
 */
public class ConfigBadPathException extends Exception
{
  public ConfigBadPathException() {}
  /**
   * Config passes the offending path string as the message.
   */
  public ConfigBadPathException(String s) {
      super(s);
  }
}
