/*
 * Retry strategy: set up a message's retry state, decide on another resend, update state after
 * one, and give the next wait.
 */
package welrovik.ding.whodp.messages;

public abstract class MessageRetryPolicy {
    public abstract void initMessage(WhoDPMessage message);

    public abstract boolean wantsAnotherRetry(WhoDPMessage message);

    public abstract void postResend(WhoDPMessage message);

    public abstract int nextRetryInterval(WhoDPMessage message);
}
