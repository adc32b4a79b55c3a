package welrovik.util;

/**
 * Base64 (RFC 2045 alphabet, with padding) over bytes, as OID uses it.
 */
public class Base64
{
	public static byte[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * @exception MalformedBase64SourceException if the data is not Base64.
	 */
	public static byte[] decode(byte[] data) throws MalformedBase64SourceException
	{
		if (data == null)
			throw new MalformedBase64SourceException("null source");
		try
		{
			return java.util.Base64.getDecoder().decode(data);
		}
		catch (IllegalArgumentException e)
		{
			throw new MalformedBase64SourceException(e.getMessage());
		}
	}
}
