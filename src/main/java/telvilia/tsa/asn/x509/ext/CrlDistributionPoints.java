/*
 * Binds the CRL distribution points identifier to the distribution point list base, which stores,
 * decodes and encodes the entries; this class supplies only the identifier and a hash derived from
 * it.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.common.DistributionPoint;

public class CrlDistributionPoints extends ObjectListExtension {

	public static final Asn1ObjectIdentifier CRL_DISTRIBUTION_POINTS_OID = new Asn1ObjectIdentifier("2.5.29.31", "CRLDistributionPoints");

	public CrlDistributionPoints() {
		super();
	}

	public CrlDistributionPoints(DistributionPoint item) {
		super(item);
	}
	
    /**
     * All instances share one hash value, that of the identifier, whatever points they hold.
     */
    public int hashCode() {
		return CRL_DISTRIBUTION_POINTS_OID.hashCode();
	}

	public Asn1ObjectIdentifier getOID() {
		return CRL_DISTRIBUTION_POINTS_OID;
	}
	
    private CrlDistributionPoints(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new CrlDistributionPoints(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
}
