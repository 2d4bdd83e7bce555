/*
 * Base for ASN.1 SEQUENCE and SET style types whose value is an ordered list of component objects
 * kept by the constructed superclass. Decoding reads the content octets in one of two ways:
 * against a fixed list of declared components (decodeContentsConstructed), or by creating one
 * element of a constrained class for each tag it meets (decodeSequenceOf). Encoding runs through
 * encodeComponents, which returns one byte array for each emitted component, and concatContents,
 * which joins those arrays. Copying and equality work on components by position, and the scalar
 * value accessors are refused because a structured object has no single value.
 */
package telvilia.sig.asn;

import java.util.Vector;

public abstract class AbstractStructuredObject 
extends AbstractConstructedObject {		
	//----------------------------------------------------------------------
	public AbstractStructuredObject()				{ }
	
    //----------------------------------------------------------------------
    //	Add an AsnObject component
    //----------------------------------------------------------------------
    public void addComponent(AsnObject item, Class constrainClass) {
		// This is the SEQUENCE/SET OF form, so the item must be an instance of constrainClass. The
		// item is then renamed from the parent's identifier and its index. The count is read
		// before the add, so the third item of "msg" becomes "msg-2".
		if (constrainClass == null) 
			throw new IllegalStateException(
				"SEQUENCE/SET OF must have a component class specified.");
	    
		if (!constrainClass.isInstance(item))
		    throw new IllegalArgumentException(
				"tried to add "+
				item.getClass().getName() +" to " +
				getIdentifier() +
				" SEQUENCE/SET OF " + 
				constrainClass.getName());
	    
		item.setIdentifier(getIdentifier()+'-'+getComponentCount());
		super.addComponent(item);
    }

    //----------------------------------------------------------------------
    protected byte[] concatContents(Vector v){
		// The first pass adds up the part lengths so the result is allocated only once. An empty
		// vector gives a zero-length array. Every element must be a byte[].
		int size = 0;
		for (int i=0; i<v.size(); i++)
		    size += ((byte[]) v.elementAt(i)).length;
	    
		byte[] final_arr = new byte[size];
		int each_size, current_index = 0;
	    
		// The second pass copies each part directly after the one before it, keeping vector order.
		for (int i=0; i<v.size(); i++){
		    byte[] each_section = (byte[]) v.elementAt(i);
		    each_size = each_section.length;
		    System.arraycopy(each_section,0,final_arr,current_index,each_size);
		    current_index += each_size;
		}
	    
		return final_arr;
    }

    //----------------------------------------------------------------------
    //	Make this object's components duplicates of the argument's.
    //----------------------------------------------------------------------
    public void copyOf(AsnObject arg){
		// Copies into the components this object already has, position by position, so this object
		// needs at least as many components as the source. An argument of a non-copyable class is
		// ignored without error.
		if (getCopyableClass().isInstance(arg)){
		    AbstractStructuredObject source = (AbstractStructuredObject) arg;
		    for (int i=0; i<source.getComponentCount(); i++){
				AsnObject currItem = source.getComponentAt(i);
				getComponentAt(i).copyOf(currItem);
		    }
		}
    }
	
    //----------------------------------------------------------------------
    //	For use by subclasses, to make sure list always contains the
    //	appropriately typed Item's.  
    //----------------------------------------------------------------------
    public void copyOf(AsnObject arg, Class componentClass){
		if (getCopyableClass().isInstance(arg)){
		    AbstractStructuredObject source = (AbstractStructuredObject) arg;
		    try{
				AsnObject currItem;
				// Rebuilds the list from scratch, so its length follows the source. Each element
				// is a fresh componentClass instance made through its no-argument constructor. It
				// is added with the single-argument addComponent, which skips the identifier
				// renaming done by the constrained version.
				clearComponents();
				for (int i=0; i<source.getComponentCount(); i++){
				    currItem = (AsnObject) componentClass.newInstance();
				    currItem.copyOf(source.getComponentAt(i));
				    addComponent(currItem);
				}
		    } catch (InstantiationException e){
				throw new IllegalArgumentException("argument class " + componentClass.getName() +
							    " caused InstantiationException");
		    } catch (IllegalAccessException e){
				throw new IllegalArgumentException("argument class " + componentClass.getName() +
							    " caused IllegalAccessException");
		    }
		}
	
    }

    //----------------------------------------------------------------------
    protected void decodeContentsConstructed(DecodeStream bufStream, int contentEndOffset)
    throws DecodeException{
		
		DecodeTag currTag = new DecodeTag();
		// a single element should not have more tags than components.
		int i;
		// Declared components are tried in order against the next tag. The loop stops when either
		// the components or the content octets run out.
		for(i=0; i < getComponentCount() && ! bufStream.atEnd(contentEndOffset); i++){
		    AsnObject currItem = getComponentAt(i);
		    // mark/reset only peeks at the tag, so the component's own decode still begins at the
		    // tag octets.
		    bufStream.mark(0);
		    currTag.decode(bufStream);
		    bufStream.reset();
		    // On a match the component consumes its encoding. On a miss nothing is consumed, so
		    // the same tag is tried against the next component; this is how absent optional
		    // components are passed over.
		    if (currItem.matchTag(currTag)){
				// For EXPLICIT tagging the outer tag and length octets are skipped here, leaving
				// the component to decode only the inner encoding.
				if (currItem.getTagMethod() == EXPLICIT)
					bufStream.skip(currTag.getTagLength());
				currItem.decode(bufStream);
				// An explicit wrapper with indefinite length ends with two zero octets that the
				// inner decode leaves unread. Both are read here and checked.
				if (currItem.getTagMethod() == EXPLICIT &&
					!currTag.isDefiniteLength()){
				    if (bufStream.read() != 0 || bufStream.read() != 0)
						throw new DecodeException("Illegal end-of-contents tag");
				}
		    }
		    else if (! currItem.isOptional())
				throw new DecodeException("missing non-optional component "+ 
							 currItem.getIdentifier()+ " of " +
							 getIdentifier() + 
							 ". Expected " + typeName(currItem.getTagNumber())+
							 ", got " + typeName(currTag.getTagNumber()));
		}
	        
		// Components left over once the content is used up must all be optional.
		for (; i < getComponentCount(); i++){
		    if (! getComponentAt(i).isOptional())
				throw new DecodeException("missing non-optional component "+ 
							 getComponentAt(i).getIdentifier()+ " of " +
							 getIdentifier());
		}

		// Fails if content octets remain that no component consumed.
		bufStream.assertEnd(contentEndOffset);
    }

    //----------------------------------------------------------------------
    //	decodeValue for sequence of or set of.
    //	must be called explicitly.
    //----------------------------------------------------------------------
    protected void decodeSequenceOf(DecodeStream bufStream,
				    int contentEndOffset,
	                    Class constrainClass)
    throws DecodeException { 
		try {
		    DecodeTag currTag = new DecodeTag();
		    // Each pass creates one new constrainClass element and requires its tag to match. A
		    // single mismatched element aborts the whole decode.
		    while( ! bufStream.atEnd(contentEndOffset)){
				bufStream.mark(0);
				currTag.decode(bufStream);
				bufStream.reset();
				AsnObject currItem;
				currItem = (AsnObject) constrainClass.newInstance();
				if (currItem.matchTag(currTag)){
					// The element joins the list before decoding itself, so it stays in the list
					// even if its decode throws.
					addComponent(currItem);
					currItem.decode(bufStream);
				}
				else
					throw new DecodeException(
						"wrong type for SEQUENCE/SET OF.  expected "+
						typeName(currItem.getTagNumber())+
						", got " + typeName(currTag.getTagNumber()));
		    }
		    bufStream.assertEnd(contentEndOffset);
		} catch (InstantiationException e){
		    // Reflection failures from the no-argument constructor are reported as
		    // DecodeException, keeping the original cause.
		    throw new DecodeException("Problem with class passed " +
				"to AbstractStructuredObject.decodeContentsConstructed()", e);
		} catch (IllegalAccessException e){
		    throw new DecodeException("Problem with class passed " +
				"to AbstractStructuredObject.decodeContentsConstructed()", e);
		}
    }

    //----------------------------------------------------------------------
    protected Vector encodeComponents()
    throws EncodeException {
		Vector encodingVector = new Vector(getComponentCount());
		for(int i=0; i <getComponentCount(); i++) {
		    AsnObject currItem = getComponentAt(i);
		    // A component is left out only when it is both optional and at its default value.
		    // Required components are always encoded.
		    if (!currItem.isDefaultValue() || !currItem.isOptional()) {
				byte[] itemEncoding = currItem.encode();
				// EXPLICIT tagging wraps the inner encoding: first a constructed identifier built
				// from the component's tag class and number, then a length covering the inner
				// bytes.
				if (currItem.getTagMethod() == EXPLICIT)
				    itemEncoding = 
					(byte[]) arraycat(
				          (byte[]) arraycat(
							makeIdentifierOctets(currItem.getTagClass(),
						                         CONSTRUCTED, 
						                         currItem.getTagNumber()),
						encodeLength(itemEncoding.length)),
					  itemEncoding);
				encodingVector.addElement(itemEncoding);
		    }
		}
		return encodingVector;
    }

    //----------------------------------------------------------------------
    public boolean equals(Object arg){
		// Equal only when the argument has the same copyable class, the same component count, and
		// pairwise equal components in the same order.
		if (getCopyableClass().isInstance(arg)){
		    AbstractStructuredObject other = (AbstractStructuredObject) arg;
		    if (getComponentCount() == other.getComponentCount()){
				for (int i=0; i<getComponentCount(); i++){
				    if ( ! getComponentAt(i).equals(other.getComponentAt(i)))
						return false;
				}
				return true;
		    }
		}
		return false;
    }

    //----------------------------------------------------------------------
    protected void parseValue(){
		throw new UnsupportedOperationException(
			"cannot evaluate() a structured object.");
    }

    //----------------------------------------------------------------------
    public Object getDefaultValue(){
		throw new UnsupportedOperationException(
				"cannot getDefaultValue() on " +
				"a structured type.");
    }

    //----------------------------------------------------------------------
    public Object getValue(){
    	try {
    		// The exception is thrown and caught only so that a stack trace showing the caller is
    		// printed before UnsupportedOperationException is raised.
    		throw new Exception();
		}
		catch (Exception e) {
    		e.printStackTrace();
    		throw new UnsupportedOperationException(
    				"cannot getValue() on a structured type.");
		}
    }

    //----------------------------------------------------------------------
    public void setDefaultValue(Object newDefault){
		throw new UnsupportedOperationException(
			"cannot setDefaultValue() on " +
			"a structured type.");
    }

    //----------------------------------------------------------------------
    public void setValue(Object newVal){
		throw new UnsupportedOperationException(
			"cannot setValue() on " +
			"a structured type.");
    }

    //----------------------------------------------------------------------
    public String toString() {
		// Reports the concrete class and the component count, not the component values.
		return "{" + getClass().getName()+": "+ getComponentCount() +" components.}";
	}
}
