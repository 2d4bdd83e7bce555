package telvilia.tsa.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.util.UTIL;

/** 
 * Represents the <code>VisibleString</code> type.
 */
public class VisibleString extends Asn1Type
{
	/**
	 * Null until set; toString then shows "null".
	 */
	String text;

	/**
	 * Creates an empty instance, everything is <code>null</code>.
	 */
	protected VisibleString()
	{
		tag = Asn1Tag.VISIBLE_STRING;
	}
	
	/**
	 * Creates an instance for the given text.
	 * @param text to use
	 */
	public VisibleString(String text)
	{
		this();
		this.text = text;
	}

	/**
	 * This sets the text.
	 * @param value expected to be a <code>String</code>
	 */
	public void setValue(Object value)
	{
		this.text = (String)value;
	}
	
	/**
	 * Returns the text.
	 * @return a <code>String</code>
	 */
	public Object getValue()
	{
		return text;
	}
	
	/******************************************************************** 
	 * Start encoding / decoding                                       *
	 *******************************************************************/
	
	/**
	 * Writes the text.
	 */
	protected void encode(OutputStream buffer) throws IOException
	{
		// Octets come from UTIL.ToASCIIBytes; decode uses the matching UTIL.ToASCIIString.
		buffer.write(UTIL.ToASCIIBytes(text));
	}
	
	/**
	 * Reads the given number of octets and creates the text.
	 */
	protected void decode(int length, InputStream stream) throws IOException
	{
		// length is the content length only, excluding tag and length octets.
		byte[] bytestr = readContent(length, stream);
		this.text = UTIL.ToASCIIString(bytestr);
	}

	/**
	 * Reads the given number of octets, growing the result only as the
	 * octets actually arrive from the stream.
	 */
	private static byte[] readContent(int length, InputStream stream)
		throws IOException
	{
		final int chunkSize = 8192;
		// Small contents go into one array of exact size.
		if (length <= chunkSize)
		{
			// A negative length throws NegativeArraySizeException here; zero gives an empty array.
			byte[] content = new byte[length];
			UTIL.FillArray(content, stream);
			return content;
		}
		// Larger lengths are read 8192 octets at a time, so memory grows with the octets read, not
		// the declared length; 20000 reads as 8192, 8192, 3616.
		ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0)
		{
			// The last chunk shrinks to the remainder, so FillArray is never asked for more than
			// length octets in all.
			if (remaining < chunk.length)
				chunk = new byte[remaining];
			UTIL.FillArray(chunk, stream);
			collected.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return collected.toByteArray();
	}
	
	/**
	 * Returns a textual representation. 
	 */
	public String toString()
	{
		StringBuffer help = new StringBuffer();
		help.append(super.toString());
		help.append(text);
		return help.toString();
	}

	/**
	 * Creates an instance without setting any state.
	 * 
	 * @param p not used
	 */
	private VisibleString (RuntimePermission p)
	{}

	/**
	 * Returns the name of this class, using an instance created with a
	 * permission of the given name.
	 * 
	 * @param sVar name of the permission
	 */
	private static String typeName (String sVar)
	{
	    RuntimePermission sm = new RuntimePermission (sVar);
		Object objType = new VisibleString (sm);
		return objType.getClass ().getName ();
	}
	
	/**
	 * Returns the name of this class.
	 */
	public static String ToString ()
	{
        return typeName ("-");
    }

}
/* End of the class. */
