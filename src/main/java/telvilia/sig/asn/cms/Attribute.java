package telvilia.sig.asn.cms;

import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.DecodeException;
import telvilia.sig.asn.DecodeListener;
import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.Sequence;
import telvilia.sig.asn.SetOf;
import telvilia.sig.asn.TypeMapper;

/**
 * The Attribute data structure is used in many cryptographic
 * methods.
 *
 * <pre>
 * Attribute ::= SEQUENCE {
 *    attrType OBJECT IDENTIFIER,
 *    attrValues SET OF AttributeValue
 * }
 * </pre>
 */

public class Attribute extends Sequence
{
    private ObjectIdentifier attrTypeId = null;
    private SetOf attrValues = null;

    private TypeMapper typeMapper = null;
    
    /**
     * Create an unnamed Attribute ASN structure
     */
    public Attribute()
    {
	// The type is added first so it is decoded before the values, which lets the listener below
	// switch their class in time.
	attrTypeId = new ObjectIdentifier("attrType");
	addComponent(attrTypeId);

	attrValues =
	    new SetOf("attrValues");

	// The Class is looked up once and cached in the static field. A race only repeats the lookup.
	attrValues.setComponentClass(attributeValueClass == null ?
		    (attributeValueClass =
		     classForName("telvilia.sig.asn.cms.AttributeValue")) :
		     attributeValueClass);
	// An attribute must carry at least one value.
	attrValues.setMinimumSize(1);
	addComponent(attrValues);

	// once the attribute type is decoded, the type mapper may select
	// a more specific class for the values
	attrTypeId.addDecodeListener(new DecodeListener()
	    {
		public void objectDecoded(AsnObject object)
		    throws DecodeException
		{
		    // With no mapper, or when the mapper knows no class for this type, the values stay
		    // AttributeValue, an ANY.
		    if (typeMapper != null) {
			Class valueClass =
			    typeMapper.getActualClass(attrTypeId);
			if (valueClass != null) {
			    attrValues.setComponentClass(valueClass);
			}
		    }
		}
	    }
	);
    }

    /**
     * Create a named Attribute ASN structure
     *
     * @param identifier the identifier associated with this new instance
     */

    public Attribute(String identifier)
    {
	this();
	setIdentifier(identifier);
    }

    /**
     * Obtain a reference the attribute value at the given index within this instance<p>
     *
     * @return the attribute value component at the given index
     */
    public AsnObject getAttrValue(int index)
    {
	return attrValues.getComponentAt(index);
    }

    /**
     * Obtain the number of attribute values within this instance<p>
     *
     * @return the number of attribute values within this instance<p>
     */
    public int getAttrValueCount()
    {
	return attrValues.getComponentCount();
    }

    /**
     * Obtain a reference to the attribute type within this instance<p>
     *
     * @return an instance of the attribute type
     */
    public ObjectIdentifier getAttrType()
    {
	return attrTypeId;
    }

    /**
     * Obtain a reference to the attribute values within this instance<p>
     *
     * @return an instance of the attribute values
     */
    public SetOf getAttrValues()
    {
	return attrValues;
    }

    /**
     * Affects only values decoded after this call, so the mapper must be set before decoding.
     */
    public void setTypeMapper(TypeMapper mapper)
    {
	typeMapper = mapper;
    }
    
    static Class attributeValueClass;
    
    /**
     * Auxiliary function to trap for ClassNotFoundExceptions.
     */
    static Class classForName(String name)
    {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    // Turns the checked exception into an Error, so the lookup can sit inside constructor
	    // expressions.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
