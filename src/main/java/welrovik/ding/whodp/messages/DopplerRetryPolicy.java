/*
 * Keeps the retry count and the current interval on each message rather than on the policy, so a
 * single policy object holds only its fixed settings. It then decides on resends and shortens the
 * interval by one fixed step after each resend.
 */
package welrovik.ding.whodp.messages;

/* Retry policy whose interval shrinks by retryDecay on each resend, down to a minimum */

public class DopplerRetryPolicy extends MessageRetryPolicy {
    int numberOfRetries;
    int initialRetryInterval;
    int minimumRetryInterval;
    int retryDecay;

    public DopplerRetryPolicy(int numberOfRetries_, int initialRetryInterval_, int minimumRetryInterval_, int retryDecay_) {
	numberOfRetries       = numberOfRetries_;
	initialRetryInterval  = initialRetryInterval_;
	minimumRetryInterval  = minimumRetryInterval_;
	retryDecay            = retryDecay_;
    }

    public void initMessage(WhoDPMessage message) {
	message.setRetries(numberOfRetries);
	// The interval starts one decay step above the initial value, so the first postResend brings
	// it back to the initial value; e.g. initial 1000 and decay 200 give 1200, then 1000, 800 and
	// so on.
	message.setRetryInterval(initialRetryInterval + retryDecay);
    }

    public boolean wantsAnotherRetry(WhoDPMessage message) {
	// A count of zero or below stops resending, so a negative count also ends retries.
	if (message.getRetries() <= 0) return  false;
	return  true;
    }

    /**
     * Each resend uses up one retry and shortens the interval, clamped at the minimum; e.g. with
     * decay 200 and minimum 500, 800 becomes 600, and then 400 is raised to 500.
     */
    public void postResend(WhoDPMessage message) {
	message.setRetries(message.getRetries() - 1);
	int currentRetryInterval = message.getRetryInterval();
	currentRetryInterval -= retryDecay;
	if (currentRetryInterval < minimumRetryInterval) {
	    currentRetryInterval = minimumRetryInterval;
	}
	message.setRetryInterval(currentRetryInterval);
    }

    public int nextRetryInterval(WhoDPMessage message) {
	// Once the count reaches exactly zero, the initial interval is returned instead of the
	// shortened one stored on the message.
	if (message.getRetries() == 0) {
	    return  initialRetryInterval;
	} else {
	    return  message.getRetryInterval();
	}
    }
}
