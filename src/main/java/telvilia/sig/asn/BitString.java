/*
 * ASN.1 BIT STRING whose bits are kept as a byte array value, most significant bit first. Bit n
 * lives in byte n/8 under mask 0x80 shifted right by n%8. setBit grows the array on demand and
 * getBit reads it. Encoding adds the leading unused-bits octet, which readBytes strips on decode.
 */
package telvilia.sig.asn;

public class BitString
extends AbstractDataString {
    //----------------------------------------------------------------------
    public BitString()				{ 
    	setType(BIT_STRING);
    }
    
    //----------------------------------------------------------------------
    public BitString(String identifier)				{ 
    	this();
    	setIdentifier(identifier);
    }
    
    //----------------------------------------------------------------------
    private void ensureBitCapacity(int index){
		byte[] keepBits = (byte[]) getValue();
		// Number of bytes needed to hold the bit index: index 17 needs 17/8+1 = 3 bytes. Growing
		// keeps the old bytes and leaves the new ones zero.
		int capacity = (index/8)+1;
		
		if (keepBits == null || keepBits.length < capacity){
		    byte[] newBits = new byte[capacity];
		    if(keepBits != null)
		    {
			//		get old values if necessary.
			System.arraycopy(keepBits,0,newBits,0, keepBits.length);
		    }
		    setValue(newBits);
		}
    }
    
    //----------------------------------------------------------------------
    protected byte[] readBytes(){
		byte octets[] = decodeTag.getOctets();
		int strOffset = decodeTag.getContentOffset();
		int strLength = decodeTag.getContentLength();
		// Skips the first content octet, which gives the count of unused bits, so the returned
		// bytes hold only the bits.
		++strOffset;
		--strLength;
		byte[] strBytes = new byte[strLength];
		System.arraycopy(octets,strOffset,strBytes,0,strLength);
		return strBytes;
    }

    //----------------------------------------------------------------------
    protected boolean getBit(int bitNum){
		byte currByte; 
		boolean returnValue;
		// bitNum must be below getBitCount(), since reading never grows the array. For example,
		// bit 10 reads byte 1 with mask 0x80>>2 = 0x20.
		currByte = ((byte[])getValue())[bitNum/8];
		int indivMask = 0x80;
		indivMask >>= (bitNum%8);
		returnValue = (currByte & indivMask) != 0;
		return returnValue;
    }
    
    //----------------------------------------------------------------------
    public int getBitCount(){
		byte[] keepBits = (byte[]) getValue();
		return keepBits != null ? 
				keepBits.length * 8 : 0;
    }
    
    //----------------------------------------------------------------------
    protected byte[] encodeContents(){
		byte[] fromWriter = (byte[])getValue();
		byte[] returnValue = new byte[fromWriter.length + 1];
		// Always declares zero unused bits, so the encoding covers whole bytes and getBitCount is
		// a multiple of 8.
		returnValue[0] = 0;		// tells how many unused bits.
		System.arraycopy(getValue(),0,returnValue,1,fromWriter.length);
		return returnValue;
    }

    //----------------------------------------------------------------------
    public void setBit(int bitNum, boolean on){
		ensureBitCapacity(bitNum);
		byte[] thisBits = (byte[]) getValue();
		byte currByte = thisBits[bitNum/8];
		
		int indivMask = 0x80;
		// The shift picks the bit within the byte counting from the top, matching getBit. Bit 10
		// sets or clears 0x20 in byte 1.
		indivMask >>= (bitNum%8);
		if(on)
		    currByte |= indivMask;
		else
		    currByte &= ~indivMask;
		
		thisBits[bitNum/8] = currByte;
    }
    
    //----------------------------------------------------------------------
    public String toString() {
    	StringBuffer buf = new StringBuffer();
		boolean space=true;
		int currByte;
		String hexNum;
		byte[] keepBits = (byte[]) getValue();
		if (keepBits != null){	
		    buf.append("[");
		    buf.append(getBitCount());
		    buf.append(" bits] ");
		    
		    for (int i=0; i<keepBits.length; i++){
			    currByte = keepBits[i];
				//	convert to unsigned
				if (currByte < 0)
				    currByte += 256;
				if (space)
				    buf.append(' ');
				// A space goes before every other byte, so the hex prints in pairs of bytes. Three
				// bytes 0a ff 12 give "[24 bits]  0aff 12".
				space = ! space;
				hexNum = Integer.toHexString(currByte);
			    // Pads single-digit values so every byte shows two hex digits.
			    if (hexNum.length() == 1)
					buf.append('0');
			    buf.append(hexNum);
			}
		}else
		    buf.append("null");

		return buf.toString();
    }
}
