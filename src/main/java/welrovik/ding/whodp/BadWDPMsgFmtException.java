/*
 * Unchecked exception type that adds no members to RuntimeException.
 */
package welrovik.ding.whodp;

public class BadWDPMsgFmtException extends RuntimeException {




}
