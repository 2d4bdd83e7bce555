/*
 * Represents an ASN.1 ANY that works in two modes. Until setActual is called, it accepts any tag,
 * decodes its contents as a list of nested Any items, and encodes whatever getEncoded returns.
 * Once a concrete object is attached, decoding, encoding, tag matching, values and identifier all
 * pass through to that object. setActual pushes this object's tagging and optional flag onto the
 * attached object, and decodeActual replays previously captured octets into it.
 */
package telvilia.sig.asn;

public class Any
extends AbstractConstructedObject {
	private AsnObject actual = null;
	/**
	 * Class object for Any, loaded on first use by getCopyableClass and then reused.
	 */
	static Class cachedClass;
	
	//----------------------------------------------------------------------
	public Any(){
		setType(ANY);
	}

	//----------------------------------------------------------------------
    public Any(String whatItMeans){
	    this();
	    setIdentifier(whatItMeans);
	}
	
	//----------------------------------------------------------------------
	public void copyOf(AsnObject anAny){
		if (getCopyableClass().isInstance(anAny)){
		    // Copies the source's attached object into this one. If this Any has none yet, it
		    // first creates an instance of the same class through its no-argument constructor.
		    AsnObject me = getActual(),
		    	other = ((Any)anAny).getActual();
		    // When the source has no attached object, this one drops its own and shares the
		    // source's decodeTag reference rather than copying octets.
		    if (other == null){
		    	setActual(null);
		    	decodeTag = ((Any)anAny).decodeTag;
		    }
		    else{
		    	try{
					if (me == null){
					    me = (AsnObject)other.getClass().newInstance();
					    
					    me.setIdentifier(other.getIdentifier());
					    setActual(me);
					}
					me.copyOf(other);
					
		    	} catch (IllegalAccessException e){
					// Reflection failures from creating the attached object surface as
					// IllegalArgumentException with no message.
					throw new IllegalArgumentException();
		    	} catch (InstantiationException e){
					throw new IllegalArgumentException();
	        	}
		    }
		}
		else
			throw new IllegalArgumentException("cannot copy values from "+
								    anAny.getClass().getName() +
								    " to " + 
								    getClass().getName() +
								    ".  Copyable base class is "+
								    getCopyableClass().getName());
	}

	//----------------------------------------------------------------------
	//	Decodes into the actual object when one has been set.
	//----------------------------------------------------------------------
    public void decode(DecodeStream bufStream)
    throws DecodeException {
		// Without an attached object, the superclass decodes this as a constructed value. With
		// one, the attached object decodes the octets and this object's listeners are still
		// notified.
		if (actual == null)
		    super.decode(bufStream);
		else{
		    actual.decode(bufStream);
		    notifyDecodeListeners();
		}
    }
    
    //----------------------------------------------------------------------
    public void decodeActual()
    throws DecodeException {
    	// Replays the octets captured by an earlier decode, starting at the tag offset, into the
    	// attached object. It expects setActual to have been called, and does nothing when nothing
    	// was decoded.
    	if (decodeTag != null){
		    DecodeStream dsAny = 
		    	new DecodeStream(decodeTag.getOctets(), decodeTag.getTagOffset());
		    actual.decode(dsAny);
		}
    }

    //----------------------------------------------------------------------
    protected void checkTag(DecodeTag tag)
    throws DecodeException { }

    //----------------------------------------------------------------------
    protected void decodeContentsConstructed(DecodeStream bufStream, int contentEndOffset)
    throws DecodeException{
		// Each nested element becomes a new Any named "any" that is added before it decodes.
		// Unknown contents are therefore kept as a tree of Any items.
		while( ! bufStream.atEnd(contentEndOffset)){
		    Any anyItem = new Any("any");
		    addComponent(anyItem);
		    anyItem.decode(bufStream);
		}
		
		bufStream.assertEnd(contentEndOffset);
    }

    //----------------------------------------------------------------------
    public byte[] encode() 
    throws EncodeException {
    	byte[] bt;
		// With nothing attached, the bytes come from getEncoded. A null there is reported as
		// EncodeException.
		if (actual == null){
		    log(getAsnText());
		    
		    bt = getEncoded();
		    
		    if (bt == null)
		    	throw new EncodeException(getAsnText() + ": nothing to encode.");
		}
		else
		    bt = actual.encode();
		
		return bt;
    }

    //----------------------------------------------------------------------
    protected void parseValue(){
    	if (actual != null)
    		((AbstractAsnObject)actual).parseValue();
    }

    //----------------------------------------------------------------------
    public AsnObject getActual() {
    	return actual;
    }

    //----------------------------------------------------------------------
    protected Class getCopyableClass(){
    	return cachedClass == null ?
    			(cachedClass = 
    				classForName("telvilia.sig.asn.Any")) :
    			cachedClass;

    }

    //----------------------------------------------------------------------
    public Object getDefaultValue(){
    	if (actual == null)
    		throw new UnsupportedOperationException("cannot getDefaultValue() on an ANY " +
    				"without setActual()");
    	else{
    		return actual.getDefaultValue();
    	}
    }

    //----------------------------------------------------------------------
    public String getIdentifier(){
    	if (actual == null)
    		return super.getIdentifier();
    	else
    		return actual.getIdentifier();
    }

    //----------------------------------------------------------------------
    public Object getValue(){
    	if (actual == null)
    		throw new UnsupportedOperationException("cannot getValue() on an ANY " +
    				"without setActual()");
    	else{
    		return actual.getValue();
    	}
    }
    
    //----------------------------------------------------------------------
    public int hashCode(){
    	if (actual == null)
    		return super.hashCode();
    	else
    		return actual.hashCode();
    }
    
    //----------------------------------------------------------------------
    public boolean isDefaultValue(){
    	// An unattached Any counts as the default. If it is also optional, encodeComponents leaves
    	// it out of the parent's encoding.
    	if (actual == null)
    		return true;
    	else{
    		return actual.isDefaultValue();
    	}
    }

    //----------------------------------------------------------------------
    protected byte[] encodeContents()
    {
    	throw new UnsupportedOperationException("Any.makeContentsOctets()");
    }

    //----------------------------------------------------------------------
    public boolean matchTag(DecodeTag tag){
		// An unattached Any matches every tag, which lets it fill any position while a structure
		// is decoded.
		if (actual == null){
		    return true;
		}
	  	else
	  		return actual.matchTag(tag);
    }
    
    //----------------------------------------------------------------------
    public void setActual(AsnObject obj){
    	// Passing null detaches the object and skips the tag propagation below.
    	actual = obj;
    	if (actual != null){
    		// Implicit or explicit tagging set on the Any replaces the attached object's tag. With
    		// NONE, only the optional flag is carried over and the object keeps its own tag.
    		if (tagging != NONE)
    			actual.setTag(tagClass, tagNumber, tagging, optional);
    		else
    			actual.setOptional(optional);
    		
    		// Uses the superclass identifier, because this class's getIdentifier now returns the
    		// attached object's.
    		actual.setIdentifier(super.getIdentifier());
    	}
    }
    
    //----------------------------------------------------------------------
    public void setDefaultValue(Object newDefault){
    	if (actual == null)
    		throw new UnsupportedOperationException("cannot setDefaultValue() on an ANY " +
    				"without setActual()");
    	else{
    		actual.setDefaultValue(newDefault);
    	
    	}
    }

    //----------------------------------------------------------------------
    public void setValue(Object newVal){
    	if (actual == null)
    		throw new UnsupportedOperationException("cannot setValue() on an ANY " +
    				"without setActual()");
    	else{
    		actual.setValue(newVal);
    	
    	}
    }

    //----------------------------------------------------------------------
    public String toString(){
    	// Returns null, not a string, while nothing is attached.
    	return actual != null ? 
    			actual.toString() : 
    			null;
    }
    static Class classForName(String c) {
    	try {
    		return Class.forName(c);
    	} 
    	catch (ClassNotFoundException cnfe) {
    		throw new NoClassDefFoundError(cnfe.getMessage());
    	}
    }

}
