/*
 * Holds the optional start and end of a private key usage period as two time values. The date
 * constructor skips null bounds and converts the others to GeneralizedTime; init reads
 * context-tagged components, tag 0 as the start and tag 1 as the end, and toAsn1Object writes back
 * only the bounds present, start first.
 */
package telvilia.tsa.asn.x509.ext;

import java.util.Date;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.common.ChoiceOfTime;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

public class PrivateKeyUsagePeriod extends V3Extension {

	public static final Asn1ObjectIdentifier PRIVATE_KEY_USAGE_PERIOD_OID = new Asn1ObjectIdentifier("2.5.29.16", "PrivateKeyUsagePeriod");
	private ChoiceOfTime notBefore;
	private ChoiceOfTime notAfter;
    
	public PrivateKeyUsagePeriod() {}

	public PrivateKeyUsagePeriod(Date before, Date after) {
		if (before != null) {
			notBefore = new ChoiceOfTime(before);
			notBefore.convertTo(Asn1Tag.GENERALIZED_TIME);
		}
		if (after != null) {
			notAfter = new ChoiceOfTime(after);
			notAfter.convertTo(Asn1Tag.GENERALIZED_TIME);
		}
	}

	public void init(Asn1Type aValue) throws X509Exception {
		try {
			// Every component must be a TaggedValue or the cast fails and init throws
			// X509Exception; tag numbers other than 0 and 1 are skipped, and a repeated tag keeps
			// the last value read.
			for (int i=0; i<aValue.getComponentCount2(); i++) {
				TaggedValue tv = (TaggedValue) aValue.getComponentAt2(i);
				// The inner time is typed as GeneralizedTime before getValue reads it.
				tv.setTaggedType(Asn1Tag.GENERALIZED_TIME);
				Asn1Type ctv = (Asn1Type) tv.getValue();
				switch (tv.getTag().getNumber()) {
				case 0:
					notBefore = new ChoiceOfTime(ctv);
					break;
				case 1:
					notAfter = new ChoiceOfTime(ctv);
					break;
				}
			}
		} catch (Exception e) {
			throw new X509Exception(e.toString());
		}
	}
	
	/**
	 * Only valid when the start bound was supplied or decoded; an absent bound leaves the field
	 * null and this call dereferences it.
	 */
	public Date getNotBefore() {
		return notBefore.getDate();
	}
	
	public Date getNotAfter() {
		return notAfter.getDate();
	}

	public int hashCode() {
		return PRIVATE_KEY_USAGE_PERIOD_OID.hashCode();
	}

	public Asn1ObjectIdentifier getOID() {
		return PRIVATE_KEY_USAGE_PERIOD_OID;
	}

	public Asn1Type toAsn1Object() {
		SequenceType aSequence = new SequenceType();
		if (notBefore != null)
			aSequence.addComponent2(new TaggedValue(0, notBefore.getAsn1Object(), true));
		if (notAfter != null)
			aSequence.addComponent2(new TaggedValue(1, notAfter.getAsn1Object(), true));
		return aSequence;
	}

	/**
	 * An absent bound prints as null; the output is always two lines, not before first and not
	 * after second.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("not before: ");
		sb.append(notBefore);
		sb.append("\n");
		sb.append("not after: ");
		sb.append(notAfter);
		return sb.toString();
	}
	
    private PrivateKeyUsagePeriod(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new PrivateKeyUsagePeriod(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
	
}
