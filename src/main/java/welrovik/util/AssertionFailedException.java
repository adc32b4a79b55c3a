/*
 * Unchecked exception for a failed assertion, with or without a message.
 */
package welrovik.util;

public class AssertionFailedException extends RuntimeException {

   public AssertionFailedException(String msg) {
      super(msg);
   }
   
   public AssertionFailedException() {
      super();
   }
}
