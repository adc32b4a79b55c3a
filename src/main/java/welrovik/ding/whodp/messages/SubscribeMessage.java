/*
 * SUB message that opens a subscribing session, defaulting its retry policy to a shared
 * DopplerRetryPolicy.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.SubscribingSession;

public class SubscribeMessage extends SessionInitiatingMessage
{
    public static MessageRetryPolicy SubscribeRetryPolicy = new DopplerRetryPolicy(8, 8000, 4000, 1000);

    protected MessageRetryPolicy getRetryPolicy()
    {
        // Fills in the shared default only when no policy was set, then leaves the lookup to the
        // superclass.
        if (retryPolicy == null)
        {
            retryPolicy = SubscribeRetryPolicy;
        }
        return super.getRetryPolicy();
    }

    public void dispatchTo(WhoDPMessageHandler anDispatcher)
    {
        anDispatcher.subscribeMessage(this);
    }

    public String methodTag()
    {
        return "SUB";
    }

    public void replyMessage(ReplyMessage aMessage)
    {
        // Only a non-error reply confirms the subscription on the session; the superclass handling
        // runs for every reply.
        if (!aMessage.isError())
        {
            ((SubscribingSession) getSession()).subscriptionConfirmed(aMessage);
        }
        super.replyMessage(aMessage);
    }
}
