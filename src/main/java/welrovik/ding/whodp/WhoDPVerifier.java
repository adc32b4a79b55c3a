/*
 * Holds a back-reference to the service and implements the to-entity callbacks for subscribe,
 * unsubscribe, ping, relinquish, resume and verify messages; the service builds one in initialize
 * and keeps it in its verifier field.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;

// Generally, nothing here is implemented.
public class WhoDPVerifier implements ToEntityMessageHandler {
  public WhoDPService service;
  /**
   * The service passes itself in from initialize, before its socket and threads exist.
   */
  public WhoDPVerifier(WhoDPService service) {
    this.service = service;
  }
  public boolean verifyOriginator(WhoDPMessage msg) {
    return true;
  } // FIXME: never verifies

  public void subscribeMessage(SubscribeMessage msg) {

  }

  public void unsubscribeMessage(UnsubscribeMessage msg) {

  }

  public void pingMessage(PingMessage msg) {

  }

  public void relinquishMessage(RelinquishMessage msg) {
  }

  public void resumeMessage(ResumeMessage msg) {
  }

  public void verifyMessage(VerifyMessage msg) {
  }
}
