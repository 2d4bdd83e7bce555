/*
 * Base for ASN.1 time values held as a java.util.Date. Decoding is lazy: parseValue turns the
 * stored content octets into a Date the first time getValue or isDefaultValue asks. It reads
 * either a trailing "Z" or a five-character signed offset as the time zone. The two DateFormat
 * fields are shared by parsing and encoding and must be assigned before either runs. Encoding
 * always writes GMT with a trailing "Z".
 */
package telvilia.sig.asn;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.SimpleTimeZone;

public class AbstractTimeObject
extends AbstractPrimitiveObject {
	//----------------------------------------------------------------------
    Date dateValue = null, defaultDate = null;
    DateFormat primaryFormat = null, secondaryFormat = null;
	
	//----------------------------------------------------------------------
    protected void parseValue(){
    	// Parses at most once after a decode, and never overwrites a value supplied through
    	// setValue.
    	if (decodeTag != null && dateValue == null){
	    	try{
				String timeValue = new String(decodeTag.getEncodedContents());
				log(timeValue);
				
				String offsetPart = null,
				       timePart = null;
				SimpleTimeZone tz;
				if (timeValue.endsWith("Z")){
				    timePart = timeValue.substring(0,timeValue.length()-1);
				    tz = new SimpleTimeZone(0,"GMT");
				}
				else{
				    // The last five characters are read as a sign, two hour digits and two minute
				    // digits.
				    offsetPart =
						timeValue.substring(timeValue.length()-5, timeValue.length());
				    String offsetHours = offsetPart.substring(0,3);
				    String offsetMins = offsetPart.substring(3);
				    
				    int hours = Integer.parseInt(offsetHours);
				    int mins = Integer.parseInt(offsetMins);
				    // The minutes take the sign of the offset. "+0530" gives 5*60+30 = 330
				    // minutes, and "-0530" gives -5*60-30 = -330. The next line scales this to
				    // milliseconds, so 330 becomes 19,800,000.
				    int timeDiff = (offsetPart.charAt(0) != '-')?
				    		(hours*60+mins):(hours*60-mins);
				    		timeDiff *= 60 * 1000;
				    
				    timePart = timeValue.substring(0,timeValue.length()-5);
				    tz = new SimpleTimeZone(timeDiff, "GMT"+offsetPart);
				}
				
				primaryFormat.setTimeZone(tz);
				primaryFormat.setLenient(false);
				secondaryFormat.setTimeZone(tz);
				secondaryFormat.setLenient(false);
				// The primary format returns null on failure instead of throwing, which is what
				// lets the secondary format be tried. A failure there is swallowed and leaves
				// dateValue null.
				dateValue = primaryFormat.parse(timePart, new ParsePosition(0));
				if (dateValue == null)
				    dateValue = secondaryFormat.parse(timePart);
			} catch(ParseException e){	}
		}
    }

    //----------------------------------------------------------------------
    public Class getCopyableClass(){
    	return cachedClass == null ?
    			(cachedClass = 
    				classForName("telvilia.sig.asn.AbstractTimeObject")) :
    			cachedClass;
    }

    //----------------------------------------------------------------------
    public Object getDefaultValue(){
		return defaultDate;
    }

    //----------------------------------------------------------------------
    public Object getValue(){
		parseValue();
		return dateValue;
    }

    //----------------------------------------------------------------------
    public boolean isDefaultValue(){
		// An unset or unparsable value counts as the default.
		parseValue();
		if (dateValue == null)
		    return true;
		return dateValue.equals(defaultDate);
    }

    //----------------------------------------------------------------------
    protected byte[] encodeContents()
    throws EncodeException {
		byte[] returnValue;
		try{
		    // Resets the shared primary format to GMT so the output matches the appended "Z",
		    // whatever zone an earlier parse left on it.
		    primaryFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
		    returnValue =
		    	(primaryFormat.format(dateValue)+"Z").getBytes("UTF8");
		} catch (UnsupportedEncodingException e){
		    throw new EncodeException(e);
		}
		return returnValue;
    }

    //----------------------------------------------------------------------
    public void setDefaultValue(Object newDefault){
    	defaultDate = (Date) newDefault;
    }

    //----------------------------------------------------------------------
    public void setValue(Object newVal){
    	dateValue = (Date) newVal;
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
