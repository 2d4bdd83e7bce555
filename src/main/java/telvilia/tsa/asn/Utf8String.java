/*
 * Holds text under the UTF8_STRING tag as UTF-8 bytes made by a hand-written coder that treats
 * each 16-bit char on its own, using one, two or three bytes. setValue and getValue wrap the
 * static coders, and escapeDn runs the encoder and then escapes the bytes for use in a
 * distinguished name. combineOctets and writeOctets do the bit packing for the decoder and the
 * encoder.
 */
package telvilia.tsa.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Utf8String extends ByteStringBase
{
	/**
	 * Characters that escapeDn prefixes with a backslash wherever they occur.
	 */
	private final static String specialChars = ",+\"\\<>;";

	protected Utf8String()
	{
		tag = Asn1Tag.UTF8_STRING;
	}

	public Utf8String(String s)
	{
		this();
		setValue(s);
	}

	public void setValue(Object obj)
	{
		try
		{
			bytes = Utf8String.encodeUtf8((String)obj);
		}
		catch(CodingException utf8Err)
		{
			// setValue declares no checked exception, so the CodingException is rethrown unchecked
			// with its message.
			throw new RuntimeException("Error at UTF8 conversion: " +
							utf8Err.getMessage());
		}
	}

	public Object getValue()
	{
		try
		{
			return decodeUtf8(bytes);
		}
		catch(CodingException utf8Err)
		{
			throw new RuntimeException("Error at UTF8 conversion: " +
							utf8Err.getMessage());
		}
	}

	public static byte[] encodeUtf8(String s)
		throws CodingException
	{
		if(s == null)
			throw new CodingException("null String");

		return encodeUtf8(s.toCharArray());
	}

	public static byte[] encodeUtf8(char[] chars)
		throws CodingException
	{
		if(chars == null)
			throw new CodingException("null char array");

		try
		{
			ByteArrayOutputStream bytearrayoutputstream =
				new ByteArrayOutputStream(chars.length + 4);
			int i = chars.length;
			for(int j = 0; j < i; j++)
			{
				// Each char is coded alone, so a surrogate pair, both halves lying in 2048 to
				// 65535, becomes two three-byte sequences.
				int k = (int)chars[j];
				Utf8String.writeCodePoint(k, bytearrayoutputstream);
			}

			return bytearrayoutputstream.toByteArray();
		}
		catch(Exception exception)
		{
			throw new CodingException(exception.getMessage());
		}
	}

	public static String decodeUtf8(byte[] utf8)
		throws CodingException
	{
		if(utf8 == null)
			throw new CodingException("null bytes");

		try
		{
			int i = utf8.length;
			StringBuffer sb = new StringBuffer();
			for(int j = 0; j < i; j++)
			{
				int k = utf8[j] & 0xff;
				// The lead byte picks the form: 0 to 127 is one byte, 192 to 223 starts two bytes,
				// and 224 to 239 starts three. Other values are rejected.
				if(k >= 0 && k <= 127)
				{
					sb.append((char)k);
				}
				else if(k >= 192 && k <= 223)
				{
					if(++j >= i)
						throw new CodingException(
										"UTF8 encoding error, missing second byte of 110xxxxx 10xxxxxx sequence");

					int l = utf8[j] & 0xff;
					int i1 = Utf8String.combineOctets(new int[] {
										k, l
																			   });
					// Values below 128 are overlong forms: C0 80 decodes to 0 and is rejected. For
					// C3 A9, (0xC3 & 31) << 6 = 192 plus 0xA9 & 63 = 41 gives 233.
					if(i1 < 128 || i1 > 2047)
						throw new CodingException(
										"UTF8 encoding error, 110xxxxx 10xxxxxx sequence out of range");

					sb.append((char)i1);
				}
				else if(k > 223 && k <= 239)
				{
					if(++j >= i)
						throw new CodingException(
										"UTF8 encoding error, missing second byte of 1110xxxxx 10xxxxxx 10xxxxxx sequence!");

					int j1 = utf8[j] & 0xff;
					if(++j >= i)
						throw new CodingException(
										"UTF8 encoding error, Missing third byte of 1110xxxxx 10xxxxxx 10xxxxxx sequence!");

					int k1 = utf8[j] & 0xff;
					int l1 = Utf8String.combineOctets(new int[] { k, j1, k1
																			  });
					// Values below 2048 are overlong three-byte forms such as E0 80 80. Surrogate
					// halves pass, so encodeUtf8 output for a surrogate pair decodes back to the
					// same two chars.
					if(l1 < 2048 || l1 > 65535)
						throw new CodingException(
										"UTF8 encoding error, 1110xxxx 10xxxxxx 10xxxxxx sequence out of range!");

					sb.append((char)l1);
				}
				else
					throw new CodingException(
									"Cannot parse UTF8 encoding! Character " +
									((char)k) + " out of range!");
			}

			return sb.toString();
		}
		catch(Exception exception)
		{
			// Also catches the CodingExceptions thrown above and rethrows them with the same
			// message.
			throw new CodingException(exception.getMessage());
		}
	}

	public static String escapeDn(char[] chars)
		throws CodingException
	{
		StringBuffer sb = new StringBuffer();
		if(chars == null)
			throw new CodingException("null array");

		char[] escapeBuffer = new char[3];
		escapeBuffer[0] = '\\';
		byte[] utf8 = Utf8String.encodeUtf8(chars);
		try
		{
			int i = utf8.length;
			for(int j = 0; j < i; j++)
			{
				byte b = utf8[j];
				// Bytes are signed, so every byte from 128 to 255 is negative and goes to the hex
				// branch, as do control bytes below 32 and 127.
				if(b >= 32 && b <= 126)
				{
					char c = (char)(b & 0xff);
					// A space at the start or end and a '#' at the start are escaped, so the input
					// "#a,b " yields \#a\,b\ followed by its last space.
					if(j == 0 || j == i - 1)
					{
						if(c == ' ')
						{
							sb.append("\\" + c);
							continue;
						}
						if(j == 0 && c == '#')
						{
							sb.append("\\" + c);
							continue;
						}
					}
					if(specialChars.indexOf(c) != -1)
						sb.append("\\" + c);
					else
						sb.append(c);
				}
				else
				{
					// The bytes C3 A9 come out as \C3\A9; append copies the three chars, so the
					// buffer can be overwritten for the next byte.
					Utf8String.writeHexByte(b, escapeBuffer);
					sb.append(escapeBuffer);
				}
			}

			return sb.toString();
		}
		catch(Exception exception)
		{
			throw new CodingException(exception.getMessage());
		}
	}

	public static String escapeDnString(String s)
		throws CodingException
	{
		// A null String throws NullPointerException from toCharArray, not CodingException.
		return Utf8String.escapeDn(s.toCharArray());
	}

	private static int combineOctets(int[] octets)
		throws CodingException
	{
		if(octets == null)
			throw new CodingException("null array");
		int i = octets.length;
		if(i < 1 || i > 6)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Invalid count (");
			sb.append(i);
			sb.append(") of octets for UTF8.");
			sb.append(" Must be between 1 and 6.");
			throw new CodingException(sb.toString());
		}
		if(i == 1)
			return octets[0];
		// Shifts bind tighter than &, so the lead byte is masked with 255 >> (i + 1), which is 31
		// for two octets and 15 for three, then moved up 6 bits per following octet.
		int j = (octets[0] & 255 >> i + 1) << (i - 1) * 6;
		for(int k = 1; k < i; k++)
		{
			int l = octets[k];
			// Each following octet must match 10xxxxxx; its low 6 bits are placed from high to
			// low.
			if((l & 192) != 128)
				throw new CodingException(
									"UTF8 encoding error, invalid  10xxxxxx sequence!");
			j |= (l & 63) << 6 * (i - 1 - k);
		}

		return j;
	}

	private static void writeCodePoint(int i, OutputStream outputstream)
		throws CodingException
	{
		if(outputstream == null)
			throw new NullPointerException("null stream");
		if(i >= 0 && i <= 127)
			try
			{
				outputstream.write(i);
			}
			catch(IOException ioexception)
			{
				throw new CodingException(ioexception.getMessage());
			}
		else if(i >= 128 && i <= 2047)
			Utf8String.writeOctets(i, 2, outputstream);
		else if(i >= 2048 && i <= 65535)
			Utf8String.writeOctets(i, 3, outputstream);
		else
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Unable to UTF8 encode character ");
			sb.append(i);
			sb.append(" is out of range");
			throw new CodingException(sb.toString());
		}
	}

	private static void writeOctets(int i, int j, OutputStream outputstream)
		throws CodingException
	{
		if(outputstream == null)
			throw new NullPointerException("null stream");
		if(j < 1 || j > 6)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Invalid count (");
			sb.append(j);
			sb.append(") of octets for UTF8.");
			sb.append(" Must be between 1 and 6.");
			throw new CodingException(sb.toString());
		}
		try
		{
			if(j == 1)
			{
				outputstream.write(i);
			}
			else
			{
				// The lead byte is 0xC0 or 0xE0 plus the top payload bits; for 8364 with j = 3
				// this is 0xE0 | 2 = 0xE2, and the loop then writes 0x82 and 0xAC.
				int k = (0xff & 255 << 8 - j) | ((i >> (j - 1) * 6 &
								255 >> j + 1));
				outputstream.write(k);
				for(int l = j - 2; l >= 0; l--)
					outputstream.write(128 | (i >> 6 * l & 63));

			}
		}
		catch(IOException ioexception)
		{
			throw new CodingException(ioexception.getMessage());
		}
	}

	private static void writeHexByte(byte b, char[] buffer)
	{
		int i = (b & 240) >> 4;
		int j = b & 15;
		// 48 is '0' and 65 is 'A', so nibbles print as uppercase hex: 0xA9 gives A and 9.
		buffer[1] = (char)(i <= 9 ? (48 + i) : (65 + i) - 10);
		buffer[2] = (char)(j <= 9 ? (48 + j) : (65 + j) - 10);
	}

	private Utf8String(RuntimePermission permission)
	{
	}

	// Returns the runtime class name; the permission only selects the private constructor.
	private static String className(String s)
	{
		return new Utf8String(new RuntimePermission(s)).getClass().getName();
	}

	public static String ToString()
	{
		return className("-");
	}
}
