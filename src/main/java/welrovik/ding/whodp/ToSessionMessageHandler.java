/*
 * Declares handlers for update, desubscribe and depublish messages; WhoDPPeer handles each by
 * passing the message to the matching session.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;

public interface ToSessionMessageHandler {
  public void updateMessage      (UpdateMessage       aMessage);
  public void desubscribeMessage (DesubscribeMessage  aMessage);
   public void depublishMessage   (DepublishMessage    aMessage);
}
