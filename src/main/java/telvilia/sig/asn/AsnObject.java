/*
 * Contract shared by the ASN.1 objects in this package, together with the tag constants they use.
 * Objects encode to and decode from BER octets, and report their tag class, tag number and tagging
 * method so containers can match and wrap them. Each object also carries a value, a default value
 * and an optional flag. Containers use these to decide whether a component may be missing on
 * decode or left out on encode.
 */
package telvilia.sig.asn;

/**
 * NONE, IMPLICIT and EXPLICIT describe how a component's tag relates to its type's own tag: NONE
 * keeps that tag, IMPLICIT replaces it, and EXPLICIT wraps the inner encoding in an extra
 * constructed tag, as encodeComponents does. The class values are already placed in the top two
 * bits of the identifier octet. They can therefore be ORed with a tag number and pulled back out
 * with CLASS_MASK, while 0x20 marks a constructed encoding. The tag numbers are ASN.1 universal
 * tags, each within the five bits covered by TAG_MASK; ANY is the type value set by the Any class.
 */
public interface AsnObject {
    //----------------------------------------------------------------------
	int NONE =		0x0000, 
    	IMPLICIT =	0x0001, 
    	EXPLICIT =	0x0002;
    //----------------------------------------------------------------------
	//		Class bits
    //----------------------------------------------------------------------
    int UNIVERSAL =	0x0000,
    	APPLICATION =	0x0040,
    	CONTEXT =		0x0080,
    	PRIVATE =		0x00C0,
    	CLASS_MASK=		0x00C0,
    	CONSTRUCTION_MASK=0x0020;
    //----------------------------------------------------------------------
    //	Tag Numbers
    //----------------------------------------------------------------------
    int	TAG_MASK =				0x001F,
    	ANY =					0x0000, 
		BOOLEAN =				0x0001, 
		INTEGER =				0x0002, 
		BIT_STRING =			0x0003, 
		OCTET_STRING =			0x0004, 
		NULL =					0x0005, 
		OBJECT_IDENTIFIER =		0x0006, 
		OBJECT_DESCRIPTOR =		0x0007, 
		EXTERNAL =				0x0008, 
		REAL =					0x0009, 
		ENUMERATED =			0x000A, 
		EMBEDDED_PDV =			0x000B, 
		UTF8String =			0x000C, 
		SEQUENCE =				0x0010, 
		SET =					0x0011, 
		PrintableString =		0x0013, 
		T61String =				0x0014, 
		IA5String =				0x0016,
	  	UTCTime =				0x0017,
	  	GeneralizedTime =		0x0018,
		GRAPHICSTR =			0x0019, 
		VISIBLESTR =			0x001A, 
		GENERALSTR =			0x001B, 
		UniversalString =		0x001C, 
		BMPString =				0x001E;
    /**
     * Values of the construction bit, the same bit as CONSTRUCTION_MASK.
     */
    int CONSTRUCTED=			0x0020, 
    	PRIMITIVE=				0x0000;
    //----------------------------------------------------------------------
	boolean 
		OPTIONAL=true, 
		REQUIRED=false;
		
    //----------------------------------------------------------------------
    public void addDecodeListener(DecodeListener listener);
    
    //----------------------------------------------------------------------
    public void removeDecodeListener(DecodeListener listener);

    //----------------------------------------------------------------------
    //	Make this object a duplicate of the argument.
    //----------------------------------------------------------------------
    public void copyOf(AsnObject asObj);

    //----------------------------------------------------------------------
    public void setDefaultValue(Object newDefault);

    //----------------------------------------------------------------------
    public void decode(DecodeStream bufStream)
    throws DecodeException;

    //----------------------------------------------------------------------
    public void decode(byte[] octets)
    throws DecodeException;

    //----------------------------------------------------------------------
    public byte[] encode()
    throws EncodeException;

    /**
     * Any.encode falls back to this when nothing is attached, and treats a null result as nothing
     * to encode.
     */
    public byte[] getEncoded();

    //----------------------------------------------------------------------
    public String getIdentifier();

    //----------------------------------------------------------------------
    public Object getDefaultValue();

    //----------------------------------------------------------------------
    //	"match" tag
    //----------------------------------------------------------------------
    public boolean matchTag(DecodeTag tag);

    //----------------------------------------------------------------------
    public boolean isDefaultValue();

    //----------------------------------------------------------------------
    public boolean isOptional();
    
    //----------------------------------------------------------------------
    public Object getValue();
    
    //----------------------------------------------------------------------
    //	"context"
    //----------------------------------------------------------------------
    public int getTagClass();
    
    //----------------------------------------------------------------------
    //	tag number
    //----------------------------------------------------------------------
    public int getTagNumber();
    
    //----------------------------------------------------------------------
    //	NONE, IMPLICIT or EXPLICIT
    //----------------------------------------------------------------------
    public int getTagMethod();
    
    //----------------------------------------------------------------------
    //	set the identifier for this item; used in
    //		reporting decode errors and such.
    //----------------------------------------------------------------------
    public void setIdentifier(String identifier);

    //----------------------------------------------------------------------
    public void setValue(Object what);

    //----------------------------------------------------------------------
    public void setOptional(boolean flag);
    
    //----------------------------------------------------------------------
    public void setTag(int tagClass, 
			   int tagNumber, 
			   int tagMethod,
			   boolean optional);
}
