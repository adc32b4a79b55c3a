/*
 * Represents a message whose method tag is not recognised; it dispatches nowhere and writes
 * nothing. Its first line is always consumed. If a non-empty tag was given and the line has three
 * tokens, the second and third are kept as a return URI and protocol version, and the message is
 * marked corrupt. It counts as nouveau when that version is valid and at least WDP/0.90 with a
 * non-empty URI. Being nouveau turns on a version mismatch, selects a NeoReplyMessage bad-version
 * reply, and allows replying once a peer address exists.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.util.ProtoVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class UnknownMessage extends WhoDPMessage
{
    public static ProtoVersion NOUVEAU_VERSION = new ProtoVersion("WDP/0.90");
    String tag;
    String returnURI;
    ProtoVersion proto;

    public UnknownMessage()
    {
    }

    public UnknownMessage(String aTag)
    {
        tag = aTag;
    }

    public String getReturnURI()
    {
        return returnURI;
    }

    public void dispatchTo(WhoDPMessageHandler anDispatcher)
    {
    }

    public void readFirstLineFrom(DataInputStream aStream) throws IOException
    {
        String line;
        StringTokenizer tokens;
        line = aStream.readLine();
        // The line is read even when no tag is set, so the stream stays positioned past it.
        if (tag == null)
        {
            return;
        }
        if (tag.length() == 0)
        {
            return;
        }
        tokens = new StringTokenizer(line);
        if (tokens.countTokens() == 3)
        {
            readNouveauFirstLine(tokens);
        }
    }

    private void readNouveauFirstLine(StringTokenizer tokens)
    {
        // The first token is skipped: a line X uri WDP/0.91 yields return URI uri and version
        // WDP/0.91.
        tokens.nextToken();
        returnURI = tokens.nextToken();
        proto = new ProtoVersion(tokens.nextToken());
        corrupt = true;
    }

    public boolean isNouveau()
    {
        if (proto == null)
        {
            return false;
        }
        if (!proto.valid)
        {
            return false;
        }
        if (returnURI == null)
        {
            return false;
        }
        if (returnURI.length() == 0)
        {
            return false;
        }
        if (proto.laterThanOrEquals(NOUVEAU_VERSION))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean versionMismatch()
    {
        return isNouveau();
    }

    @Override
    public ReplyMessage badVersionReply()
    {
        if (isNouveau())
        {
            return NeoReplyMessage.badVersionFor(this);
        }
        return ReplyMessage.badVersionFor(this);
    }

    @Override
    public boolean canBeRepliedTo()
    {
        if (super.canBeRepliedTo())
        {
            return true;
        }
        if (peerAddress == null)
        {
            return false;
        }
        if (isNouveau())
        {
            return true;
        }
        return false;
    }

    public void writeFirstLineTo(DataOutputStream aStream) throws IOException
    {
    }

    public void writeHeadersAndContentTo(DataOutputStream aStream) throws IOException
    {
    }

    public String methodTag()
    {
        return "";
    }

    public Object relativeRole()
    {
        return null;
    }
}
