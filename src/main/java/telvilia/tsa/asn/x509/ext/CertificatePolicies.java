/*
 * Holds the certificate policies extension value as an array of policy information entries. The
 * array comes from the constructor or from init, which decodes each component of a sequence;
 * toAsn1Object rebuilds a sequence from the same array in the same order, and toString prints one
 * numbered line per entry.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.common.PolicyInformation;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

public class CertificatePolicies extends V3Extension {

        public static final Asn1ObjectIdentifier CERTIFICATE_POLICIES_OID = new Asn1ObjectIdentifier("2.5.29.32", "CertificatePolicies");
	/**
	 * Stays null after the no-argument constructor until init runs, and both toAsn1Object and
	 * toString read its length, so one of them must set it first.
	 */
	private PolicyInformation[] policies;
	
	public CertificatePolicies() {}
	
	public CertificatePolicies(PolicyInformation[] s) {
		policies = s;
	}
	
	public Asn1Type toAsn1Object() {
		SequenceType aValue = new SequenceType();
		for (int i=0; i<policies.length; i++)
			aValue.addComponent2(policies[i].getAsn1Object());
		return aValue;
	}
	
	public void init(Asn1Type aValue) throws X509Exception {
		try {
			// Replaces any earlier array with one sized to the component count, so init never
			// merges with prior content.
			policies = new PolicyInformation[aValue.getComponentCount2()];
			for (int i=0; i<aValue.getComponentCount2(); i++)
				policies[i] = new PolicyInformation(aValue.getComponentAt2(i));
		} catch (CodingException e) {
			throw new X509Exception(e.getMessage());
		}
	}
	
	public int hashCode() {
		return CERTIFICATE_POLICIES_OID.hashCode();
	}
	
	public PolicyInformation[] getPolicies() {
		return policies;
	}
	
	public Asn1ObjectIdentifier getOID() {
		return CERTIFICATE_POLICIES_OID;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<policies.length; i++) {
			sb.append("certificatePolicy[");
			sb.append(i);
			sb.append("]: ");
			sb.append(policies[i]);
			sb.append("\n");
		}
		// Drops the final newline; with two entries the result is the line for index 0, a newline,
		// then the line for index 1.
		if (sb.length() > 0)
			sb.setLength(sb.length()-1);
		return sb.toString();
	}

    private CertificatePolicies(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new CertificatePolicies(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
}
