/*
 * Session-initiating VER message that only routes itself to the handler's verify callback.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;

public class VerifyMessage extends SessionInitiatingMessage
{
    public void dispatchTo(WhoDPMessageHandler anDispatcher)
    {
        anDispatcher.verifyMessage(this);
    }
    
    public String methodTag()
    {
        return "VER";
    }
}
