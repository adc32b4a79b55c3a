/*
 * Base for message content bodies. readFrom reads a type-name line and builds the matching
 * subclass, passing it the stream so it can read its own data. writeTo starts output with the
 * subclass's type tag.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.BadWDPMsgFmtException;
import welrovik.ding.whodp.entities.WhoDPEntity;
import welrovik.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public abstract class WhoDPData
{
    public abstract void applyTo(WhoDPEntity anEntity);
    
    public static WhoDPData readFrom(DataInputStream aStream) throws IOException
    {
        String line;
        
        line = aStream.readLine();
        // At end of stream readLine returns null, which is reported as an
        // EOFException.
        if (line == null)
        {
            throw new EOFException();
        }
        // Names are matched exactly and case-sensitively; any other line is logged with a stack
        // trace and rejected as a format error.
        if (line.equals("DictDump"))
        {
            return new DictDumpData(aStream);
        }
        if (line.equals("RepliDelta"))
        {
            return new RepliDeltaData(aStream);
        }
        
        Debug.debugln("=================");
        Debug.debugln(line);
        Debug.debugln("=================");
        Debug.printStack();
        Debug.debugln("=================");
        throw new BadWDPMsgFmtException();
    }
    
    public void writeTo(DataOutputStream aStream) throws IOException
    {
        writeTypeTag(aStream);
    }
    
    public abstract void writeTypeTag(DataOutputStream aStream) throws IOException;
}
