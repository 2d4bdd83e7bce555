/*
 * Collects policy mappings, each pairing an issuer domain policy with a subject domain policy.
 * init appends decoded mappings, addMapping appends one, and getMappings snapshots the list into
 * an array that toAsn1Object hands to the shared array encoder.
 */
package telvilia.tsa.asn.x509.ext;

import java.util.Vector;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.common.PolicyMapping;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

public class PolicyMappings extends V3Extension {

	public static final Asn1ObjectIdentifier POLICY_MAPPINGS_OID = new Asn1ObjectIdentifier("2.5.29.33", "PolicyMappings");
	Vector mappings;
	
	public PolicyMappings() {
		mappings = new Vector();
	}
  
	/**
	 * Adds to any mappings already present instead of clearing them, so a second init on the same
	 * object keeps the entries from the first decode.
	 */
	public void init(Asn1Type aValue) throws X509Exception {
		try {
			for (int i=0; i<aValue.getComponentCount2(); i++)
				mappings.addElement(new PolicyMapping(aValue.getComponentAt2(i)));
		} catch (CodingException e) {
			throw new X509Exception(e.toString()); 
		}
	}
    
	public PolicyMapping[] getMappings() {
		// A fresh array per call, so callers may reorder or overwrite it without touching the
		// list, though the mapping objects themselves are shared.
		PolicyMapping[] v = new PolicyMapping[mappings.size()];
		mappings.copyInto(v);
		return v;
	}

	public void addMapping(PolicyMapping m) {
		mappings.addElement(m);
	}

	public int hashCode() {
		return POLICY_MAPPINGS_OID.hashCode();
	}

	public Asn1ObjectIdentifier getOID() {
		return POLICY_MAPPINGS_OID;
	}

	public Asn1Type toAsn1Object() throws X509Exception {
		try {
			return Asn1Tag.encodeArray(getMappings());
		} catch (CodingException e) {
			throw new X509Exception(e.toString());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		int n = mappings.size();
		// Numbers lines from 1; two mappings give Mapping 1: a = b, a newline, then Mapping 2: c =
		// d, with no trailing newline.
		for (int i=0; i<n; i++) {
			sb.append("Mapping ");
			sb.append(i+1);
			sb.append(": ");
			sb.append(((PolicyMapping) mappings.elementAt(i)).getIssuerDomainPolicy().getName());
			sb.append(" = ");
			sb.append(((PolicyMapping) mappings.elementAt(i)).getSubjectDomainPolicy().getName());
			if (i<n-1)
				sb.append("\n");
		}
		return sb.toString();
		
	}
	
    private PolicyMappings(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new PolicyMappings(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
	
}
