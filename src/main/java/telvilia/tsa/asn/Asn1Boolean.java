package telvilia.tsa.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents the <code>BOOLEAN</code> basic type.
 */
public class Asn1Boolean extends Asn1Type
{
	/**
	 * The representative for <code>false</code> in ASN.1.
	 */
	public static final Asn1Boolean FALSE = new Asn1Boolean( false );
	/**
	 * The representative for <code>true</code> in ASN.1.
	 */
	public static final Asn1Boolean TRUE = new Asn1Boolean( true );

	/**
	 * Defaults to false, which the no-argument constructor keeps.
	 */
	boolean value = false;
	
	/**
	 * Creates an empty instance representing <code>false</code>.
	 */
	protected Asn1Boolean()
	{
		tag = Asn1Tag.BOOLEAN;
	}
	
	/**
	 * Creates an instance holding the given value.
	 * 
	 * @param value no remark required 
	 */
	public Asn1Boolean(boolean value)
	{
		this();
		this.value = value;
	}
	
	/**
	 * This sets the value of the boolean instance. 
	 * @param value expected to be a <code>Boolean</code>
	 */
	public void setValue(Object value)
	{
		// Also changes the shared TRUE and FALSE constants when called on them. A value that is
		// not a Boolean throws ClassCastException.
		this.value = ((Boolean)value).booleanValue();
	}
	
	/**
	 * Returns the value of the boolean instance.
	 * @return a <code>Boolean</code>
	 */
	public Object getValue()
	{
		// A new Boolean on every call, so compare results with equals rather than ==.
		return new Boolean(value);
	}
	
	/******************************************************************** 
	 * Start encoding / decoding                                       *
	 *******************************************************************/

	/**
	 * This encodes the <code>boolean</code> instance as one octet:
	 * 0 (meaning <code>false</code>) or 0xFF (meaning <code>true</code>). 
	 * @param buffer target to write this component
	 * @throws IOException if buffer is closed
	 */
	protected void encode(OutputStream buffer)
		throws IOException
	{
		// write(int) keeps only the low eight bits, so -1 goes out as 0xFF.
		buffer.write(value ? -1 : 0);
	}
	
	/**
	 * This decodes a <code>boolean</code> instance.
	 * The given length must be 1, otherwise a <code>CodingException</code>
	 * is thrown. The octet read is interpreted as <code>false</code> if it
	 * is 0 and as <code>true</code> otherwise (lax).
	 * @param length this must be exactly 1
	 * @param stream to read this component from
	 * @throws CodingException if length is not 1
	 * @throws IOException if buffer is closed
	 */

	protected void decode(int length, InputStream stream)
		throws CodingException, IOException
	{
		// Checked before any read, so a wrong length leaves the stream untouched.
		if (length != 1)
		{
			throw new CodingException(
				"Unable to decode Asn1Boolean, because length is "
					+ length
					+ " (must be 1)");
		}
		// read returns -1 at end of stream; that is nonzero and decodes as true.
		int spec = stream.read();
		// Any nonzero octet, e.g. 0x01, gives true; encoding again then writes 0xFF.
		value = (spec != 0);
	}
	
	/**
	 * Returns a textual representation. 
	 */
	public String toString()
	{
		return super.toString() + value;
	}

	/**
	 * Creates an instance without setting any state.
	 * 
	 * @param p not used
	 */
	private Asn1Boolean (RuntimePermission p)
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
		Object objType = new Asn1Boolean (sm);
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
