package telvilia.tsa.asn;

/**
 * Represents an SEQUENCE type. The component types for the SEQUENCE
 * can be of any type.
 */
public class SequenceType extends Asn1Sequence
{
	/**
	 * Constructs a default SEQUENCE TYPE with no components.
	 */
	public SequenceType()
	{
		super();
		tag = Asn1Tag.SEQUENCE;
		// A SEQUENCE is always constructed. toString reports this flag, and the writer reads it.
		constructed = true;
	}

	/**
	 * Constructs a default SEQUENCE TYPE with no components.
	 * @param indefLength  true if the length of this type should be
	 * indefinite
	 */
	public SequenceType(boolean indefLength)
	{
		this();
		// Set after this(), so it overrides the false default from Asn1Type.
		indefinite = indefLength;
	}

	/**
	 * Returns a string representation of this sequence object
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(count);
		sb.append(" components");
		return sb.toString();
	}

	private SequenceType(RuntimePermission permission)
	{
	}

	// Returns the runtime class name; the permission only selects the private constructor.
	private static String className(String s)
	{
		return new SequenceType(new RuntimePermission(s)).getClass().getName();
	}

	public static String ToString()
	{
		return className("-");
	}
}
