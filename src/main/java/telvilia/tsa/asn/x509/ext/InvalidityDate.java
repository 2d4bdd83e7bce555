/*
 * Holds one time value for the invalidity date extension. Dates passed through the constructor or
 * setDate are converted to GeneralizedTime, while init keeps whatever time form the decoded value
 * has; toAsn1Object and toString read the same stored field.
 */
package telvilia.tsa.asn.x509.ext;

import java.util.Date;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.common.ChoiceOfTime;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

public class InvalidityDate extends V3Extension {

        public static final Asn1ObjectIdentifier INVALIDITY_DATE_OID = new Asn1ObjectIdentifier("2.5.29.24", "InvalidityDate");
	/**
	 * Null after the no-argument constructor until init, setDate or the date constructor runs;
	 * getDate and toAsn1Object dereference it.
	 */
	private ChoiceOfTime date;
	
	public InvalidityDate() {}
	
	public InvalidityDate(Date aDate) {
		date = new ChoiceOfTime(aDate);
		date.convertTo(Asn1Tag.GENERALIZED_TIME);
	}
	
	public void init(Asn1Type aValue) throws X509Exception {
		try {
			date = new ChoiceOfTime(aValue);
		} catch (CodingException e) {
			throw new X509Exception(e.toString());
		}
	}
	
	public void setDate(Date aDate) {
		date = new ChoiceOfTime(aDate);
		date.convertTo(Asn1Tag.GENERALIZED_TIME);
	}
	
	public Date getDate() {
		return date.getDate();
	}
	
	public Asn1ObjectIdentifier getOID() {
		return INVALIDITY_DATE_OID;
	}
	
	public int hashCode() {
		return INVALIDITY_DATE_OID.hashCode();
	}

	public Asn1Type toAsn1Object() {
		return date.getAsn1Object();
	}
	
	public String toString() {
		// Appends a newline after the time's text; an unset date prints as null followed by the
		// newline.
		return date + "\n";
	}
	
    private InvalidityDate(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new InvalidityDate(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
	
}
