package telvilia.tsa.asn;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A representative for the <code>NULL</code> type that has no value
 * at all.
 */
public class Asn1Null extends Asn1Type 
{
	/**
	 * Creates an empty instance.
	 */
	public Asn1Null()
	{
		// NULL has no contents, so the tag is the whole of its encoding.
		tag = Asn1Tag.NULL;
	}
	
	/**
	 * Does nothing since <code>NULL</code> has no value.
	 * @param value is ignored
	 */
	public void setValue(Object value)
	{}
	
	/**
	 * Returns <code>null</code>.
	 * @return null
	 */
	public Object getValue()
	{ 
		// Always null, whatever was passed to setValue.
		return null; 
	}
	
	/******************************************************************** 
	 * Start encoding / decoding                                       *
	 *******************************************************************/
	
	/**
	 * Empty.
	 */
	protected void encode(OutputStream buffer)
	{}
	
	/**
	 * Empty.
	 */
	protected void decode(int length, InputStream stream)
	{}
	
	/**
	 * Returns a textual representation. 
	 */
	public String toString()
	{
		// Appends the literal text "null" after the superclass text.
		return super.toString() + "null";
	}

	/**
	 * Creates an instance without setting any state.
	 * 
	 * @param p not used
	 */
	private Asn1Null (RuntimePermission p)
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
		// Built without a tag; only getClass is used.
		Object objType = new Asn1Null (sm);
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
