/*
 * Tracks outgoing messages by confirmation number and resends each one on a schedule until a reply
 * arrives or the message declines further retries. Incoming replies are matched to their waiting
 * original in immediateProcessing, which cancels the retry and links the two for replyMessage.
 * Replies this side sends are cached under the message they answer, so a repeated request can be
 * answered through tryReplyCache, with oldest-first eviction. Panic tracking counts non-reply
 * messages whose timestamps trail the newest seen timestamp by more than panicLag.
 */
package welrovik.ding.whodp;

import welrovik.ding.util.QueuedAction;
import welrovik.ding.whodp.messages.ReplyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.util.Debug;

import java.util.Random;

import jgl.HashMap;

public class MessageManager implements ToMessageMessageHandler {

    WhoDPService service;

    int nextMessageConfirmationNumber;
    HashMap messages;

    //  Panic controls

    public static final int DEFAULT_PANIC_LAG = 8000;
    private int panicLag = DEFAULT_PANIC_LAG;
    private int panicCount;
    /**
     * Read-and-reset: returns the count since the previous call and sets it back to zero.
     */
    public int panicCount () {
        int current = panicCount;
        panicCount = 0;
        return  current;
    }

    //  Message time stamp maintenance

    private long latestMessageTime;

    public MessageManager(WhoDPService service) {
        this.service = service;
        messages = new HashMap();
        // Starts at a non-negative multiple of 10000. For example, nextInt -123456789 divides to
        // -12345, multiplies to -123450000 and is negated to 123450000.
        nextMessageConfirmationNumber =
                new Random().nextInt() / 10000 * 10000;
        if (nextMessageConfirmationNumber < 0)
            nextMessageConfirmationNumber = -nextMessageConfirmationNumber;
    }

    public synchronized void send (WhoDPMessage msg) {
        msg.setConfirmationNumber(nextMessageConfirmationNumber);
        nextMessageConfirmationNumber++;
        // The message is registered before its first send, so a reply that arrives at once finds
        // its original.
        awaitReplyFor(msg);
        trySend(msg);
    }

    public void retry (Integer confirmationNumber) {
        WhoDPMessage msg = (WhoDPMessage)
                messages.get(confirmationNumber);
        // Absent once a reply has been matched or the message gave up, so a late retry does
        // nothing.
        if (msg == null)
            return;
        trySend(msg);
    }

    private void trySend (WhoDPMessage msg) {
        // The first transmission from send passes through this same check and postResend.
        if (!msg.wantsAnotherRetry()) {
            stopAwaitingReplyFor(msg);
            msg.sendFailed();
            return;
        }
        service.resendSimple(msg);
        msg.postResend();
        queueRetryFor(msg);
    }

    private void awaitReplyFor (WhoDPMessage msg) {
        messages.add(msg.getConfirmationNumber(), msg);
    }

    private void stopAwaitingReplyFor (WhoDPMessage msg) {
        // Cancelling the retrier turns its already queued action into a no-op.
        msg.retrier.cancel();
        messages.remove(msg.getConfirmationNumber());
    }

    private void queueRetryFor (WhoDPMessage msg) {
        service.scheduleAction(retryActionFor(msg), retryTimeFor(msg));
    }

    private QueuedAction retryActionFor(WhoDPMessage msg) {
        return  new RetryWhoDPMessageAction(this, msg);
    }

    private long retryTimeFor (WhoDPMessage msg) {
        // Absolute due time: a current time of 1000000 plus an interval of 2000 schedules the
        // retry at 1002000.
        return  System.currentTimeMillis() + msg.nextRetryInterval();
    }

    public void replyMessage (ReplyMessage reply) {
        reply.originalMessage.replyMessage(reply);
    }

        // matches a reply to its original message; true if no original awaits it
    public synchronized boolean immediateProcessing (WhoDPMessage msg) {
        // Every message, replies included, sets the reference time that panic compares against.
        latestMessageTime = msg.getTimestamp();

        if (!(msg instanceof ReplyMessage))
            return  false;
        ReplyMessage reply = (ReplyMessage) msg;

        Integer confirmationNumber = reply.getTargetMessageNumber();
        WhoDPMessage original = (WhoDPMessage)
                messages.get(confirmationNumber);
        if (original == null)
            return  true;
        // Linking the reply to its original here is what lets replyMessage forward it later.
        reply.originalMessage = original;
        stopAwaitingReplyFor (original);
        return  false;
    }

    public synchronized boolean tryReplyCache (WhoDPMessage msg) {
        ReplyMessage reply = (ReplyMessage)
                cachedReplies.get(msg);
        if (reply != null) {
            service.resendSimple(reply);
            return  true;
        }
        return  false;
    }

    public boolean panic (WhoDPMessage msg) {
        if (msg instanceof ReplyMessage)
            return  false;
        // Example with the 8000 default: a latest stamp of 20000 and a message stamp of 11000 give
        // a lag of 9000, so the message panics and is counted.
        if (latestMessageTime - msg.getTimestamp() > panicLag) {
            panicCount++;
            return  true;
        }
        return  false;
    }

        //  reply caching control methods

    private static final int DEFAULT_MAX_REPLY_CACHE_SIZE = 100;

    private int replyCacheMaxSize = DEFAULT_MAX_REPLY_CACHE_SIZE;

    /**
     * A smaller limit takes effect at the next cacheReply, which evicts down to it.
     */
    public void setReplyCacheMaxSize (int maxSize) {
        replyCacheMaxSize = maxSize;
    }

    /**
     * Ends of a list chained through followupMessage, oldest first, which sets the eviction order.
     */
    private ReplyMessage oldestReply;
    private ReplyMessage newestReply;

    private HashMap cachedReplies = new HashMap();

    public void cacheReply (ReplyMessage reply) {

        Object orig = cachedReplies.add(
                reply.originalMessage, reply);

        // A non-null result means a reply for that original is already cached. The new reply is
        // logged and is not linked into the eviction list.
        if (orig != null) {
            Debug.println("DUP add: " + reply.displayString());
            Debug.println("   orig: " + ((WhoDPMessage) orig).displayString());
            Debug.printStack();
            return;
        }

        // Runs after the new entry is in the map but before it joins the list, so eviction starts
        // from the oldest earlier reply. At a limit of 100, the 101st entry evicts exactly one.
        while (cachedReplies.size() > replyCacheMaxSize) {
            cachedReplies.remove(oldestReply.originalMessage);
            oldestReply = (ReplyMessage) oldestReply.followupMessage;
        }

        if (newestReply != null) {
            newestReply.followupMessage = reply;
        }
        newestReply = reply;

        if (oldestReply == null) {
            oldestReply = reply;
        }

    }

}
