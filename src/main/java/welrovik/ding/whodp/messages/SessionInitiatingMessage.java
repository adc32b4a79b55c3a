/*
 * Base for messages that open a session, so each is sessionless and addressed to the server role.
 * The first line carries the target entity and protocol version. After it come line-based headers
 * for confirmation number and generation, then optional from, verify and domain headers, an
 * extra-field block for versions after WDP/0.84, and any content after a blank line. A version
 * other than WHODP_VERSION counts as a mismatch.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.sessions.Session;
import welrovik.util.ProtoVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import jgl.HashMap;

public abstract class SessionInitiatingMessage extends WhoDPMessage
{
    String targetEntityString;
    String whodpFrom;
    String verifyWhodp;
    /**
     * Starts at this side's version, so a locally built message shows no mismatch until
     * setWhodpVersion replaces it.
     */
    ProtoVersion whodpVersion = WHODP_VERSION;
    boolean versionVerify = false;
    int whodpGeneration;

    public String displayString()
    {
        return super.displayString() + " " + whodpVersion.toString();
    }

    @Override
    public boolean versionMismatch()
    {
        return !(WHODP_VERSION.equals(whodpVersion));
    }

    public Object relativeRole()
    {
        return Session.SERVER_ROLE;
    }

    public int getWhodpGeneration()
    {
        return whodpGeneration;
    }

    public void setWhodpGeneration(int anInt)
    {
        whodpGeneration = anInt;
    }

    public String getTargetEntityString()
    {
        return targetEntityString;
    }

    public void setTargetEntityString(String aString)
    {
        targetEntityString = aString;
    }

    public String getWhodpFrom()
    {
        return whodpFrom;
    }

    public void setWhodpFrom(String aString)
    {
        whodpFrom = aString;
    }

    public String getVerifyWhodp()
    {
        return verifyWhodp;
    }

    public void setVerifyWhodp(String aString)
    {
        verifyWhodp = aString;
    }

    public ProtoVersion getWhodpVersion()
    {
        return whodpVersion;
    }

    public void setWhodpVersion(String aString)
    {
        whodpVersion = new ProtoVersion(aString);
    }

    public void setVersionVerify(boolean aBoolean)
    {
        versionVerify = aBoolean;
    }

    public boolean isSessionless()
    {
        return true;
    }

    public void readFirstLineFrom(DataInputStream aStream) throws IOException
    {
        StringTokenizer tokens;
        // Needs two tokens: a line target WDP/0.85 gives target entity target and version
        // WDP/0.85, and fewer tokens make nextToken throw.
        tokens = new StringTokenizer(aStream.readLine());
        targetEntityString = tokens.nextToken();
        setWhodpVersion(tokens.nextToken());
    }

    public void writeFirstLineTo(DataOutputStream aStream) throws IOException
    {
        aStream.writeBytes(getTargetEntityString());
        aStream.writeBytes(" ");
        aStream.writeBytes(effectiveVersion().toString());
        aStream.writeBytes("\n");
    }

    public void writeHeadersAndContentTo(DataOutputStream aStream) throws IOException
    {
        aStream.writeBytes("CN:");
        // writeInt puts four binary bytes between the text tag and the newline, unlike the text
        // headers.
        aStream.writeInt(getConfirmationNumber());
        aStream.writeBytes("\n");
        aStream.writeBytes("WG:");
        aStream.writeInt(getWhodpGeneration());
        aStream.writeBytes("\n");
        // Null optional headers are left out rather than written empty.
        if (getWhodpFrom() != null)
        {
            aStream.writeBytes("WF:");
            aStream.writeBytes(getWhodpFrom());
            aStream.writeBytes("\n");
        }
        if (getVerifyWhodp() != null)
        {
            aStream.writeBytes("VW:");
            aStream.writeBytes(getVerifyWhodp());
            aStream.writeBytes("\n");
        }
        if (getDomainModel() != null)
        {
            aStream.writeBytes("DN:");
            aStream.writeBytes(getDomainModel());
            aStream.writeBytes("\n");
        }
        // Older effective versions get neither VV nor the extra fields.
        if (effectiveVersionAfter("WDP/0.84"))
        {
            aStream.writeBytes("VV:");
            aStream.writeBytes("\n");
            writeOtherFieldsTo(aStream);
        }
        if (getContent() != null)
        {
            // A blank line separates headers from the body and appears only when there is content.
            aStream.writeBytes("\n");
            writeData(aStream);
        }
    }

    public void preWriteOtherFieldsTo(DataOutputStream aStream) throws IOException
    {
        // The colon opens the extra-field block; SW follows only when the service reports
        // software.
        aStream.writeByte(':');
        if (service.getSoftware() != null)
        {
            writeTypedFieldTo("SW", service.getSoftware(), aStream);
        }
    }

    public HashMap getSuggestedFields()
    {
        // Only dictionary-dump content yields suggested fields; any other content, or none, gives
        // null.
        if (getContent() instanceof DictDumpData)
        {
            return ((DictDumpData) getContent()).getDict();
        }
        return null;
    }
}
