/*
 * ASN.1 BOOLEAN that holds its value as a Boolean. The value is decoded lazily from the first
 * content octet when it is first requested. It is encoded as a single octet.
 */
package telvilia.sig.asn;

public class AsnBoolean
extends AbstractPrimitiveObject {
	
	//----------------------------------------------------------------------
	private Boolean 
		boolValue = null, defaultBool = null;
	static Class cachedClass;
	
	//----------------------------------------------------------------------
	public AsnBoolean(){
		setType(BOOLEAN);
	}
	
	//----------------------------------------------------------------------
    public AsnBoolean(String whatItMeans){
    	this();
    	setIdentifier(whatItMeans);
    }

	//----------------------------------------------------------------------
    protected void parseValue(){
    	// Parses at most once per decode, and never replaces a value given through setValue.
    	if (decodeTag != null && boolValue == null){
	    	byte[] temp = decodeTag.getOctets();
			//	octets is the entire octet sequence.
			byte value = temp[decodeTag.getContentOffset()];
	    	// Any nonzero octet reads as true, so both 0x01 and 0xFF decode to true.
	    	boolValue = new Boolean(value != 0);
		}
    }
    
    //----------------------------------------------------------------------
    public Class getCopyableClass(){
    	return cachedClass == null ?
    			(cachedClass = 
    					classForName("telvilia.sig.asn.AsnBoolean")) :
    					cachedClass;
    }

    //----------------------------------------------------------------------
    public Object getDefaultValue(){
    	return defaultBool;
    }

    //----------------------------------------------------------------------
    public Object getValue(){
    	parseValue();
    	return boolValue;
    }
    
    //----------------------------------------------------------------------
    public boolean isDefaultValue(){
    	parseValue();
    	// An absent value counts as the default.
    	if (boolValue == null)
    		return true;
    	return boolValue.equals(defaultBool);
    }

    //----------------------------------------------------------------------
    protected byte[] encodeContents(){
		byte[] encodingBuf = new byte[1];
		// True is written as 0xFF and false as 0x00. boolValue must already hold a value, because
		// encoding does not call parseValue.
		encodingBuf[0] = (boolValue.booleanValue()?(byte)0xff:0x00);
		return encodingBuf;
    }

    //----------------------------------------------------------------------
    public void setDefaultValue(Object newDefault){
		defaultBool = (Boolean) newDefault;
    }

    //----------------------------------------------------------------------
    public void setValue(Object newVal){
		boolValue = (Boolean) newVal;
    }
    
    //----------------------------------------------------------------------
    static Class classForName(String c) {
    	try {
    		return Class.forName(c);
    	} 
    	catch (ClassNotFoundException cnfe) {
    		throw new NoClassDefFoundError(cnfe.getMessage());
    	}
    }

}
