/*
 * Keeps an ASCII string under the ASCII_STRING tag, holding it as the inherited bytes array that
 * setValue fills and getValue reads back through UTIL.
 */
package telvilia.tsa.asn;

import telvilia.tsa.util.UTIL;

public class AsciiString extends ByteStringBase
{
	protected AsciiString()
	{
		tag = Asn1Tag.ASCII_STRING;
	}

	public AsciiString(String s)
	{
		this();
		setValue(s);
	}

	public void setValue(Object obj)
	{
		// The cast makes any non-String argument throw ClassCastException.
		bytes = UTIL.ToASCIIBytes((String)obj);
	}

	public Object getValue()
	{
		return UTIL.ToASCIIString(bytes);
	}

	private AsciiString(RuntimePermission permission)
	{
	}

	// Returns the runtime class name; the permission only selects the private constructor.
	private static String className(String s)
	{
		return new AsciiString(new RuntimePermission(s)).getClass().getName();
	}

	public static String ToString()
	{
		return className("-");
	}
}
