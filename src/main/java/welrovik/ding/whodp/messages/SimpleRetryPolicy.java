/*
 * Retry policy with a fixed count and a fixed interval. initMessage stores both on the message,
 * each resend lowers the count by one, and retries stop once it reaches zero or below, so a count
 * of 3 allows three resends.
 */
package welrovik.ding.whodp.messages;

public class SimpleRetryPolicy extends MessageRetryPolicy
{
    int numberOfRetries;
    int retryInterval;

    public SimpleRetryPolicy(int times, int timeFrame)
    {
        numberOfRetries = times;
        retryInterval = timeFrame;
    }

    public void initMessage(WhoDPMessage tracker)
    {
        tracker.setRetries(numberOfRetries);
        tracker.setRetryInterval(retryInterval);
    }

    public boolean wantsAnotherRetry(WhoDPMessage tracker)
    {
        if (tracker.getRetries() <= 0)
        {
            return false;
        }
        return true;
    }

    public void postResend(WhoDPMessage tracker)
    {
        tracker.setRetries(tracker.getRetries() - 1);
    }

    public int nextRetryInterval(WhoDPMessage tracker)
    {
        // The interval never changes between attempts.
        return retryInterval;
    }
}
