package telvilia.sig.asn.cms;

import telvilia.sig.asn.AsnObject;
import telvilia.sig.asn.SetOf;
import telvilia.sig.asn.TypeMapper;

/**
 * The RecipientInfos data structure is used in S/MIME
 * methods.<p>
 *
 * <pre>
 * RecipientInfos ::= SET OF RecipientInfo
 * </pre>
 */

public class RecipientInfos extends SetOf
{
    private TypeMapper typeMapper = null;
    
    /**
     * Create an unnamed RecipientInfos ASN structure.
     */
    public RecipientInfos()
    {
    	// Elements decode as RecipientInfo. The Class is looked up once and cached.
    	setComponentClass(recipientInfoClass == null ?
    			(recipientInfoClass =
    			classForName("telvilia.sig.asn.cms.RecipientInfo")) :
    			recipientInfoClass);
    }
    /**
    * Create a named RecipientInfos ASN structure
    *
    * @param identifier the identifier associated with this new instance
    */

    public RecipientInfos(String identifier)
    {
    	this();
    	setIdentifier(identifier);
    }

    /**
     * Add a recipient info and hand it the current type mapper.
     */
    public void addComponent(AsnObject object)
    {
    	// Each element must be a RecipientInfo. Only the mapper set at add time is handed over, so
    	// a later setTypeMapper does not reach elements already added.
    	super.addComponent(object);
    	((RecipientInfo) object).setTypeMapper(typeMapper);
    }

    /**
     * Get a reference to the recipient info specified.
     */
    public RecipientInfo getRecipientInfo(int index)
    {
    	return (RecipientInfo) getComponentAt(index);
    }

    public void setTypeMapper(TypeMapper mapper)
    {
    	// Set this before elements are added, for example before decoding.
    	typeMapper = mapper;
    }
    
    static Class recipientInfoClass;
    
    /**
     * Auxiliary function to trap for ClassNotFoundExceptions.
     */
    static Class classForName(String name)
    {
    	try {
    		return Class.forName(name);
    	}
    	catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
}
