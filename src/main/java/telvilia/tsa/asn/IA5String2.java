package telvilia.tsa.asn;

import telvilia.tsa.util.UTIL;

/**
 * Represents the <code>IA5String</code> basic type.
 */
public class IA5String2 extends ByteStringBase
{
	/**
	 * Creates an empty instance.
	 */
	protected IA5String2()
	{
		// Set before the public constructor calls setValue; hashCode and equals of the base class
		// combine it with the octets.
		tag = Asn1Tag.IA5_STRING;
	}

	/**
	 * Creates an instance containing the given text.
	 * 
	 * @param text the value in US ASCII form
	 */
	public IA5String2(String text)
	{
		this();
		setValue(text);
	}
	
	/**
	 * Updates the byte array representing this string.
	 * According to the definition of IA5String, only ASCII encoding is
	 * allowed (i.e. code points 0 up to 127).
	 * This is used to actually encode the text it represents.
	 * @param value this is expected to be an ASCII String
	 */
	
	public void setValue(Object value)
	{
		// A value that is not a String throws ClassCastException. The new array replaces any
		// earlier one.
		this.bytes = UTIL.ToASCIIBytes((String)value);
	}
	
	/**
	 * Returns the string. This is compliant with the definition of 
	 * IA5String, since the representing byte are converted back into
	 * a <code>String</code>.
	 * @return a string 
	 */
	
	public Object getValue()
	{
		// Converted on every call, so the result follows the latest setValue or decode.
		return UTIL.ToASCIIString(bytes);
	}

	/**
	 * Creates an instance without setting any state.
	 * 
	 * @param p not used
	 */
	private IA5String2 (RuntimePermission p)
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
		Object objType = new IA5String2 (sm);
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
