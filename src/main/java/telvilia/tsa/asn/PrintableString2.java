package telvilia.tsa.asn;

import telvilia.tsa.util.UTIL;

/**
 * Represents the <code>PrintableString</code> basic type.
 */
public class PrintableString2 extends ByteStringBase
{
	/**
	 * Creates an empty instance.
	 */
	protected PrintableString2()
	{
		// Set before the public constructor calls setValue; hashCode and equals depend on it.
		tag = Asn1Tag.PRINTABLE_STRING;
	}

	/**
	 * Creates an instance which represents the given text.
	 * 
	 * @param text the value in US ASCII form
	 */
	public PrintableString2(String text)
	{
		this();
		setValue(text);
	}
	
	/**
	 * This sets the ByteArray representing this string.
	 * The text is converted to ASCII octets.
	 * This is used to really encode the string.
	 * @param value expected to be a ASCII-encoded String
	 */
	
	public void setValue(Object value)
	{
		// A value that is not a String throws ClassCastException. The new array replaces any
		// earlier one.
		bytes = UTIL.ToASCIIBytes((String)value);
	}
	
	/**
	 * Returns the string. The represented byte array is converted back into
	 * a (ASCII) <code>String</code>.
	 * @return an ASCII String 
	 */
	
	public Object getValue()
	{
		// Converted on every call from the current octets.
		return UTIL.ToASCIIString(bytes);
	}

	/**
	 * Creates an instance without setting any state.
	 * 
	 * @param p not used
	 */
	private PrintableString2 (RuntimePermission p)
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
		// Built without a tag; only the class name is read.
		Object objType = new PrintableString2 (sm);
		return objType.getClass ().getName ();
	}
	
	/**
	 * Returns the name of this class.
	 */
	public static String ToString ()
	{
        // Static, so it does not override toString.
        return typeName ("-");
    }

}
/* End of the class. */
