/*
 * Server-to-client UPD message that only routes itself to the handler's update callback.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;

public class UpdateMessage extends ServerToClientMessage
{
    public void dispatchTo(WhoDPMessageHandler anDispatcher)
    {
        anDispatcher.updateMessage(this);
    }
    
    public String methodTag()
    {
        return "UPD";
    }
}
