/*
 * Gives the distribution point list base the freshest CRL identifier, so it codes the same entry
 * type as the CRL distribution points extension under a different identifier.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.common.DistributionPoint;

public class FreshestCrl extends ObjectListExtension {

	public static final Asn1ObjectIdentifier FRESHEST_CRL_OID = new Asn1ObjectIdentifier("2.5.29.46", "FreshestCRL");

	public FreshestCrl() {
		super();
	}

	public FreshestCrl(DistributionPoint item) {
		super(item);
	}
	
    /**
     * The hash depends only on the identifier, so two instances with different points hash alike.
     */
    public int hashCode() {
		return FRESHEST_CRL_OID.hashCode();
	}

	public Asn1ObjectIdentifier getOID() {
		return FRESHEST_CRL_OID;
	}
	
    private FreshestCrl(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new FreshestCrl(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
}
