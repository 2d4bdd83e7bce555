/*
 * Keeps a TEXT_STRING value as a Java String, turning it into bytes only in encode and back in
 * decode, both through UTIL's ASCII conversions.
 */
package telvilia.tsa.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.util.UTIL;

public class TextString extends Asn1Type
{
	String text;

	protected TextString()
	{
		tag = Asn1Tag.TEXT_STRING;
	}

	public TextString(String s)
	{
		this();
		text = s;
	}

	public void setValue(Object obj)
	{
		text = (String)obj;
	}

	public Object getValue()
	{
		return text;
	}

	protected void encode(OutputStream stream)
		throws IOException
	{
		stream.write(UTIL.ToASCIIBytes(text));
	}

	protected void decode(int i, InputStream asn1inputstream)
		throws IOException
	{
		// A negative length is rejected before the array is allocated; a length of 0 yields an
		// empty string.
		if(i < 0)
			throw new IOException("Text string content length " + i + " is invalid");
		byte content[] = new byte[i];
		UTIL.FillArray(content, asn1inputstream);
		text = UTIL.ToASCIIString(content);
	}

	public String toString()
	{
		// With no text set, string concatenation appends the word null.
		return super.toString() + text;
	}

	private TextString(RuntimePermission permission)
	{
	}

	// Returns the runtime class name; the permission only selects the private constructor.
	private static String className(String s)
	{
		return new TextString(new RuntimePermission(s)).getClass().getName();
	}

	public static String ToString()
	{
		return className("-");
	}
}
