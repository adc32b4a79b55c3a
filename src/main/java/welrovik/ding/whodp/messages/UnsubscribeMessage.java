/*
 * Client-to-server UNS message that ends its session; before sending, it tells the session, which
 * must be a SubscribingSession, that the unsubscribe was sent.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.SubscribingSession;

public class UnsubscribeMessage extends ClientToServerMessage
{
    public void dispatchTo(WhoDPMessageHandler anDispatcher)
    {
        anDispatcher.unsubscribeMessage(this);
    }
    
    public String methodTag()
    {
        return "UNS";
    }
    
    public boolean endsSession()
    {
        return true;
    }
    
    public void presendSetup()
    {
        super.presendSetup();
        ((SubscribingSession) session).unsubscribeSent();
    }
}
