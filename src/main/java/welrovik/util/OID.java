/*
 * Identifies an object by 16 bytes: 4 address bytes of the creating host, a 4-byte counter and an
 * 8-byte millisecond time. toBytes() fixes that layout, the byte and string constructors read it
 * back, and toString() and toExternalString() put '#' or '%' before its Base64 form. equals() and
 * hashCode() both derive from those three fields. The well-known constants carry WELLKNOWN_IP in
 * every address byte and WELLKNOWN_INC as increment.
 */
package welrovik.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class OID implements Identified
{
    public OID getOID()
    {
	return this;
    }

    // Some magic numbers and semi-colonies
    public static final char OID_START_CHAR = '#';
    public static final String OID_START_CHAR_STR = "#";
    public static final char EXTERNAL_OID_START_CHAR = '%';
    protected static final String FILER_SEPARATOR = "/";
    protected static final String ARBITRARY_SEPARATOR = ".";
    private static final byte WELLKNOWN_IP = (byte) 0;
    private static final int WELLKNOWN_INC = (int) -1;

    // Our brain space
    private byte[] _ip;
    private int _inc;
    private long _id;
    /**
     * Static counter shared by all instances, starting at 0; the no-argument constructor takes its
     * value and increments it.
     */
    private static int _nextInc;

    // Wellknown OIDS
    public static final OID NULL = new OID((long) -1);
    public static final OID UNINITED = new OID ((long) 0);
    public static final OID SYSTEM = new OID ((long) 1);
    public static final OID ROOT = new OID ((long) 2);
    public static final OID KERNEL = new OID ((long) 3);
    public static final OID NETWORK = new OID ((long) 4);
    public static final OID CONNECTION = new OID ((long) 5);
    public static final OID WHOD = new OID ((long) 6);
    public static final OID AUTH = new OID ((long) 7);
    public static final OID LIMBO = new OID ((long) 8);
    public static final OID THEWIZ = new OID ((long) 9);
    public static final OID ENGINE = new OID ((long) 10);
    public static final OID LOGGER = new OID ((long) 11);
    public static final OID ADMIN = new OID ((long) 12);

    // Give birth to a well-known OID
    private OID (long id)
    {
	super();

	_ip = new byte[4];
	_ip[0] = _ip[1] = _ip[2] = _ip[3] = WELLKNOWN_IP;
	_inc = WELLKNOWN_INC;
	_id = id;
    }

    // Give birth to an OID
    public OID()
    {
	super();

	// Get the IP address
	try
	{
	    _ip = InetAddress.getLocalHost().getAddress();
	    // A longer address, such as a 16-byte IPv6 one, keeps only its last 4 bytes.
	    if (_ip.length != 4)
	    {
		byte[] full = _ip;
		_ip = new byte[4];
		System.arraycopy(full, full.length - 4, _ip, 0, 4);
	    }
	}
	catch (UnknownHostException e)
	{
	    System.err.println("### OID: Can't get localhost IP address.  WTF?");
	    _ip = new byte[4];
	    _ip[0] = (byte) 127;
	    _ip[1] = (byte) 0;
	    _ip[2] = (byte) 0;
	    _ip[3] = (byte) 1;
	}

	// Get the increment
	synchronized (getClass()) { _inc = _nextInc++; }

	// Get the UNIX Tick time
	_id = System.currentTimeMillis();
    }

    // Inflate an OID from a String
    public OID(String creationArgument) throws MalformedOIDException
    {
	super();

	// Check formatting
	if (creationArgument.startsWith(OID_START_CHAR_STR))
	{
	    // Set up the base64 move
	    creationArgument = creationArgument.substring(1);
	    // Only the '#' form is accepted, so strings from toExternalString() end in
	    // MalformedOIDException. This getBytes overload keeps the low 8 bits of each char, which
	    // suits Base64 text.
	    byte[] data = new byte[creationArgument.length()];
	    String dataStream = creationArgument;
	    dataStream.getBytes(0, data.length, data, 0);

	    byte[] otherLand;
	    try
	    {
		otherLand = Base64.decode(data);

		// Set the OID fields
		_ip = new byte[4];
		// Decoded data too short for the layout throws IndexOutOfBoundsException, which the catch
		// below turns into MalformedOIDException.
		System.arraycopy(otherLand, 0, _ip, 0, _ip.length);

		_inc = (int) ByteUtils.bytesToInt(otherLand, _ip.length);
		_id = (long) ByteUtils.bytesToLong(otherLand, (_ip.length+4));
	    } catch (MalformedBase64SourceException e)
	    { throw new MalformedOIDException(); } catch (IndexOutOfBoundsException oob) {
		throw new MalformedOIDException();
            }
	}
	else
	{
	    throw new MalformedOIDException();
        }
    }

    // Construct 'er from bytes
    public OID(byte[] data)
    {
	super();

	// Reads the toBytes() layout from offset 0: address in bytes 0 to 3, increment from 4, time
	// from 8.
	_ip = new byte[4];
	System.arraycopy(data, 0, _ip, 0, _ip.length);

	_inc = (int) ByteUtils.bytesToInt(data, _ip.length);
	_id = (long) ByteUtils.bytesToLong(data, (_ip.length+4));
    }

    public boolean isWellKnownOID()
    {
	// Checks only the markers, so an OID read from bytes or a string that carries the same values
	// also counts as well-known.
	if ((_ip[0] == WELLKNOWN_IP) && (_ip[1] == _ip[0]) && (_ip[2] == _ip[0])
	&& (_ip[3] == _ip[0]) && (_inc == WELLKNOWN_INC))
	{
	    return true;
	}
	else
	{
	    return false;
        }
    }

    // Make it a string!!!
    public String toString()
    {
	byte[] bytes = toBytes();
	byte[] baseSixtyFour = Base64.encode(bytes);
	return new String(OID_START_CHAR_STR + new String(baseSixtyFour, 0));
    }

    // Make it bytes!!!
    public byte[] toBytes()
    {
	byte[] toRet = new byte[(_ip.length + 4 + 8)];
	System.arraycopy (_ip, 0, toRet, 0, _ip.length);
	ByteUtils.intToBytes (_inc, toRet, _ip.length);
	ByteUtils.longToBytes (_id, toRet, _ip.length+4);
	return toRet;
    }

    // Compare to another OID
    public boolean equals(Object otherGuy)
    {
	if ((otherGuy instanceof OID) && (((OID)otherGuy)._id == _id)
	&& (((OID)otherGuy)._inc == _inc)
	&& (ByteUtils.areEqual(((OID)otherGuy)._ip, _ip)))
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    // Compute a hash code
    public int hashCode()
    {
	int hash=0;
	byte[] state=toBytes();
	// Walks the 16 bytes from last to first, computing hash = hash*37 + byte with signed bytes and
	// wrapping overflow; equal OIDs have equal bytes and so equal hashes.
	for(int i=state.length-1;i>=0;i--)
	{
	    hash *= 37;
        hash += state[i];
	}
	return hash;
    }

    // Make it an external string!!!
    public String toExternalString()
    {
	byte[] bytes = toBytes();
	byte[] baseSixtyFour = Base64.encode(bytes);
	return new String(EXTERNAL_OID_START_CHAR + new String(baseSixtyFour, 0));
    }

    public String toFilename()
    {
	return Integer.toString((_ip[0]<<24)+(_ip[1]<<16)+(_ip[2]<<8)+_ip[3])
	    +FILER_SEPARATOR+Long.toString(_id)+ARBITRARY_SEPARATOR+Integer.toString(_inc);
    }
}
