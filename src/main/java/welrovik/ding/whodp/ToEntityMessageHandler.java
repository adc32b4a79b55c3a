/*
 * Declares handlers for six message kinds: subscribe, unsubscribe, ping, relinquish, resume and
 * verify. WhoDPMessageHandler extends it along with the session and reply handler interfaces, and
 * SessionManager gives each method an empty default body.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.VerifyMessage;

public interface ToEntityMessageHandler {
  public void subscribeMessage    (SubscribeMessage     aMessage);
  public void unsubscribeMessage  (UnsubscribeMessage   aMessage);
  public void pingMessage         (PingMessage          aMessage);
  public void relinquishMessage   (RelinquishMessage    aMessage);
  public void resumeMessage       (ResumeMessage        aMessage);
  public void verifyMessage       (VerifyMessage        aMessage);
}
