/*
 * Base for messages sent within an established session and addressed to a target entity.
 * presendSetup copies the entity ID from the session, and the first line carries that ID. The
 * headers follow in fixed order: confirmation and sequence numbers, an optional note and
 * generation, version-gated extra fields, and then the content after a blank line.
 */
package welrovik.ding.whodp.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class InSessionMessage extends WhoDPMessage {
    public Integer targetEntityID;

    public void presendSetup() {
	// The ID is assigned before the inherited setup runs.
	targetEntityID = session.getEntityID();
	super.presendSetup();
    }

    public Integer getTargetEntityID() {
	return  targetEntityID;
    }

    public void setTargetEntityID(Integer ei) {
	targetEntityID = ei;
    }

    public void readFirstLineFrom(DataInputStream in) throws IOException {
	targetEntityID = new Integer(readHeaderIntFrom(in));
    }

    public void writeFirstLineTo(DataOutputStream out) throws IOException {
	// The ID is written as four raw bytes by writeInt, not as digits; targetEntityID must already
	// be set or read, or intValue throws NullPointerException.
	out.writeInt(targetEntityID.intValue());
	out.writeBytes("\n");
    }

    public void writeHeadersAndContentTo(DataOutputStream out) throws IOException {
	// CN and SN are always written, as raw four-byte ints.
	out.writeBytes("CN:");
	out.writeInt(getConfirmationNumber());
	out.writeBytes("\n");
	out.writeBytes("SN:");
	out.writeInt(getSequenceNumber());
	out.writeBytes("\n");
	if (getNote() != null) {
	    out.writeBytes("N:");
	    out.writeBytes(getNote());
	    out.writeBytes("\n");
	}
	// A generation of zero counts as unset and is left out.
	if (getWhodpGeneration() != 0) {
	    out.writeBytes("UG:");
	    out.writeInt(getWhodpGeneration());
	    out.writeBytes("\n");
	}
	// Extra fields are written only when effectiveVersionAfter("WDP/0.84") holds.
	if (effectiveVersionAfter("WDP/0.84")) {
	    writeOtherFieldsTo(out);
	}
	// The blank line separates the headers from the body that writeData emits; with no content,
	// neither is written.
	if (getContent() != null) {
	    out.writeBytes("\n");
	    writeData(out);
	}
    }
}
