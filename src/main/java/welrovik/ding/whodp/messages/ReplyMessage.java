/*
 * Reply to a WhoDP message, matched to it by the original's confirmation number and carrying a
 * numeric reply code (only 2xx counts as success) plus optional session-setup headers. A reply can
 * be built from an original, which copies its address, service and sequence number; by factory
 * methods for common errors; from a Phrame; or by cloning onto another message. On the wire, the
 * first line is the target number, with a version added only for replies to session-initiating
 * messages after WDP/0.84, followed by each header that is set, then extra fields and content.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.util.Phrame;
import welrovik.util.ProtoVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import jgl.HashMap;

public class ReplyMessage extends WhoDPMessage {

    /**
     * HTTP-style codes; isError treats only 200 through 299 as success.
     */
    public static final int OK		        = 200;
    public static final int CREATED	        = 201;
    public static final int ACCEPTED	    = 202;
    public static final int MOVED_PERMANENTLY	= 301;
    public static final int MOVED_TEMPORARILY	= 302;
    public static final int BAD_REQUEST		= 400;
    public static final int UNAUTHORIZED	= 401;
    public static final int FORBIDDEN		= 403;
    public static final int NOT_FOUND		= 404;
    public static final int GONE                = 410;
    public static final int SESSIONLESS         = 426;
    public static final int SERVER_ERROR	= 500;
    public static final int NOT_IMPLEMENTED	= 501;
    public static final int SERVICE_UNAVAILABLE	= 503;
    public static final int BAD_VERSION         = 505;

    /**
     * Codes in the 900s lie outside the HTTP range, and isError treats all of them as errors.
     */
    public static final int COMMUNICATIONS_FAILED     = 903;
    public static final int COMMUNICATIONS_OBSOLETE   = 904;
    public static final int COMMUNICATIONS_IMPOSSIBLE = 905;
    public static final int TOO_MANY_RETRIES          = 906;

    public static final int SERVER_CANCELLED = 910;
    public static final int BUG_THRESHOLD_VALUE	= 65535;


    /**
     * Confirmation number of the message being answered; it opens the first line.
     */
    public Integer targetMessageNumber;
    public WhoDPMessage originalMessage;
    public int replyCode;

    /**
     * Set from an incoming reply's first line or by setWhodpVersion; effectiveVersion does not
     * consult it.
     */
    ProtoVersion whodpVersion;

    Integer entityID;
    String domainModel;
    /**
     * Inactivity bounds are held in milliseconds and sent in whole seconds.
     */
    int inactivityMinimum;
    int inactivityMaximum;
    String contentType;
    String contentRole;
    String note;
    int whodpGeneration;
    long verifyExpires;
    String whodpRedirect;
    String whodpCurrent;
    String peercpCurrent;
    int salt;

    public ProtoVersion getWhodpVersion() { return whodpVersion; }
    /**
     * Parses the given string into a ProtoVersion.
     */
    public void setWhodpVersion(String version) { whodpVersion = new ProtoVersion(version); }

    /** The ReplyMessage relies on the originalMessage for version information.
     * For starting messages, it uses the version information in it, for established
     * sessions, it uses the version of the session.
     */
    public ProtoVersion effectiveVersion() {
        if (session == null) {
            if (originalMessage != null && originalIsSessionInitiator()) {
                return ((SessionInitiatingMessage)originalMessage).getWhodpVersion();
            } else {
                // Also reached when there is no original at all, as with replies built by
                // fromPhrame or the code-only constructor.
                return WHODP_VERSION;
            }
        } else {
            return session.getWhodpVersion();
        }
    }

    /**
     * Replies report no relative role, unlike client-to-server messages, which report the server
     * role.
     */
    public Object relativeRole() { return  null;  }

    public String displayString() {
        // Example: a 404 reply to a known original shows "404", two spaces, then the original's
        // display string; without an original, placeholders and the peer's ip:port take its place.
        String result = (String)methodTag();
        if (originalMessage != null) {
            result += "  " + originalMessage.displayString();
        } else {
            result += "  ?  ?" + "  "
                + peerAddress.ip.getHostAddress()
                + ":" + peerAddress.port;
        }
        return result;
    }


    public Phrame toPhrame() {
        // Only the reply code, note, redirect and current value go into the frame, and null
        // strings are omitted.
        Phrame frame = new Phrame();
        frame.set("replyCode", new Integer(replyCode));
        if (getNote() != null)           frame.set("note",getNote());
        if (getWhodpRedirect() != null)  frame.set("whodpRedirect",getWhodpRedirect());
        if (getWhodpCurrent() != null)   frame.set("whodpCurrent",getWhodpCurrent());
        return frame;
    }

    public ReplyMessage() { }

    public static ReplyMessage fromPhrame(Phrame frame) {
        ReplyMessage reply = new ReplyMessage();
        // The frame must hold an Integer replyCode, or unboxing throws NullPointerException; the
        // resulting reply has no original, address or target number.
        reply.replyCode = ((Integer)frame.get("replyCode")).intValue();
        reply.setNote((String)frame.get("note"));
        reply.setWhodpCurrent((String)frame.get("whodpCurrent"));
        reply.setWhodpRedirect((String)frame.get("whodpRedirect"));
        // Unlike toPhrame, a non-null dumpCurrent entry sets the DC extra field to TRUE.
        if (frame.get("dumpCurrent") != null) reply.setOtherField("DC", Boolean.TRUE);
        return reply;
    }

    /**
     * Builds a reply addressed to the given message, with this reply's code, note, redirect,
     * current value, content and session-setup values, so the copy writes the same header lines
     * under a different target number.
     */
    public ReplyMessage cloneFor(WhoDPMessage message) {
	ReplyMessage result = new ReplyMessage(message);
        result.replyCode           = this.replyCode;
	result.setNote(this.getNote());
	result.setWhodpRedirect(this.getWhodpRedirect());
	result.setWhodpCurrent(this.getWhodpCurrent());
	result.setContent(this.getContent());
        // The extra-field map is cloned, not shared, so adding or removing entries on one reply
        // leaves the other's map unchanged; a null map stays null.
        if (otherFields != null) {
            result.setOtherFields((HashMap)otherFields.clone());
        }

	result.setEntityID(          this.getEntityID());
	result.setDomainModel(       this.getDomainModel());
	result.setInactivityMinimum( this.getInactivityMinimum());
	result.setInactivityMaximum( this.getInactivityMaximum());
	result.setContentType(       this.getContentType());
	result.setContentRole(       this.getContentRole());
	result.setWhodpGeneration(   this.getWhodpGeneration());
	result.setVerifyExipres(     this.getVerifyExpires());
	result.setPeercpCurrent(     this.getPeercpCurrent());
	result.setSalt(              this.getSalt());

	return  result;
    }

    public void readFirstLineFrom(DataInputStream in) throws IOException {
	// After the target number, one more byte is read; only a space means the rest of the line is
	// the sender's version.
	targetMessageNumber = readFieldIntFrom(in);
        if (in.readByte() == ' ') {
            whodpVersion = new ProtoVersion(readHeaderStringFrom(in));
        }
    }

    public ReplyMessage(WhoDPMessage originalMessage_) {
	// Address, service and sequence number come from the original, and the target is its
	// confirmation number; replyCode stays 0 until set.
	peerAddress       = originalMessage_.peerAddress;
        service           = originalMessage_.service;
	targetMessageNumber = originalMessage_.getConfirmationNumber();
	sequenceNumber    = originalMessage_.getSequenceNumber();
	originalMessage   = originalMessage_;
    }

    /**
     * Builds a detached reply that has only a code, with no original, address or target.
     */
    public ReplyMessage(int replyCode_) {
	replyCode = replyCode_;
    }

    public static ReplyMessage serviceUnavailableFor(WhoDPMessage msg, int retryAfter) {
	ReplyMessage result = new ReplyMessage(msg);
	result.replyCode	= SERVICE_UNAVAILABLE;
	result.note		= "service temporarily unavailable";
	// RA is added only for a positive retryAfter; e.g. 30 adds RA=30, while 0 or a negative value
	// leaves it out.
	if (retryAfter > 0) {
	    result.setOtherField("RA", new Integer(retryAfter));
	}
	return  result;
    }

    public static ReplyMessage notFoundFor(WhoDPMessage msg) {
	ReplyMessage result = new ReplyMessage(msg);
	result.replyCode	= NOT_FOUND;
	result.note		= "WhoDP not found";
	return  result;
    }

    public static ReplyMessage badVersionFor(WhoDPMessage msg) {
	ReplyMessage result = new ReplyMessage(msg);
	result.replyCode = BAD_VERSION;
	result.note      = "remote version incompatible";
	return  result;
    }

    public static ReplyMessage badRequestFor(WhoDPMessage msg) {
	ReplyMessage result = new ReplyMessage(msg);
	result.replyCode = BAD_REQUEST;
	result.note      = "malformed request";
	return  result;
    }

    /**
     * Unlike the other factories, this one sets no note, so no N header is written.
     */
    public static ReplyMessage accessDeniedFor(WhoDPMessage msg) {
	ReplyMessage result = new ReplyMessage(msg);
	result.replyCode	= FORBIDDEN;
	return  result;
    }

    public boolean isError() {
        // Example: 202 is not an error, while 301, 426, 505 and 906 all are.
        if (replyCode >= 200 && replyCode <= 299) {
            return false;
        } else {
            return true;
        }
    }

    public void dispatchTo(WhoDPMessageHandler handler) {
	handler.replyMessage(this);
    }

    public String methodTag() {
	// The tag is the code as text, e.g. 404 gives "404".
	return  Integer.toString(replyCode);
    }

    public Integer getTargetMessageNumber()               { return  targetMessageNumber; }
    public void setTargetMessageNumber(int targetNum)     { targetMessageNumber = new Integer(targetNum);    }
    public void setTargetMessageNumber(Integer targetNum) { targetMessageNumber = targetNum;                       }

    private boolean originalIsSessionInitiator() {
	return  originalMessage instanceof SessionInitiatingMessage;
    }

    public void writeFirstLineTo(DataOutputStream out) throws IOException {
	// The target number is four raw bytes; a version is appended only for replies to
	// session-initiating messages when effectiveVersionAfter("WDP/0.84") holds.
	out.writeInt(getTargetMessageNumber().intValue());
        if (originalIsSessionInitiator() && effectiveVersionAfter("WDP/0.84")) {
            out.writeBytes(" " + effectiveVersion().toString() + "\n");
        } else {
            out.writeBytes("\n");
        }
    }

    public void writeHeadersAndContentTo(DataOutputStream out) throws IOException {
	// Each header is written only when set: null strings and zero numbers count as absent.
	if (getEntityID() != null) {
	    out.writeBytes("EI:");
	    out.writeInt(getEntityID().intValue());
	    out.writeBytes("\n");
	}
	if (getDomainModel() != null) {
	    out.writeBytes("DN:");
	    out.writeBytes(getDomainModel());
	    out.writeBytes("\n");
	}
	if (getInactivityMinimum() != 0) {
	    out.writeBytes("IN:");
	    // Milliseconds become whole seconds by integer division, written as a two-byte short; e.g.
	    // 90500 gives 90.
	    out.writeShort(getInactivityMinimum() / 1000);
	    out.writeBytes("\n");
	}
	if (getInactivityMaximum() != 0) {
	    out.writeBytes("IX:");
	    out.writeShort(getInactivityMaximum() / 1000);
	    out.writeBytes("\n");
	}
	if (getContentRole() != null) {
	    out.writeBytes("CR:");
	    out.writeBytes(getContentRole());
	    out.writeBytes("\n");
	}
	if (getContentType() != null) {
	    out.writeBytes("CT:");
	    out.writeBytes(getContentType());
	    out.writeBytes("\n");
	}
	if (getNote() != null) {
	    out.writeBytes("N:");
	    out.writeBytes(getNote());
	    out.writeBytes("\n");
	}
	if (getWhodpRedirect() != null) {
	    out.writeBytes("WR:");
	    out.writeBytes(getWhodpRedirect());
	    out.writeBytes("\n");
	}
	if (getWhodpGeneration() != 0) {
	    out.writeBytes("WG:");
	    out.writeInt(getWhodpGeneration());
	    out.writeBytes("\n");
	}
	if (getVerifyExpires() != 0) {
	    out.writeBytes("VE:");
	    // The expiry is written as an eight-byte long.
	    out.writeLong(getVerifyExpires());
	    out.writeBytes("\n");
	}
	if (getWhodpCurrent() != null) {
	    out.writeBytes("WC:");
	    out.writeBytes(getWhodpCurrent());
	    out.writeBytes("\n");
	}
	if (getPeercpCurrent() != null) {
	    out.writeBytes("PC:");
	    out.writeBytes(getPeercpCurrent());
	    out.writeBytes("\n");
	}
	if (getSalt() != 0) {
	    out.writeBytes("SA:");
	    out.writeInt(getSalt());
	    out.writeBytes("\n");
	}
        // Extra fields follow the fixed headers only when effectiveVersionAfter("WDP/0.84") holds.
        if (effectiveVersionAfter("WDP/0.84")) {
            writeOtherFieldsTo(out);
        }
	// A blank line separates the headers from the content body.
	if (getContent() != null) {
	    out.writeBytes("\n");
	    writeData(out);
	}
    }


    /**
     * Emits the ':' that opens the extra-field section. For replies to session-initiating messages
     * whose service reports software, an SW field is written with it; otherwise the bare ':'
     * appears only when extra fields exist, and nothing is written if neither holds.
     */
    public void preWriteOtherFieldsTo(DataOutputStream out) throws IOException {
        if (originalIsSessionInitiator() && service.getSoftware() != null) {
            out.writeByte(':');
            writeTypedFieldTo("SW",service.getSoftware(),out);
        } else if (otherFields != null) {
            out.writeByte(':');
        }
    }


    public Integer getEntityID()                 { return  entityID;                     }
    /**
     * The int overload boxes the value; a null ID leaves the EI header unwritten.
     */
    public void setEntityID(int entityID_)       { entityID = new Integer(entityID_);    }
    public void setEntityID(Integer entityID_)   { entityID = entityID_;                 }

    public String getDomainModel()               { return  domainModel;                  }
    public void setDomainModel(String domainModel_) { domainModel = domainModel_;             }

    public int getInactivityMinimum()            { return  inactivityMinimum;            }
    public void setInactivityMinimum(int in)     { inactivityMinimum = in;               }

    public int getInactivityMaximum()            { return  inactivityMaximum;            }
    public void setInactivityMaximum(int in)     { inactivityMaximum = in;               }

    public String getContentType()               { return  contentType;                  }
    public void setContentType(String type)      { contentType = type;                   }

    public String getContentRole()               { return  contentRole;                  }
    public void setContentRole(String ct)        { contentRole = ct;                     }

    public String getNote()                      { return  note;                         }
    public void setNote(String note_)            { note = note_;                         }

    public int getWhodpGeneration()              { return  whodpGeneration;              }
    public void setWhodpGeneration(int gen)      { whodpGeneration = gen;                }

    public long getVerifyExpires()               { return  verifyExpires;                }
    public void setVerifyExipres(long ve)        { verifyExpires = ve;                   }

    public String getWhodpRedirect()             { return  whodpRedirect;                }
    public void setWhodpRedirect(String wr)      { whodpRedirect = wr;                  }

    public String getWhodpCurrent()              { return  whodpCurrent;                 }
    public void setWhodpCurrent(String wc)       { whodpCurrent = wc;                    }

    public String getPeercpCurrent()             { return  peercpCurrent;                 }
    public void setPeercpCurrent(String wc)      { peercpCurrent = wc;                    }

    public int getSalt()                         { return  salt;                         }
    public void setSalt(int salt_)               { salt = salt_;                         }
}
