/*
 * Base for in-session messages sent from server to client, reporting the client role and carrying
 * an optional free-text note.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.sessions.Session;

public abstract class ServerToClientMessage extends InSessionMessage
{
    String note;
    
    public Object relativeRole()
    {
        return Session.CLIENT_ROLE;
    }
    
    public String getNote()
    {
        return note;
    }
    
    public void setNote(String aString)
    {
        note = aString;
    }
}
