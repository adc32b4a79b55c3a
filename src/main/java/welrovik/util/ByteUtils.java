package welrovik.util;

/**
 * Bitwise methods for converting between basic primitives (short,
 * char, int, etc) to byte arrays, and vice versa. The <b>Bytes</b>
 * methods assume that the most significant byte of the multi-byte
 * primitive is represented by byte 0 of the byte array, regardless
 * of the endian-ness of the hardware.
 *
 */
public class ByteUtils {

	private static final int LONG_SIZE = 8;
	private static final int INT_SIZE = 4;
	private static final int CHAR_SIZE = 2;
	private static final int SHORT_SIZE = 2;

	private static final byte BYTE_BITS = 8;

	public static final byte[] shortToBytes( short s ) {
		// The cast keeps the 16-bit pattern, so -1 is written as {0xff, 0xff}.
		return charToBytes( (char)s );
	}
	
	public static final byte[] shortToBytes( short s, byte[] bytes, int offset ) {
		return charToBytes( (char)s, bytes, offset );
	}
	
	public static final byte[] charToBytes( char c ) {
		byte[] bytes = new byte[CHAR_SIZE];
		return charToBytes( c, bytes, 0 );
	}
	
	/**
	 * Big-endian: 0x1234 becomes {0x12, 0x34} at bytes[offset] and bytes[offset+1]. Needs offset+2
	 * <= bytes.length, and the passed array is returned.
	 */
	public static final byte[] charToBytes( char c, byte[] bytes, int offset ) {
		
		for (int i = offset + CHAR_SIZE - 1; i > (offset - 1); i--) { 
			bytes[i] = (byte)c;
			c >>= BYTE_BITS;
		}
		
		return bytes;
	}
	
	public static final byte[] intToBytes( int n ) {
		byte[] bytes = new byte[INT_SIZE];
		return intToBytes( n, bytes, 0 );
	}
	
	/**
	 * Writes bytes[offset..offset+3], most significant first. -1 becomes ff ff ff ff, because each
	 * step stores only the low 8 bits.
	 */
	public static final byte[] intToBytes( int n, byte[] bytes, int offset ) {
		
		for (int i = offset + INT_SIZE - 1; i > (offset - 1); i--) {
			bytes[i] = (byte)n;
			n >>= BYTE_BITS;
		}
		
		return bytes;
	}
	
	public static final byte[] longToBytes( long n ) {
		byte[] bytes = new byte[LONG_SIZE];
		return longToBytes( n, bytes, 0 );
	}
	
	/**
	 * Same layout over 8 bytes. Needs offset+8 <= bytes.length.
	 */
	public static final byte[] longToBytes( long n, byte[] bytes, int offset ) {
		
		for (int i = offset + LONG_SIZE - 1; i > (offset - 1); i--) {
			bytes[i] = (byte)n;
			n >>= BYTE_BITS;
		}
		
		return bytes;
	}
		
	
	public static final short bytesToShort( byte[] b, int offset ) {
		return (short)bytesToChar( b, offset );
	}
	
	public static final short bytesToShort( byte[] b ) {
		return (short)bytesToChar( b, 0 );
	}
	
	public static final char bytesToChar( byte[] bytes ) {
		return bytesToChar( bytes, 0 );
	}
	
	public static final char bytesToChar( byte[] bytes, int offset ) {
		
		int lastIndex = offset + CHAR_SIZE;
		// Set the first byte
		char c = (char)( 0x000000FF & (int)bytes[offset] );
		// Now the rest of the bytes, in order
		for (int i = offset; i<lastIndex; i++)
		{
			c <<= BYTE_BITS;
			c += 0x00FF & (int)bytes[i];
		}
		
		return c;
	}
	
	public static final int bytesToInt( byte[] bytes ) { 
		return bytesToInt( bytes, 0 );
	}
	
	public static final int bytesToInt( byte[] bytes, int offset ) {
		
		int lastIndex = offset + INT_SIZE;
		// Set the first byte
		int n = 0x000000FF & (int)bytes[offset];
		// Now the rest of the bytes, in order
		for (int i = offset; i<lastIndex; i++)
		{
			n <<= BYTE_BITS;
			n += 0x00FF & (int)bytes[i];
		}
		
		return n;
	}
	
	public static final long bytesToLong( byte[] bytes ) { 
		return bytesToLong( bytes, 0 );
	}
	
	public static final long bytesToLong( byte[] bytes, int offset ) {
		
		int lastIndex = offset + LONG_SIZE;
		// Set the first byte
		long n = 0x000000FF & (long)bytes[offset];
		// Now the rest of the bytes, in order
		for (int i = offset; i<lastIndex; i++)
		{
			n <<= BYTE_BITS;
			n += 0x00FF & (long)bytes[i];
		}
		
		return n;
	}
	
	/**
	 * Prints a decimal IP string representation of a 4-byte byte array
	 * (such as used by java.net.InetAddress).
	 */
	public static String ipStringFor( byte[] ip ) {
		// Needs at least four bytes, and any extra bytes are ignored.
		return unsignedString( ip[0] ) + "." +
			   unsignedString( ip[1] ) + "." +
			   unsignedString( ip[2] ) + "." +
			   unsignedString( ip[3] );
	}
	
	/**
	 * A b<0 print as if it were an unsigned value
	 */
	public static String unsignedString( byte b ) {
		Integer s;
		if (b >= 0)
			s = new Integer( (int)b ); 
		else
			s = new Integer( 256 + (int)b );

		return s.toString();
	}
	
	/**
	 * Neither array may be null. Comparison stops at the first mismatching byte.
	 */
	public static boolean areEqual( byte[] left, byte[] right ) {
		int leftLength = left.length;
		int rightLength = right.length;
		boolean equal = false;
		if (leftLength == rightLength) {
			equal = true;
			// flag becomes false on the first mismatch.
			int i = 0;
			for (i = 0; i<leftLength && equal; i++)
				equal = (left[i] == right[i]);
		}
		
		return equal;
	}
	
	
	public static final byte[] concatenate( byte[] left, byte[] right ) {
		byte[] concat = new byte[ left.length + right.length ];
		int i = 0;
		for (i=0; i<left.length; i++)
			concat[i] = left[i];
		for (i=0; i<right.length; i++)
			concat[i + left.length] = right[i];
			
		return concat;
	}

	/**
	 * Returns a String built from a sequence of hex digits representing the bytes.
	 * @param byteArray the byte array to convert
	 * @param reversedMSB if <code>true</code>, the string starts with the last byte
	 * 		of the array and proceeds backwards. If <code>false</code>, the string
	 * 		has the digits in the same order as the bytes.
	 * @return a String representing the digits, where each byte is represented
	 * 		by two hex digits
	 */
	public static String bytesToHexString( byte[] byteArray, boolean reversedMSB ) {
		// Each byte becomes exactly two digits, zero-padded: {0x0a, 0xff} gives "0aff", or "ff0a"
		// when reversed.
		StringBuffer hexStringBuf = new StringBuffer(2 * byteArray.length);
		int byteInt;
		if (reversedMSB) {
			for (int i = 0; i<byteArray.length; i++) {
				byteInt = byteArray[byteArray.length - (i + 1)] & 0xFF;
				String byteHex = Integer.toHexString(byteInt);
				if (byteHex.length() == 1) hexStringBuf.append("0");
				hexStringBuf.append(byteHex);
			}
		}
		else {
			for (int i = 0; i<byteArray.length; i++) {
				byteInt = byteArray[i] & 0xFF;
				String byteHex = Integer.toHexString(byteInt);
				if (byteHex.length() == 1) hexStringBuf.append("0");
				hexStringBuf.append(byteHex);
			}
		}

		return hexStringBuf.toString();

	}
	
	/**
	 * Converts a hex string to a sequence of bytes. Each byte is represented by two
	 * hex digits. Pass <code>true</code> for the <code>reversedMSB</code> to store
	 * the digit pairs in reverse order, otherwise <code>false</code>.
	 * 
	 * @return the converted string as a byte array
	 * @throws NumberFormatException if any digit pair of the hex string is not a valid
	 * 		hex value
	 */
	public static byte[] hexStringToBytes( String digits, boolean reversedMSB ) 
			throws NumberFormatException {
	
		// An odd trailing digit is ignored, and an empty string gives an empty array.
		int bytecount = digits.length() / 2;
		byte[] result = new byte[bytecount];
	
		if (reversedMSB ) {
			for (int i=0; i<result.length; i++) {
				String hex = digits.substring(2*i, 2*i + 2);
				Integer byteInt = Integer.valueOf( hex, 16 );
				// "ff" parses to 255, and the byte cast stores it as -1.
				result[ result.length - (i + 1)] = (byte)byteInt.intValue();
			}
		}
		else {
			for (int i=0; i<result.length; i++) {
				String hex = digits.substring(2*i, 2*i + 2);
				Integer byteInt = Integer.valueOf( hex, 16 );
				result[i] = (byte)byteInt.intValue();
			}
		}
		
		return result;
	}
	
	public static void printBytes( byte[] bytes ) {
		
		String str;
		for (int i = 0; i<bytes.length; i++) {
			str = Integer.toHexString( bytes[i] & 0xFF );
			if (str.length() == 1)
				str = '0' + str;
			System.out.print( "[" + str + ']' );
		}
		System.out.write( '\n' );
	}
	
	/**
	 * Round-trip demo that prints each value beside its converted result.
	 */
	public static void main( String[] argv ) {
	
		long lg = 923652969;
		int in = Integer.MAX_VALUE;
		int ch = 102;
		short sh = 3773;
		long converted;
		char convertedChar;
		byte[] cast = null;
		
		converted = bytesToLong( longToBytes( lg ) );
		System.out.println( lg + " = " + converted );
		converted = bytesToLong( longToBytes( -lg ) );
		System.out.println( -lg + " = " + converted );

		converted = bytesToInt( intToBytes( in ) );
		System.out.println( in + " = " + converted );
		converted = bytesToInt( intToBytes( -in ) );
		System.out.println( -in + " = " + converted );

		
		convertedChar = bytesToChar( charToBytes( (char)ch ) );
		System.out.println( (char)ch + " = " + convertedChar );
		
		converted = bytesToShort( shortToBytes( (short)sh ) );
		System.out.println( sh + " = " + converted );
		converted = bytesToShort( shortToBytes( (short)-sh ) );
		System.out.println( -sh + " = " + converted );
		
		System.out.println("Writing int " + in + " into bytes 2-6 (0-based)");
		cast = new byte[16];
		cast = intToBytes( in, cast, 2 );
		printBytes( cast );
		converted = bytesToInt( cast, 2 ); 
		System.out.println( in + " = " + converted );
		
	}
}
