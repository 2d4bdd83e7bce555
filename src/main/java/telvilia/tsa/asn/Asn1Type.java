package telvilia.tsa.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import telvilia.tsa.util.UTIL;

/**
 * Abstract superclass for all ASN types. To add custom types one must inherit
 * this class or some of its subclasses.
 */
public class Asn1Type
{
	/**
	 * writeTo sets ascending just before encode. TaggedValue reads it to choose the order in which
	 * its children are written.
	 */
	protected boolean constructed, indefinite, explicit, ascending;
	protected Asn1Tag tag;
	/**
	 * null until the first addListener call, then grown by one entry per call, in registration
	 * order.
	 */
	protected ListenerEntry[] listeners;

	/**
	 * Protected default constructor. Sets the default property constructed
	 * to false, default length property indefinite is also set to false
	 */
	protected Asn1Type()
	{
		constructed = false;
		indefinite = false;
		explicit = false;
		ascending = false;
	}

   //use to add Listener
   /**
    * Register the specified encode listener for this ASN1 object.
    * @param listener the encode listener to be registered
    * @param state an integer argument to the onEncode callback method
    * of the listener. Application specific & can mean anything.
    */
	public void addListener(EncodeListener listener, int state)
	{
		// A state of -1 marks the entry for notification. writeTo calls only entries in that
		// state.
		ListenerEntry entry = new ListenerEntry(listener, state, -1);
		if(listeners == null)
		{
			listeners = new ListenerEntry[1];
			listeners[0] = entry;
		}
		else
		{
			// The array grows by one each time, and the new entry takes the last slot.
			listeners = (ListenerEntry[]) UTIL.ResizeArray(listeners,
									listeners.length + 1);
			listeners[listeners.length - 1] = entry;
		}
	}

	/**
	 * Use this function to write the object into the specified OutputStream
	 * @internal
	 */
	protected void writeTo(OutputStream stream, boolean ascending)
		throws IOException
	{
		// Listeners run before encode, so they can still change this object's value. A
		// CodingException from any listener stops the remaining listeners and the encoding. It is
		// rethrown as an IOException that carries only its message.
		if(listeners != null)
		{
			try
			{
				ListenerEntry entry = null;
				for(int i = 0; i < listeners.length; i++)
				{
					entry = listeners[i];
					if(entry.getState() == -1)
					{
						entry.getListener().onEncode(this,
											entry.getArgument());
					}
				}
			}
			catch(CodingException coderr)
			{
				throw new IOException(
							"Error from EncodeListener: " + coderr.getMessage());
			}
		}

		// Stored on the object because encode receives only the stream.
		this.ascending = ascending;
		encode(stream);
	}
	//these are the abstract methods need to define to your custom type
	//in the subclasses

	/**
	 * Encodes the object & writes the resulting DER coded byte array in
	 * the given OutputStream.
	 * @internal
	 */
	protected void encode(OutputStream stream)
		throws IOException
	{
		throw new InternalError("abstract method");
	}

	/**
	 * Decodes the object from the given InputStream, which holds
	 * length bytes of content.
	 * @internal
	 */
	protected void decode(int length, InputStream stream)
		throws IOException, CodingException
	{
		throw new InternalError("abstract method");
	}

	/*-------------------------------------------------------*/

	/**
	 * Convenience method to set the value of simple ASN types. The
	 * default implementation throws an InternalError.
	 */
	public void setValue(Object obj)
	{
		throw new InternalError("abstract method");
	}

	/**
	 * Returns the data associated with the simple ASN types. The
	 * default implementation throws an InternalError.
	 */
	public Object getValue()
	{
		throw new InternalError("abstract method");
	}

	//user can check here if it is indefinite
	/**
	 * @return true if the length is indefinite, false otherwise.
	 */
	public boolean isIndefinite()
	{
		return indefinite;
	}

	/**
	 * Sets the indefinite length flag for the object.
	 * @param isIndentite  true to set the indefinite length flag
	 */
	public void setIndefinite(boolean isIndentite)
	{
		indefinite = isIndentite;
	}

	/**
	 * @return true if the object is of an explicitly tagged type,
	 * false other wise.
	 */
	public boolean isExplicit()
	{
		return explicit;
	}

	/**
	 * @return true if the value field of the ASN object is composed of
	 * several parts, e.g., tag and length field and the values fields of the object
	 * that represents a constructed type object is a concatenation of
	 * the tag and length fields and the values fields of its composition
	 * components.
	 */
	public boolean isConstructed()
	{
		return constructed;
	}

	/**
	 * Check whether the ASN.1 object matches the given tag.
	 * For decoding purposes you can check it first here.
	 * The tagged-value tag matches any TaggedValue.
	 *
	 */
	public boolean matchesTag(Asn1Tag asn1Tag)
	{
		// TAGGED works as a wildcard that matches any TaggedValue, whatever its tag number. Any
		// other tag must equal this object's tag.
		if(asn1Tag.equals(Asn1Tag.TAGGED))
			return this instanceof telvilia.tsa.asn.TaggedValue;
		else
			return tag.equals(asn1Tag);
	}

	/**
	 * @return the tag of the type
	 */
	public Asn1Tag getTag()
	{
		return tag;
	}

	//add the subObjects as we read if the type is constructed

	/**
	 * Provides the default implementation for adding a component to
	 * a  Constructed type. Will throw an exception unless it is overriden
	 * in a child object .
	 */
	public void addComponent2(Asn1Type asn1obj)
		throws CodingException
	{
		// Types without components reject them. Subclasses that hold components replace this
		// method.
		StringBuffer sb = new StringBuffer();
		sb.append("ASN: ");
		sb.append(tag.getName());
		sb.append("doesn't support addComponent() method");
		throw new CodingException(sb.toString());
	}


	/**
	 * Provides the default implementation for getting a component at a
	 * certain position to a  Constructed type. Will throw an exception
	 * unless it is overriden in a child object .
	 */
	public Asn1Type getComponentAt2(int i)
		throws CodingException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ASN1: ");
		sb.append(tag.getName());
		sb.append("doesn't support getComponentAt() method");
		throw new CodingException(sb.toString());
	}

	/**
	 * Provides the default implementation for getting the component
	 * count of  Constructed type. Will throw an exception unless it is
	 * overriden in a child object .
	 */
	public int getComponentCount2()
		throws CodingException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ASN1: ");
		sb.append(tag.getName());
		sb.append( "doesn't support getComponentCount() method");
		throw new CodingException(sb.toString());
	}

	/** Same as addComponent2; the callers in this library use both names. */
	public void addComponent(Asn1Type asn1obj)
		throws CodingException
	{
		addComponent2(asn1obj);
	}

	/** Same as getComponentAt2. */
	public Asn1Type getComponentAt(int i)
		throws CodingException
	{
		return getComponentAt2(i);
	}

	/** Same as getComponentCount2. */
	public int getComponentCount()
		throws CodingException
	{
		return getComponentCount2();
	}

	/* ------------------------------------------------------- */

	//only for debugging purpose
	/** returns a string representation of the object */
	public String toString()
	{
		// Ends with " = " so that subclasses can append their value after calling
		// super.toString().
		StringBuffer sb = new StringBuffer();
		sb.append(tag.getName());
		if(constructed)
			sb.append("[Constructed]");
		if(indefinite)
			sb.append("[IndefiniteLength]");
		sb.append(" = ");
		return sb.toString();
	}

	/**
	 * Leaves tag null, so toString on such an object would fail. The object serves only className.
	 */
	private Asn1Type(RuntimePermission permission)
	{
	}

	// Returns the runtime class name; the permission only selects the private constructor.
	private static String className(String s)
	{
		return new Asn1Type(new RuntimePermission(s)).getClass().getName();
	}

	public static String ToString()
	{
		return className("-");
	}

}
