package telvilia.tsa.asn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.util.UTIL;

/**
 * A generic base class for all string types that consist of octets.
 *
 */
public class ByteStringBase extends Asn1Type
{
	/**
	 * contains the raw data representing a byte string.
	 */
	protected byte[] bytes;
	
	/**
	 * Creates an empty instance and sets <code>explicit</code> to 
	 * <code>true</code>.
	 */
	protected ByteStringBase()
	{
		// Every subclass inherits explicit = true through its no-argument constructor.
		explicit = true;
	}
	
	/**
	 * Calculates a hash code from the tag and the internal <code>bytes</code> array.
	 */

	public int hashCode()
	{
		// Needs a tag, which subclass constructors set. Equal objects share tag and octets, so
		// their hashes match.
		return tag.hashCode() ^ UTIL.CalculateHashCode(bytes);
	}
	
	/**
	 * Returns true if the tag of <code>other</code> is equal and <code>bytes</code>
	 * has the same content.
	 */

	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		// Any subclass qualifies here; the tag check below separates string types.
		if (!(other instanceof ByteStringBase))
			return false;
		ByteStringBase o = (ByteStringBase)other;
		// A BMPString and an IA5String2 with the same octets are unequal because their tags
		// differ.
		if (!this.tag.equals(o.tag))
			return false;
		return UTIL.EqualsBlock(this.bytes, o.bytes);
	}
	
	/******************************************************************** 
	 * Start encoding / decoding                                       *
	 *******************************************************************/
	
	/**
	 * Writes all bytes in <code>bytes</code> to the <code>buffer</code>.
	 */
	protected void encode(OutputStream buffer) throws IOException
	{
		buffer.write(bytes);
	}
	
	/**
	 * Reads the given number of bytes from the <code>stream</code> into a new
	 * array in <code>bytes</code>.
	 */
	protected void decode(int length, InputStream stream) throws IOException
	{
		// Replaces the array; the previous one is not reused.
		bytes = readContent(length, stream);
	}

	/**
	 * Reads the given number of octets, growing the result only as the
	 * octets actually arrive from the stream.
	 */
	private static byte[] readContent(int length, InputStream stream)
		throws IOException
	{
		final int chunkSize = 8192;
		// Up to 8192 octets are read into one exact array; above that, in 8192-octet chunks, e.g.
		// 10000 as 8192 then 1808.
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
		help.append("\"");
		// getValue comes from the subclass, so string types print their decoded text.
		help.append(getValue());
		help.append("\"");
		return help.toString();
	}
}
/* End of the class. */
