package telvilia.tsa.asn;

import java.io.UnsupportedEncodingException;

/**
 * Represents the <code>BMPString</code> basic type.
 * This class does not implement any UCS/Unicode normalization,
 * hence strings which are in different normal forms are treated as
 * being different.
 */
public class BMPString extends ByteStringBase
{
	/**
	 * Creates an empty instance.
	 */
	protected BMPString()
	{
		// The tag is set before the public constructor calls setValue; hashCode and equals in
		// ByteStringBase combine it with the octets.
		tag = Asn1Tag.BMP_STRING;
	}

	/**
	 * Creates an instance containing the given text.
	 * 
	 * @param text the value to create the instance with
	 */
	public BMPString(String text)
	{
		this();
		setValue(text);
	}
	
	/**
	 * Updates the internal byte array to represent the given text as
	 * big endian UTF-16 without a byte order mark.
	 * The encoding "UnicodeBigUnmarked" is tried first; if it is not
	 * supported, "UnicodeBig" is used and its two leading BOM octets are
	 * dropped. If neither is supported, every character is written as two
	 * octets, high octet first.
	 * 
	 * @param value this is expected to be a UNICODE string
	 */
	public void setValue(Object value)
	{
		try
		{
			// The cast throws ClassCastException for a value that is not a String. Each char
			// becomes one big endian UTF-16 unit, so "AB" gives 00 41 00 42.
			bytes = ((String)value).getBytes("UnicodeBigUnmarked");
		}
		catch (java.io.UnsupportedEncodingException hopefullynot)
		{
			try 
			{
				// "UnicodeBig" puts the byte order mark FE FF first, so the two leading octets are
				// cut to match the first branch.
				byte[] content = 
					((String)value).getBytes("UnicodeBig");
				bytes = new byte[content.length - 2];
				System.arraycopy(content, 2, bytes, 0, content.length-2);
			}
			catch (java.io.UnsupportedEncodingException gone)
			{
				String text = (String)value;
				int length = text.length();
				// Two octets per char: 3 chars give 6 octets.
				bytes = new byte[length << 1];
				for (int i = 0, j = 0; i < length; i++)
				{
					char ch = text.charAt(i);
					// High octet first, so 0x00E9 becomes 00 E9.
					bytes[j++] = (byte)(ch >>> 8);
					bytes[j++] = (byte)(ch);
				}
			}
		}
	}
	
	/**
	 * Returns a string containing the text for this (BMP)string.
	 * The raw bytes are decoded with "UnicodeBig"; if that encoding is not
	 * supported, every pair of octets is combined into one character,
	 * high octet first.
	 * 
	 * @return the text represented by this string
	 */
	public Object getValue()
	{
		try
		{
			return new String(bytes,"UnicodeBig");
		}
		catch (java.io.UnsupportedEncodingException hopefullynot)
		{
			return decodeUnicodeBig(bytes);
		}
	}
	
    /**
     * Decodes an array containing big endian unicode (i.e. 2 bytes per
     * character) into an array of Java character (also 2 bytes per character).
     * This is similar to Java's String(byte[] b), but this method does
     * not depend on a certain character encoding.
     */

    private static String decodeUnicodeBig(byte[] b) 
    {
        // Only whole pairs are counted, so a trailing odd octet is dropped: 5 octets give 2 chars.
        int len = b.length >> 1;
        char[] c = new char[len];
        int j = 0;
        for (int i = 0; i < len; i++) 
        {
            // Masking with 0xff stops octets above 0x7F from being sign extended.
            c[i] = (char)(((b[j] & 0xff) << 8) | (b[j+1] & 0xff));
            j += 2;
        }
        return new String(c);
    }

	/**
	 * Creates an instance without setting any state.
	 * 
	 * @param p not used
	 */
	private BMPString (RuntimePermission p)
	{}

	/**
	 * Returns the name of this class, using an instance created with a
	 * permission of the given name.
	 * 
	 * @param sVar name of the permission
	 */
	private static String typeName (String sVar)
	{
	    // The private constructor leaves the tag unset; only the class name of the instance is
	    // read.
	    RuntimePermission sm = new RuntimePermission (sVar);
		Object objType = new BMPString (sm);
		return objType.getClass ().getName ();
	}
	
	/**
	 * Returns the name of this class.
	 */
	public static String ToString ()
	{
        // Static and spelled with a capital T, so it does not override Object.toString.
        return typeName ("-");
    }

}
/* End of the class. */
