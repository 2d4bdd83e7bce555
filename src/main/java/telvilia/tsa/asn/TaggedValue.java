package telvilia.tsa.asn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.util.InternalErrorException;
import telvilia.tsa.util.UTIL;

/**
 * May represent a simple , constructed object wrapped in a tag i.e. a
 * context specific tag.
 *
 */
public class TaggedValue extends Asn1Sequence
{
	boolean implicit;
	byte[] rawValue;

	protected TaggedValue()
	{
		rawValue = null;
		implicit = false;
		// Cloned so that setting tag.number on this instance does not change the shared TAGGED
		// constant.
		tag = (Asn1Tag)Asn1Tag.TAGGED.clone();
	}

	/**
	 * Constructs a tagged object by adding the parameter value as its
	 * sole element. This explicitly tagged DER object contains the
	 * parameter value.
	 *
	 * @param tagNumber  the tag number of the object.
	 * @param val  the object to be tagged.
	 * */
	public TaggedValue(int tagNumber, Asn1Type val)
	{
		this(tagNumber, val, false);
	}

	/**
	 * Constructs a tagged object by adding the parameter value as its
	 * sole element. If the implicit parameter is set to true then it
	 * gives the IMPLICIT TAGGING of the val object else an EXPLICIT
	 * version is produced.
	 *
	 * @param tagNumber  the tag number of the object.
	 * @param val        the object to be tagged.
	 * */
	public TaggedValue(int tagNumber, Asn1Type val, boolean implicitly)
	{
		this();
		// The value is added before the flags are set. Explicit tagging always gives a constructed
		// encoding, while implicit tagging takes over the value's constructed flag.
		addComponent2(val);
		tag.number = tagNumber;
		implicit = implicitly;
		if(!this.implicit)
		{
			constructed = true;
		}
		else
		{
			constructed = val.constructed;
		}
		// The length form follows the wrapped value.
		indefinite = val.indefinite;
	}

	/**
	 * Tells if the object is implicitly tagged
	 */
	public boolean isImplicit()
	{
		return implicit;
	}

	/** Convenience method to get the children */
	public Object getValue()
	{
	    // With one child it returns that child. With none it returns the undecoded bytes, which
	    // may be null. With several it returns the items array.
	    if (count == 1)
			return items[0];
		else if(count == 0)
			return rawValue;
		else
	       return items;
	}

	/**
	 * In case the TaggedValue contains an implicitly tagged object this
	 * method can be used to assign the real type to the ASN.1 object.
	 */
	public void setTaggedType(Asn1Tag asn1Tag)
		throws CodingException
	{
		try
		{
			// Implicit with no raw bytes means the type was already resolved or nothing was
			// decoded. Both branches below leave this state, so a repeated call does nothing.
			if(implicit && rawValue == null)
				return;

			Asn1Type realObj = Asn1Tag.createType(asn1Tag);
			// Implicit case: the raw content is decoded as the given type and becomes the only
			// component.
			if(implicit)
			{
				realObj.decode(rawValue.length, new ByteArrayInputStream(rawValue));
				addComponent2(realObj);
				constructed = realObj.constructed;
				rawValue = null;

			}
			else
			{
				((Asn1Sequence)realObj).items = items;
				((Asn1Sequence)realObj).count = count;
				// Explicit case: the current children move into the new object, which becomes the
				// sole child. Setting implicit makes later calls return at once.
				realObj.constructed = true;
				items = new Asn1Type[1];
				items[0] = realObj;
				count = 1;
				constructed = true;
				implicit = true;
			}

		}
		catch(Exception exp)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Unable to create ASN.1 type: ");
			sb.append(asn1Tag.getClass().getName());
			sb.append(", ");
			sb.append(exp);
			throw new CodingException(sb.toString());
		}
	}
	/*-----------------------------------------------------------------------*/

	//implements the abstract method in Asn1Type
	protected void encode(OutputStream stream)
		throws IOException
	{
		Asn1Type child = null;
		// Bytes kept by decode are written back unchanged. Only primitive content can be held this
		// way.
		if(rawValue != null)
		{
			if(!constructed)
			{
				stream.write(rawValue);
			}
			else
			{
				throw new InternalErrorException(
						"The object is constructed and value is not null !");
			}
		}
		else
		{
			// Ascending writes the children in order through encodeTo. Otherwise they are written
			// last to first through encodeObject.
			if(ascending)
			{
				for(int i = 0; i < count; i++)
				{
					child = items[i];
					DerCodec.encodeTo(child, stream, implicit);
				}
			}
			else
			{
				for(int i = count - 1; i >= 0; i--)
				{
					child = items[i];
					DerCodec.encodeObject(child, stream, implicit);
				}
			}
		}
	}

	protected void decode(int length, InputStream stream)
			throws CodingException, IOException
	{
		if(constructed)
		{
			super.decode(length, stream);
		}
		else
		{
			// Primitive content stays as raw bytes until setTaggedType supplies its type. It is
			// then marked implicit, since no inner tag was read.
			if(length < 0)
				throw new IOException("Tagged value content length " + length + " is invalid");
			rawValue = new byte[length];
			UTIL.FillArray(rawValue, stream);
			implicit = true;
		}
	}

	/* ------------------------------------------------------- */

	//only for debugging purpose
	/** returns a string representation of the object */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("[");
		sb.append(tag.number);
		sb.append("] ");
		sb.append(implicit ? "IMPLICIT" : "EXPLICIT");
		return sb.toString();
	}

	private TaggedValue(RuntimePermission permission)
	{
	}

	// Returns the runtime class name; the permission only selects the private constructor.
	private static String className(String s)
	{
		return new TaggedValue(new RuntimePermission(s)).getClass().getName();
	}

	public static String ToString()
	{
		return className("-");
	}
}
