/*
 * Reply variant whose first line is the original message's return URI, then " / " and the local
 * protocol version. badVersionFor builds a BAD_VERSION reply in this layout.
 */
package welrovik.ding.whodp.messages;

import java.io.DataOutputStream;
import java.io.IOException;

public class NeoReplyMessage extends ReplyMessage {


    public NeoReplyMessage(WhoDPMessage original) {
	super(original);
    }


    public static ReplyMessage badVersionFor(WhoDPMessage msg) {
	ReplyMessage result = new NeoReplyMessage(msg);
	result.replyCode = ReplyMessage.BAD_VERSION;
	result.note      = "This person is using older, incompatible software.";
	return  result;
    }


    public void writeFirstLineTo(DataOutputStream out) throws IOException {
	// The original must be an UnknownMessage, or the cast throws; the version written is always
	// the local WHODP_VERSION, whatever the original or any session says.
	out.writeBytes(((UnknownMessage)originalMessage).getReturnURI());
	out.writeBytes( " / " + WhoDPMessage.WHODP_VERSION.toString() );
	out.writeBytes("\n");
    }
}
