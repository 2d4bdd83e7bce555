/*
 * ASN.1 INTEGER of any size, backed by BigInteger. The content octets are read into the value on
 * first use as big-endian two's complement, and encoding writes the value back in the same form.
 * The MakeValue helpers build BigInteger values from int, long or decimal text.
 */
package telvilia.sig.asn;

import java.math.BigInteger;

//======================================================================
public class AsnInteger
extends AbstractPrimitiveObject {
	
    //----------------------------------------------------------------------
	private BigInteger 
		integerValue = null, defaultInteger = null;
	
    //----------------------------------------------------------------------
	public AsnInteger(){
		setType(INTEGER);
	}
	
    //----------------------------------------------------------------------
    public AsnInteger(String whatItMeans){
    	this();
    	setIdentifier(whatItMeans);
    }

    //----------------------------------------------------------------------
	protected void parseValue(){
    	if(decodeTag!=null && integerValue==null){
			// BER integer contents are big-endian two's complement, the form this constructor
			// reads: {0x00, 0x80} gives 128 and {0xFF} gives -1.
			integerValue = new BigInteger(decodeTag.getEncodedContents());
		}
    }
    
    //----------------------------------------------------------------------
    public Class getCopyableClass(){
    	return cachedClass == null ?
    			(cachedClass = 
    					classForName("telvilia.sig.asn.AsnInteger")) :
    					cachedClass;
    }

    //----------------------------------------------------------------------
    public Object getDefaultValue(){
    	return defaultInteger;
    }
    
    //----------------------------------------------------------------------
    public int getIntValue(){ 
    	parseValue(); 
    	// Unlike getValue, this has no fallback to the default. intValue also keeps only the low
    	// 32 bits of larger values.
    	return integerValue.intValue(); 
    }
    
    //----------------------------------------------------------------------
	public Object getValue(){
    	parseValue();
		// Falls back to the default when no value was set or decoded.
		return integerValue != null ?
    			integerValue : defaultInteger;
    }
    
    //----------------------------------------------------------------------
    public boolean isDefaultValue(){
    	parseValue();
    	if (integerValue == null)
    		return true;
    	return integerValue.equals(defaultInteger);
    }

    //----------------------------------------------------------------------
    protected byte[] encodeContents(){
    	byte[] bt;
		// toByteArray gives the shortest two's complement form, so 128 encodes as {0x00, 0x80} and
		// 0 as {0x00}.
		bt = integerValue.toByteArray();
		return bt;
    }
    
    //----------------------------------------------------------------------
	public static BigInteger MakeValue(int value){
    	// Goes through decimal text; the result equals BigInteger.valueOf of the same number.
    	return new BigInteger(Integer.toString(value));
	}
    //----------------------------------------------------------------------
    public static BigInteger MakeValue(long value){
    	return new BigInteger(Long.toString(value));
    }
    //----------------------------------------------------------------------
    public static BigInteger MakeValue(String value){
    	return new BigInteger(value);
    }

    //----------------------------------------------------------------------
    public void setDefaultValue(Object newDefault){
		defaultInteger = (BigInteger) newDefault;
    }

    //----------------------------------------------------------------------
    public void setValue(Object newVal){
		integerValue = (BigInteger) newVal;
    }
    static Class cachedClass;
    static Class classForName(String c) {
    	try {
    		return Class.forName(c);
    	} 
    	catch (ClassNotFoundException cnfe) {
    		throw new NoClassDefFoundError(cnfe.getMessage());
    	}
    }
    
}
