package telvilia.tsa.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.util.UTIL;

/** 
 * Represents the <code>ANY</code> type. 
 * When constructed, the content is handled by the superclass
 * {@link Asn1Sequence}; otherwise it is kept as raw octets.
 */
public class Asn1Any extends Asn1Sequence
{
	/**
	 * Tag returned by <code>getTag2</code>; it is not set by this class.
	 */

	Asn1Tag anyTag;

	/**
	 * When the content is not parsed and so presented through raw octets, the
	 * data is held here.
	 */
	byte[] data;

	/**
	 * Creates an empty instance.
	 */

	public Asn1Any()
	{
		// Every instance starts with the ANY tag, which toString prints.
		tag = Asn1Tag.ANY;
	}

	/**
	 * @param value contains a byte[] with the raw data (if not parsed)
	 */

	public void setValue(Object value)
	{
		// The array is stored as given, not copied, so later changes by the caller show in data. A
		// value that is not a byte[] throws ClassCastException.
		data = (byte[])value;
	}

	/**
	 * Returns the raw data buffer if not constructed, otherwise the value
	 * of the superclass.
	 * @return see above
	 */

	public Object getValue()
	{
		// constructed is inherited state; when it is set, data is ignored.
		if (!constructed)
			return data;
		return super.getValue();
	}

	/**
	 * Returns the tag held in <code>anyTag</code>.
	 */

	public Asn1Tag getTag2()
	{
		// This class never assigns anyTag, so its value comes from elsewhere in the package, or
		// stays null.
		return anyTag;
	}

	/******************************************************************** 
	 * Start encoding / decoding                                       *
	 *******************************************************************/

	/**
	 * Writes nothing.
	 */

	protected void encode(OutputStream buffer)
	{
	}

	/**
	 * Decodes the content through the superclass if constructed, otherwise
	 * reads it as raw octets.
	 * 
	 * @param length
	 *            number of octets remaining to be parsed
	 * @param stream
	 *            source of data
	 * @exception IOException
	 */

	protected void decode(int length, InputStream stream) throws IOException
	{
		if (constructed)
		{
			try
			{
				super.decode(length, stream);
			}
			catch (CodingException cx)
			{
				// This method declares only IOException, so the CodingException is rethrown as
				// one; only its toString text is kept, not the cause.
				throw new IOException(cx.toString());
			}
		}
		else
		{
			// Primitive content is kept as raw octets without interpretation.
			data = readContent(length, stream);
		}
	}

	/**
	 * Reads the given number of octets, growing the result only as the
	 * octets actually arrive from the stream.
	 */
	private static byte[] readContent(int length, InputStream stream)
		throws IOException
	{
		final int chunkSize = 8192;
		// Up to 8192 octets are read into one array; above that, in 8192-octet chunks, so a large
		// declared length is not allocated at once.
		if (length <= chunkSize)
		{
			byte[] content = new byte[length];
			UTIL.FillArray(content, stream);
			return content;
		}
		ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0)
		{
			// The last chunk shrinks to the remainder so the total read equals length.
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
	 * @return as it reads
	 */

	public String toString()
	{
		StringBuffer help = new StringBuffer();
		if (constructed)
		{
			help.append(super.toString());
			help.append("[");
			// Prints the number of tag, the ANY tag from the constructor unless changed elsewhere,
			// not anyTag.
			help.append(tag.number);
			help.append("] ");
			// Only the constructed form reports its component count.
			help.append(count);
			help.append(" components");
		}
		else
		{
			help.append(super.toString());
			help.append("[");
			help.append(tag.number);
			help.append("]");
		}
		return help.toString();
	}

	/**
	 * Creates an instance without setting any state.
	 * 
	 * @param p not used
	 */
	private Asn1Any (RuntimePermission p)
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
		Object objType = new Asn1Any (sm);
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

/* End of the class */
