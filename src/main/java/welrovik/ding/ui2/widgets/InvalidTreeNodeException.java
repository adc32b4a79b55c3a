/*
 * A checked exception type that adds nothing beyond Exception itself.
 */
package welrovik.ding.ui2.widgets;

public class InvalidTreeNodeException extends Exception {

}
