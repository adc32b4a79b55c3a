/*
 * Abstract base for WhoDP messages: it turns a received UDP datagram into a typed message object
 * and turns a message back into a datagram. Parsing runs messageFrom, then newMessageFrom, whose
 * three-byte method tag picks the subclass through messageForTag, then constructFrom.
 * constructFrom reads the subclass's first line and then loops over delimiter-terminated header
 * tags, sending each to a named setter or, by its last character, into the typed otherFields map.
 * Writing mirrors this order: method tag and a space, then the subclass's first line and headers,
 * with writeTypedFieldTo encoding extra fields with the same delimiter characters the reader
 * decodes. Each message also carries its session, peer address, confirmation number and a retry
 * policy whose hooks drive resending.
 */
package welrovik.ding.whodp.messages;

import welrovik.ding.whodp.BadWDPMsgFmtException;
import welrovik.ding.whodp.RetryWhoDPMessageAction;
import welrovik.ding.whodp.ToMessageMessageHandler;
import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.WhoDPPeerAddress;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.sessions.Session;
import welrovik.util.Debug;
import welrovik.util.ProtoVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Enumeration;

import jgl.HashMap;
import jgl.Pair;

public abstract class WhoDPMessage implements ToMessageMessageHandler
    {
      public static final String LOGGER_SERVICE = "whodpmessages";

      //WDP/0.85
      public static final ProtoVersion WHODP_VERSION = new ProtoVersion("WDP/0.85");

      //characters that end a header tag; the last one of a tag gives the field type
      public static final String FIELD_DELIMITERS = ":\n#&.%$'\"*=+!";

      public static int MAX_PACKET_LENGTH = 1600;

      /**
       * When null, getSession asks the service for a session and effectiveVersion assumes
       * WHODP_VERSION, so a received message can be handled before it is bound to a session.
       */
      public Session session;
      /**
       * Head of a singly linked chain of messages; followWith appends at the far end of the chain
       * rather than replacing this reference.
       */
      public WhoDPMessage followupMessage;
      public WhoDPPeerAddress peerAddress;
      /**
       * Set to the local receipt time in milliseconds by messageFrom; other messages keep 0 unless
       * setTimestamp is called.
       */
      private long timestamp;

      public WhoDPService service;
      /**
       * Stays null until a CN header is parsed or setConfirmationNumber is called; canBeRepliedTo,
       * hashCode and equals all handle the null case explicitly.
       */
      public Integer confirmationNumber;

      public RetryWhoDPMessageAction retrier;

      public int sequenceNumber;
      /**
       * Set by messageFrom when parsing throws, and by readHeadersAndContentFrom on an unknown
       * header or type character; the message is still returned, so receivers must check this flag
       * before relying on its fields.
       */
      public boolean corrupt = false;


      /*
       * versions
       */

      public ProtoVersion effectiveVersion()
        {
          if (session == null)
            return WHODP_VERSION;//without a session, assume the current protocol version
          return session.getWhodpVersion();
        }


      /**
       * Inclusive comparison: with no session the effective version is WHODP_VERSION, so
       * effectiveVersionAfter("WDP/0.85") returns true.
       */
      public boolean effectiveVersionAfter(String s)
        {
          return effectiveVersion().laterThanOrEquals(new ProtoVersion(s));
        }


      public ReplyMessage badVersionReply()
        {return ReplyMessage.badVersionFor(this);}


      public ReplyMessage badRequestReply()
        {return ReplyMessage.badRequestFor(this);}


      /*
       * other direct-access fields
       */

      //fields without a dedicated header, sent as typed name/value pairs
      HashMap otherFields;


      /**
       * Replaces the whole map with the caller's map; passing null removes all extra fields, and
       * writeOtherFieldsTo then writes nothing, not even the ':' separator.
       */
      public void setOtherFields(HashMap fields)
        {otherFields = fields;}


      /**
       * Creates the map on first use, so a message that never gets an extra field keeps
       * otherFields null and sends no extra-field section.
       */
      public void setOtherField(String key, Object value)
        {
          if (otherFields == null)
            otherFields = new HashMap();
          otherFields.put(key, value);
        }


      /**
       * Returns null both when no map exists and when the key is absent, so a null result cannot
       * tell the two cases apart.
       */
      public Object getOtherField(String key)
        {
          if (otherFields == null)
            return null;
          return otherFields.get(key);
        }


      /**
       * Returns the removed value, or null when there was no map or no such key; the map itself
       * stays allocated even when it becomes empty, so preWriteOtherFieldsTo still writes its ':'
       * byte afterwards.
       */
      public Object clearOtherField(String key)
        {
          if (otherFields == null)
            return null;
          return otherFields.remove(key);
        }


      /*
       * disposition in an incoming message queue
       */

      public abstract void dispatchTo(WhoDPMessageHandler handler);


      /*
       * messages are considered equal if peer address, confirmation number and method tag are all equal
       */

      public int hashCode()
        {
          // Sums the hashes of the three parts that equals compares, counting a null peer address
          // or confirmation number as 0.
          int i = (peerAddress == null ? 0 : peerAddress.hashCode());
          int j = (confirmationNumber == null ? 0 : confirmationNumber.hashCode());
          return i + j + methodTag().hashCode();
        }


      public boolean equals(Object o)
        {
          if (!(o instanceof WhoDPMessage))
            return false;
          WhoDPMessage other = (WhoDPMessage)o;
          // Two null peer addresses match; a null on only one side fails the reference check
          // below.
          if (peerAddress == null)
          {
            if (peerAddress != other.peerAddress)
              return false;
          }
          else if (!peerAddress.equals(other.peerAddress))
            return false;
          if (confirmationNumber == null)
          {
            if (confirmationNumber != other.confirmationNumber)
              return false;
          }
          else if (!confirmationNumber.equals(other.confirmationNumber))
            return false;
          // The tag strings are compared with ==, so the two methodTag() calls must return the
          // same String object for the messages to match.
          return methodTag() == other.methodTag();
        }


      public abstract Object relativeRole();


      public void setTimestamp(long l)
        {timestamp = l;}

      public long getTimestamp()
        {return timestamp;}


      /**
       * Builds the tag, then a space and the session entity's short ID or two spaces and '?' when
       * there is no session, then two spaces and the peer's host address and port joined by ':';
       * peerAddress must be non-null here.
       */
      public String displayString()
        {
          String s = methodTag();
          if (session != null)
            s = s + " " + session.entity().shortID();
          else
            s = s + "  ?";
          s = s + "  " + peerAddress.ip.getHostAddress() + ":" + peerAddress.port;
          return s;
        }


      /*
       * replying
       */

      //a reply needs a confirmation number and a peer address
      public boolean canBeRepliedTo()
        {
          if (getConfirmationNumber() == null)
            return false;
          if (peerAddress == null)
            return false;
          return true;
        }

      public boolean versionMismatch()
        {return false;}


      //handles the peer's reply to this message
      public void replyMessage(ReplyMessage msg)
        {
          // An error reply goes to the session's peerError; any other reply hands the message it
          // answers, taken from originalMessage, to the session's popMessage.
          if (msg.isError())
            getSession().peerError(msg);
          else
            getSession().popMessage(msg.originalMessage);
        }


      /**
       * A failed send is reported to the session through communicationFailedDeath; because
       * getSession may look the session up, service must be set when session is null.
       */
      public void sendFailed()
        {getSession().communicationFailedDeath();}


      //falls back to the service's lookup when no session is attached
      public Session getSession()
        {
          // The looked-up session is not stored in the session field, so every call on a message
          // without one asks the service again.
          return (session != null) ? session : service.getSessionForMessage(this);
        }


      /*
       * appends a message to the end of the follow-up chain
       */

      public void followWith(WhoDPMessage nextMsg)
        {
          // Recurses to the last message of the chain: after a.followWith(b) and then
          // a.followWith(c), a.followupMessage is b and b.followupMessage is c.
          if (followupMessage == null)
          {
            followupMessage = nextMsg;
            return;
          }
          followupMessage.followWith(nextMsg);
        }


      public boolean isSessionless()
        {return false;}


      public boolean endsSession()
        {return false;}


      /*
       * resending behavior
       */

      public static int DEFAULT_RETRIES = 8;
      public static int DEFAULT_RETRY_INTERVAL = 2000;


      /**
       * Shared by messages that have no policy of their own; getRetryPolicy binds a message to
       * whatever value this holds at that message's first call.
       */
      public static MessageRetryPolicy DefaultRetryPolicy = new DopplerRetryPolicy(5, 4000, 1000, 1000);


      /**
       * Only affects messages whose getRetryPolicy has not yet run, since that method stores the
       * default in the message's own retryPolicy field.
       */
      public static void setDefaultRetryPolicy(MessageRetryPolicy whodpretrypolicy)
        {
          DefaultRetryPolicy = whodpretrypolicy;
        }


      /**
       * Hands the message to its policy's initMessage before sending; this is also a call that
       * binds DefaultRetryPolicy to a message that has no policy yet.
       */
      public void presendSetup()
        {
          getRetryPolicy().initMessage(this);
        }


      /**
       * Per-message retry state kept for the policy; this class changes it only through setRetries
       * and setRetryInterval.
       */
      private int retries, retryInterval;
      public MessageRetryPolicy retryPolicy;


      public int getRetries()
        {return retries;}


      public void setRetries(int i)
        {retries = i;}


      public int getRetryInterval()
        {return retryInterval;}


      public void setRetryInterval(int i)
        {retryInterval = i;}


      /**
       * Lazily copies the current default into retryPolicy, so wantsAnotherRetry, postResend and
       * nextRetryInterval all use the same policy object for the life of the message unless
       * setRetryPolicy replaces it.
       */
      protected MessageRetryPolicy getRetryPolicy()
        {
          if (retryPolicy == null)
            retryPolicy = DefaultRetryPolicy;
          return retryPolicy;
        }


      public void setRetryPolicy(MessageRetryPolicy whodpretrypolicy)
        {retryPolicy = whodpretrypolicy;}


      public boolean wantsAnotherRetry()
        {
          return getRetryPolicy().wantsAnotherRetry(this);
        }


      public void postResend()
        {
          getRetryPolicy().postResend(this);
        }


      public int nextRetryInterval()
        {return getRetryPolicy().nextRetryInterval(this);}



      /*
       * static factories that build WhoDPMessages from UDP packets
       */

      public static WhoDPMessage messageFrom(DatagramPacket datagrampacket, WhoDPService whodpservice)
        {
          // Limits the stream to getLength() bytes, so bytes past the datagram's length in a
          // reused receive buffer are not parsed and available() reaches 0 at the datagram's end.
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(datagrampacket.getData(), 0, datagrampacket.getLength()));

          //select the message class by method tag
          WhoDPMessage message = newMessageFrom(in);
          // Peer address, service and timestamp are set before constructFrom runs, so they are
          // present even when parsing fails and the message is marked corrupt.
          message.peerAddress = new WhoDPPeerAddress(datagrampacket);
          message.service = whodpservice;
          message.setTimestamp(System.currentTimeMillis());

          // Each of these failures keeps the fields parsed so far, prints the exception through
          // Debug and marks the message corrupt instead of dropping it.
          try
          {
            message.constructFrom(in);
          }
          //any parse failure marks the message corrupt
          catch (IOException e)
          {
            Debug.printException(e);
            message.corrupt = true;
          }
          catch (BadWDPMsgFmtException e)
          {
            Debug.printException(e);
            message.corrupt = true;
          }
          catch (RuntimeException e)
          {
            Debug.printException(e);
            message.corrupt = true;
          }

          return message;
        }


      public static WhoDPMessage newMessageFrom(DataInputStream datainputstream)
        {
          String s = null;
          try
          {
            // Reads the three-byte method tag, then discards one byte, the space that
            // writeMethodTagTo writes after the tag.
            byte tag[] = new byte[3];
            datainputstream.read(tag);
            // The deprecated String(byte[], int hibyte) constructor maps each byte straight to a
            // char with high byte 0, so no charset decoding takes place.
            s = new String(tag, 0);
            datainputstream.readByte();
          }
          catch (IOException ioexception)
          {
            s = null;
          }
          // On an IOException the tag is null and messageForTag returns an UnknownMessage;
          // messageForTag returns a new object on every path, so this method never returns null.
          return messageForTag(s);
        }


      /**
       * Must run after newMessageFrom has consumed the tag and its separator, since the first line
       * is read from the stream's current position.
       */
      public void constructFrom(DataInputStream datainputstream)
           throws IOException
        {
          readFirstLineFrom(datainputstream);
          readHeadersAndContentFrom(datainputstream);
        }


      public abstract void readFirstLineFrom(DataInputStream datainputstream)
           throws IOException;


      public void readHeadersAndContentFrom(DataInputStream datainputstream)
           throws IOException
        {
          // available() on the underlying ByteArrayInputStream is the exact count of unread bytes,
          // so the loop ends at the datagram's end; a value cut short at that end throws
          // EOFException instead.
          for (; datainputstream.available() > 0; )
          {
            String s = readHeaderTagFrom(datainputstream);
            // A bare newline as the tag marks the start of content, which WhoDPData reads from
            // here on; the loop then continues with whatever that reader leaves.
            if (s.length() == 1 && s.equals("\n"))
            {
              setContent(readWhoDPDataFrom(datainputstream));
            }
            else if (s.endsWith(":"))
            {
              String s1 = s.substring(0, s.length() - 1);
              // A tag of just ':' gives an empty name and is skipped without reading a value; this
              // consumes the separator byte that preWriteOtherFieldsTo writes before the extra
              // fields.
              if (s1.length() != 0)
              {
                // Fixed-width values (CN, SN, WG, EI and SA as four-byte ints, IMIN, IMAX, IN and
                // IX as unsigned shorts, D and VE as longs, REP as one byte) are each followed by
                // a terminator byte that the readers skip; the other headers run to end of line.
                // IN and IX carry seconds and are scaled to milliseconds, e.g. a raw 600 becomes
                // 600000.
                if (s1.equals("CN"))
                  setConfirmationNumber(readHeaderIntFrom(datainputstream));
                else if (s1.equals("WF"))
                  setWhodpFrom(readHeaderStringFrom(datainputstream));
                else if (s1.equals("WR"))
                  setWhodpRedirect(readHeaderStringFrom(datainputstream));
                else if (s1.equals("WC"))
                  setWhodpCurrent(readHeaderStringFrom(datainputstream));
                else if (s1.equals("SN"))
                  setSequenceNumber(readHeaderIntFrom(datainputstream));
                else if (s1.equals("WG"))
                  setWhodpGeneration(readHeaderIntFrom(datainputstream));
                else if (s1.equals("EI"))
                  setEntityID(new Integer(readHeaderIntFrom(datainputstream)));
                else if (s1.equals("AU"))
                  setAuthorization(readHeaderStringFrom(datainputstream));
                else if (s1.equals("IMIN"))
                  setInactivityMinimum(readHeaderShortFrom(datainputstream));  //unsigned
                else if (s1.equals("IMAX"))
                  setInactivityMaximum(readHeaderShortFrom(datainputstream));  //unsigned
                else if (s1.equals("IN"))
                  setInactivityMinimum((int)(1000L * (long)readHeaderShortFrom(datainputstream)));  //unsigned, in seconds
                else if (s1.equals("IX"))
                  setInactivityMaximum((int)(1000L * (long)readHeaderShortFrom(datainputstream)));  //unsigned, in seconds
                else if (s1.equals("DM"))
                  setDomainModel(readHeaderStringFrom(datainputstream));
                else if (s1.equals("CT"))
                  setContentType(readHeaderStringFrom(datainputstream));
                else if (s1.equals("CR"))
                  setContentRole(readHeaderStringFrom(datainputstream));
                else if (s1.equals("REP"))
                  setRepossess(readHeaderBooleanFrom(datainputstream));
                else if (s1.equals("N"))
                  setNote(readHeaderStringFrom(datainputstream));
                else if (s1.equals("D"))
                  setDate(readHeaderDateFrom(datainputstream));
                else if (s1.equals("SA"))
                  setSalt(readHeaderIntFrom(datainputstream));
                else if (s1.equals("VW"))
                  setVerifyWhodp(readHeaderStringFrom(datainputstream));
                else if (s1.equals("VE"))
                  setVerifyExpires(readHeaderDateFrom(datainputstream));
                else if (s1.equals("VV"))
                {
                  readHeaderStringFrom(datainputstream);  //skip the rest of the line
                  // Only the header's presence counts; its text is discarded.
                  setVersionVerify(true);
                }
                else
                {
                  // An unknown named header has its line skipped so parsing can go on with the
                  // next tag, but the whole message is marked corrupt.
                  System.out.println("bad WhoDPMessage header: " + s1);
                  readHeaderStringFrom(datainputstream);
                  corrupt = true;
                }
              }
            }
            else
            {
              //otherwise the last character gives the field type
              char c = s.charAt(s.length() - 1);
              // Strips the type character, e.g. the tag "n#" gives the name "n" and means a
              // four-byte int value follows.
              String s2 = s.substring(0, s.length() - 1);
              if (c == '#')
              {
                // Round trip: writeTypedFieldTo writes name "n" with Integer 5 as 'n', '#', 00 00
                // 00 05, which this branch reads back as "n" mapped to 5.
                setOtherField(s2, readFieldIntFrom(datainputstream));
              }
              else if (c == '&')
              {
                setOtherField(s2, readFieldLongFrom(datainputstream));
              }
              else if (c == '.')
              {
                setOtherField(s2, readFieldFloatFrom(datainputstream));
              }
              else if (c == '%')
              {
                setOtherField(s2, readFieldDoubleFrom(datainputstream));
              }
              else if (c == '+')
              {
                // '+' and '!' carry no value bytes: the type character alone is the value, true or
                // false.
                setOtherField(s2, Boolean.TRUE);
              }
              else if (c == '!')
              {
                setOtherField(s2, Boolean.FALSE);
              }
              else if (c == '$')
              {
                setOtherField(s2, readHeaderStringFrom(datainputstream));
              }
              else if (c == '\'')
              {
                // '\'' and '*' use a one-byte length, '"' and '=' a two-byte length, matching the
                // choice writeTypedFieldTo makes by size.
                setOtherField(s2, readFieldSmallStringFrom(datainputstream));
              }
              else if (c == '*')
              {
                setOtherField(s2, readFieldSmallBytesFrom(datainputstream));
              }
              else if (c == '"')
              {
                setOtherField(s2, readFieldLargeStringFrom(datainputstream));
              }
              else if (c == '=')
              {
                setOtherField(s2, readFieldLargeBytesFrom(datainputstream));
              }
              else
              {
                // An unrecognised type character is handled like an unknown named header: the rest
                // of the line is skipped and the message marked corrupt.
                System.out.println("bad WhoDPMessage header: " + s2);
                readHeaderStringFrom(datainputstream);
                corrupt = true;
              }
            }
          }
        }


      //reads a header tag through its delimiter; at most the first 4 bytes are returned
      protected String readHeaderTagFrom(DataInputStream datainputstream)
           throws IOException
        {
          // Five slots: once four bytes are stored, every later byte overwrites slot 4 and i stays
          // at 4, so a long tag cannot run past the array.
          byte tag[] = new byte[5];
          int i = 0;
          byte b = 0;
          // b starts at 0, which is not a delimiter, so at least one byte is always read. If
          // the stream ends before any delimiter, readByte throws EOFException. Bytes from 0x80 up
          // sign-extend to negative ints and never match a delimiter.
          while (FIELD_DELIMITERS.indexOf(b) == -1)
          {
            b = datainputstream.readByte();
            tag[i] = b;
            if (++i > 4)
              i = 4;
          }


          // Uses the deprecated hibyte constructor with high byte 0, so each byte becomes one char
          // from 0 to 255, e.g. bytes 'C', 'N', ':' give "CN:".
          return new String(tag, 0, 0, i);
        }


      /**
       * Typed-field readers take fixed big-endian sizes (four-byte int, eight-byte long, four-byte
       * float, eight-byte double) with no terminator byte, unlike the header readers further down.
       */
      public Integer readFieldIntFrom(DataInputStream datainputstream)
           throws IOException
        {return new Integer(datainputstream.readInt());}

      public Long readFieldLongFrom(DataInputStream datainputstream)
           throws IOException
        {return new Long(datainputstream.readLong());}


      public Float readFieldFloatFrom(DataInputStream datainputstream)
           throws IOException
        {return new Float(datainputstream.readFloat());}


      public Double readFieldDoubleFrom(DataInputStream datainputstream)
           throws IOException
        {return new Double(datainputstream.readDouble());}


      //                            unsigned
      public byte[] readFieldSmallBytesFrom(DataInputStream datainputstream)
           throws IOException
        {
          // The length prefix is one unsigned byte, 0 to 255, followed by that many raw bytes; a
          // zero length yields an empty array.
          int i = datainputstream.readUnsignedByte();
          byte bytes[] = new byte[i];
          datainputstream.read(bytes);
          return bytes;
        }


      //                            unsigned
      public byte[] readFieldLargeBytesFrom(DataInputStream datainputstream)
           throws IOException
        {
          // Same layout with an unsigned two-byte big-endian length, so up to 65535 bytes.
          int i = datainputstream.readUnsignedShort();
          byte bytes[] = new byte[i];
          datainputstream.read(bytes);
          return bytes;
        }


      /**
       * Decodes with the platform default charset; the writer emits one low byte per char through
       * writeBytes.
       */
      public String readFieldSmallStringFrom(DataInputStream datainputstream)
           throws IOException
        {return new String(readFieldSmallBytesFrom(datainputstream));}

      public String readFieldLargeStringFrom(DataInputStream datainputstream)
           throws IOException
        {return new String(readFieldLargeBytesFrom(datainputstream));}


      public String readHeaderStringFrom(DataInputStream datainputstream)
           throws IOException
        {
          // Reads to the next \n, \r or \r\n and trims surrounding whitespace; at end of stream
          // readLine returns null and trim throws NullPointerException, which messageFrom catches
          // as a RuntimeException and turns into the corrupt flag.
          String s = datainputstream.readLine();
          return s.trim();
        }


      public int readHeaderIntFrom(DataInputStream datainputstream)
           throws IOException
        {
          int i = datainputstream.readInt();
          // Skips the single terminator byte that follows every binary header value; without it
          // the next tag read would begin with that byte.
          datainputstream.readByte();
          return i;
        }


      public int readHeaderShortFrom(DataInputStream datainputstream)
           throws IOException
        {
          int i = datainputstream.readShort();
          // readShort is signed, so adding 65536 restores the unsigned value, e.g. bytes FF FE
          // read as -2 become 65534.
          if (i < 0)
            i += 65536;
          datainputstream.readByte();
          return i;
        }


      public long readHeaderDateFrom(DataInputStream datainputstream)
           throws IOException
        {
          long l = datainputstream.readLong();
          datainputstream.readByte();
          return l;
        }


      public boolean readHeaderBooleanFrom(DataInputStream datainputstream)
           throws IOException
        {
          byte b = datainputstream.readByte();
          datainputstream.readByte();
          // Any value byte of 0 or less is false: Java bytes are signed, so 0x80 to 0xFF count as
          // false and only 0x01 to 0x7F as true.
          if (b <= 0)
            return false;
          return true;
        }


      public static WhoDPMessage messageForTag(String s)
        {
          // Request tags map to their classes; any other tag is tried as a decimal reply code,
          // e.g. "404" gives ReplyMessage(404).
          if (s == null)
            return new UnknownMessage();
          if (s.equals("SUB"))
            return new SubscribeMessage();
          if (s.equals("UPD"))
            return new UpdateMessage();
          if (s.equals("UNS"))
            return new UnsubscribeMessage();
          if (s.equals("DES"))
            return new DesubscribeMessage();
          if (s.equals("REL"))
            return new RelinquishMessage();
          if (s.equals("RES"))
            return new ResumeMessage();
          if (s.equals("DEP"))
            return new DepublishMessage();
          if (s.equals("PIN"))
            return new PingMessage();
          if (s.equals("VER"))
            return new VerifyMessage();
          int i = 0;


          try
          {
            i = Integer.parseInt(s);
          }
          catch (NumberFormatException numberformatexception)
          {
            i = 0;
          }
          // A non-numeric tag and the number 0 both end up as UnknownMessage(s), keeping the tag;
          // parseInt also accepts a sign, so "-12" becomes ReplyMessage(-12).
          if (i == 0)
            return new UnknownMessage(s);
          return new ReplyMessage(i);
        }


      /**
       * Content decoding is left to WhoDPData.readFrom; this public method can be overridden by a
       * subclass to read content differently.
       */
      public WhoDPData readWhoDPDataFrom(DataInputStream datainputstream)
           throws IOException
        {return WhoDPData.readFrom(datainputstream);}


      /*
       * output methods
       */

      public DatagramPacket toDatagramPacket()
        {
          // Serialises into memory first, so the packet length is exactly the number of bytes
          // written; peerAddress must be set or building the packet throws.
          ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
          DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);


          try
          {
            // Tag first, then the subclass body, the same order messageFrom and constructFrom read
            // them.
            writeMethodTagTo(dataoutputstream);
            writeAll(dataoutputstream);
          }
          catch (IOException ioexception)
          {
            // The method declares no checked exceptions, so an IOException is rethrown as
            // BadWDPMsgFmtException without the original exception attached.
            throw new BadWDPMsgFmtException();
          }
          byte bytes[] = bytearrayoutputstream.toByteArray();


          return new DatagramPacket(bytes, bytes.length, peerAddress.ip, peerAddress.port);
        }


      /**
       * Writes the first line and then headers and content, the order constructFrom reads them
       * back.
       */
      public void writeAll(DataOutputStream dataoutputstream)
           throws IOException
        {
          writeFirstLineTo(dataoutputstream);
          writeHeadersAndContentTo(dataoutputstream);
        }


      public abstract void writeFirstLineTo(DataOutputStream dataoutputstream)
           throws IOException;


      public abstract void writeHeadersAndContentTo(DataOutputStream dataoutputstream)
           throws IOException;


      /*
       * three-letter request tag, or a numeric reply code
       */

      public abstract String methodTag();


      /**
       * newMessageFrom reads exactly three tag bytes and drops one more, so the tag must be three
       * single-byte characters for the receiver to stay aligned.
       */
      public void writeMethodTagTo(DataOutputStream dataoutputstream)
           throws IOException
        {
          dataoutputstream.writeBytes(methodTag());
          dataoutputstream.writeBytes(" ");
        }


      public void preWriteOtherFieldsTo(DataOutputStream dataoutputstream)
           throws IOException
        {
          // Writes ':' (58) only when a map exists; the reader sees that lone ':' as an empty
          // named header and skips it.
          if (otherFields != null)
            dataoutputstream.writeByte(58);
        }


      public void writeOtherFieldsTo(DataOutputStream dataoutputstream)
           throws IOException
        {
          preWriteOtherFieldsTo(dataoutputstream);
          if (otherFields == null)
            return;
          String s;
          Object obj;
          // jgl's HashMap enumeration yields Pair objects with the key in first and the value in
          // second; keys are cast to String, so a non-String key throws ClassCastException.
          for (Enumeration enumeration = otherFields.begin(); enumeration.hasMoreElements(); )
          {
            Pair pair = (Pair)enumeration.nextElement();
            s = (String)pair.first;
            obj = pair.second;
            writeTypedFieldTo(s, obj, dataoutputstream);
          }
        }


      protected void writeTypedFieldTo(String s, Object obj, DataOutputStream dataoutputstream)
           throws IOException
        {
          // The name is written without a length, so the reader finds its end at the first
          // FIELD_DELIMITERS character; a name containing one of those characters would be cut
          // short there.
          dataoutputstream.writeBytes(s);
          if (obj instanceof Boolean)
          {
            // Booleans are encoded by type character alone, '+' (43) for true and '!' (33) for
            // false, with no value bytes.
            if (((Boolean)obj).booleanValue())
              dataoutputstream.writeByte(43);
            else
              dataoutputstream.writeByte(33);
          }
          else
          {
            //                      int
            if (obj instanceof Integer)
            {
              // '#' (35) then a four-byte big-endian int; Long below uses '&' (38) with eight
              // bytes, and Float uses '.' (46) with four bytes.
              dataoutputstream.writeByte(35);
              dataoutputstream.writeInt(((Integer)obj).intValue());
            }
            else
            {
              //                          long
              if (obj instanceof Long)
              {
                dataoutputstream.writeByte(38);
                dataoutputstream.writeLong(((Long)obj).longValue());
              }
              else
              {
                //                              float
                if (obj instanceof Float)
                {
                  dataoutputstream.writeByte(46);
                  dataoutputstream.writeFloat(((Float)obj).floatValue());
                }
                else
                {
                  //                                  double, sent as a float
                  if (obj instanceof Double)
                  {
                    // A Double takes the Float marker and is narrowed to four bytes, so it is read
                    // back as a Float, e.g. 0.1d returns as 0.1f.
                    dataoutputstream.writeByte(46);
                    dataoutputstream.writeFloat(((Double)obj).floatValue());
                  }
                  else
                  {
                    if (obj instanceof String)
                    {
                      String s1 = (String)obj;
                      // Strings shorter than 256 chars take the one-byte length form ('\'' = 39);
                      // longer ones take '"' (34) with a two-byte length. writeBytes keeps only
                      // the low byte of each char, so the length counts chars and bytes alike.
                      if (s1.length() < 256)
                      {
                        dataoutputstream.writeByte(39);
                        dataoutputstream.writeByte(s1.length());
                        dataoutputstream.writeBytes(s1);
                      }
                      else
                      {
                        dataoutputstream.writeByte(34);
                        dataoutputstream.writeShort(s1.length());
                        dataoutputstream.writeBytes(s1);
                      }
                    }
                    else
                    {
                      if (obj instanceof byte[])
                      {
                        byte bytes[] = (byte[])obj;
                        // Byte arrays follow the same size split, '*' (42) with a one-byte length
                        // or '=' (61) with a two-byte length, e.g. a 300-byte array is written as
                        // '=', 01 2C, then the bytes.
                        if (bytes.length < 256)
                        {
                          dataoutputstream.writeByte(42);
                          dataoutputstream.writeByte(bytes.length);
                          dataoutputstream.write(bytes);
                        }
                        else
                        {
                          dataoutputstream.writeByte(61);
                          dataoutputstream.writeShort(bytes.length);
                          dataoutputstream.write(bytes);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }


      /**
       * Writes the stored content through WhoDPData.writeTo; nothing here checks that data is
       * non-null.
       */
      public void writeData(DataOutputStream dataoutputstream)
           throws IOException
        {
          data.writeTo(dataoutputstream);
        }


      /*
       * per-header accessors; subclasses override the ones they carry
       */

      public String getTargetEntityString()
        {return null;}

      /**
       * Header accessors in this class are inert: getters return null, 0 or false and setters
       * discard their argument, so a parsed header is kept only when the concrete message class
       * overrides the matching setter.
       */
      public void setTargetEntityString(String s)
        {}


      public Integer getTargetEntityID()
        {return null;}

      public void setTargetEntityID(int i)
        {}


      public Integer getTargetMessageNumber()
        {return null;}

      public void setTargetMessageNumber(int i)
        {}


      public Integer getConfirmationNumber()
        {return confirmationNumber;}

      /**
       * Boxes the int so that null can keep meaning no confirmation number, which canBeRepliedTo
       * checks.
       */
      public void setConfirmationNumber(int i)
        {confirmationNumber = new Integer(i);}


      /*
       * generic content
       */

      public WhoDPData getContent()
        {return data;}


      /**
       * Called by readHeadersAndContentFrom when the content marker is read; a later marker in the
       * same datagram replaces the earlier content.
       */
      public void setContent(WhoDPData whodpdata)
        {data = whodpdata;}


      //message content
      WhoDPData data;


      //WF: identifies sender
      public String getWhodpFrom()
        {return null;}


      public void setWhodpFrom(String s)
        {}


      //WR: redirection target
      public String getWhodpRedirect()
        {return null;}


      public void setWhodpRedirect(String s)
        {}


      //WC: current WhoDP address
      public String getWhodpCurrent()
        {return null;}


      public void setWhodpCurrent(String s)
        {}


      public String getPeercpCurrent()
        {return null;}


      public void setPeercpCurrent(String s)
        {}


      //AU: authorization
      public String getAuthorization()
        {return null;}


      public void setAuthorization(String s)
        {}


      //DM: domain model name
      public String getDomainModel()
        {return null;}


      public void setDomainModel(String s)
        {}


      //CT: content type
      public String getContentType()
        {return null;}


      public void setContentType(String s)
        {}


      //CR: content role
      public String getContentRole()
        {return null;}


      public void setContentRole(String s)
        {}


      //N: a note about the message
      public String getNote()
        {return null;}


      public void setNote(String s)
        {}


      //VW: verification WhoDP address
      public String getVerifyWhodp()
        {return null;}


      public void setVerifyWhodp(String s)
        {}


      //SN: sequence number
      public int getSequenceNumber()
        {return sequenceNumber;}


      /**
       * Unlike most headers here, SN and CN are stored by this base class itself, so they survive
       * parsing for every message type.
       */
      public void setSequenceNumber(int i)
        {sequenceNumber = i;}


      /*
       * elements that appear in one or a few whodp messages
       */

      //EI: entity identifier
      public Integer getEntityID()
        {return null;}


      public void setEntityID(Integer entityID)
        {}


      //WG: the "generation"
      public int getWhodpGeneration()
        {return 0;}


      public void setWhodpGeneration(int i)
        {}


      //IMIN, or IN in seconds: inactivity minimum
      public int getInactivityMinimum()
        {return 0;}


      /**
       * IMIN passes its raw unsigned value and IN passes its value times 1000; the base version
       * ignores both.
       */
      public void setInactivityMinimum(int i)
        {}


      //IMAX, or IX in seconds: inactivity maximum
      public int getInactivityMaximum()
        {return 0;}


      public void setInactivityMaximum(int i)
        {}


      //D: the date and time
      public long getDate()
        {return 0L;}


      public void setDate(long l)
        {}


      //VE: verification expiry date
      public long getVerifyExpires()
        {return 0L;}


      public void setVerifyExpires(long l)
        {}


      //REP: repossession flag
      public boolean getRepossess()
        {return false;}


      public void setRepossess(boolean flag)
        {}


      //SA: salt
      public int getSalt()
        {return 0;}


      public void setSalt(int i)
        {}


      //VV: present when version verification is requested
      public boolean getVersionVerify()
        {return false;}


      /**
       * Receives true when a VV header is present; like the other optional headers, the base class
       * drops it.
       */
      public void setVersionVerify(boolean flag)
        {}
    }
