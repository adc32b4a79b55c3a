/*
 * Client-to-server RES message that ends its session; before sending, it runs the superclass setup
 * and then tells the session, which must be an AssumptionSession, that the resume was sent.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.AssumptionSession;

public class ResumeMessage extends ClientToServerMessage
{
    public void dispatchTo(WhoDPMessageHandler anDispatcher)
    {
        anDispatcher.resumeMessage(this);
    }
    
    public String methodTag()
    {
        return "RES";
    }
    
    public boolean endsSession()
    {
        return true;
    }
    
    public void presendSetup()
    {
        super.presendSetup();
        ((AssumptionSession) session).resumeSent();
    }
}
