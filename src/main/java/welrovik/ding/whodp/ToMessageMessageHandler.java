/*
 * Declares the reply-message handler, one of the three interfaces WhoDPMessageHandler joins.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.ReplyMessage;

public interface ToMessageMessageHandler {
  public void replyMessage (ReplyMessage aMessage);
}
