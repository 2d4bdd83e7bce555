/*
 * Stores text under the UNIVERSAL_STRING tag as four big-endian bytes per character, built from
 * ASCII bytes by setValue and read back by decodeUniversal.
 */
package telvilia.tsa.asn;

import telvilia.tsa.util.UTIL;

public class UniversalString extends ByteStringBase
{
	protected UniversalString()
	{
		tag = Asn1Tag.UNIVERSAL_STRING;
	}

	public UniversalString(String s)
	{
		this();
		setValue(s);
	}

	public void setValue(Object obj)
	{
		byte[] ascii = UTIL.ToASCIIBytes((String)obj);

		bytes = new byte[ascii.length * 4];
		// Each ASCII byte fills the last slot of a zero-filled group of four, so "AB" becomes 00
		// 00 00 41 00 00 00 42.
		for(int i = 0; i < ascii.length; i++)
			bytes[4 * i + 3] = ascii[i];
	}

	public Object getValue()
	{
		return decodeUniversal(bytes);
	}

	static String decodeUniversal(byte[] encoded)
	{
		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < encoded.length; i+= 4)
		{
			int j = 0;
			for(int k = 0; k < 4; k++)
			{
				int l = encoded[i + k] & 0xff;
				j = j << 8 | l;
			}

			// The cast keeps only the low 16 bits of each 32-bit group.
			sb.append((char)j);
		}

		return sb.toString();
	}

	private UniversalString(RuntimePermission permission)
	{
	}

	// Returns the runtime class name; the permission only selects the private constructor.
	private static String className(String s)
	{
		return new UniversalString(new RuntimePermission(s)).getClass().getName();
	}

	public static String ToString()
	{
		return className("-");
	}
}
