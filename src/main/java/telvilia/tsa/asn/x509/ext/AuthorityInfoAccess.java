/*
 * Binds the authority information access object identifier to the shared access-description
 * extension base, which holds and codes the entries; this class supplies only the identifier and a
 * hash derived from it.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.common.AccessDescription;

public class AuthorityInfoAccess extends AuthorityInfoAccessExtension {
	
        public static final Asn1ObjectIdentifier AUTHORITY_INFO_ACCESS_OID = new Asn1ObjectIdentifier("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");
        	
	public AuthorityInfoAccess() {
		super();
	}
	
	public AuthorityInfoAccess(AccessDescription ad) throws IllegalArgumentException {
		super(ad);
	}
	
	/**
	 * Every instance hashes to the identifier's hash, so hash-based collections separate instances
	 * only by extension type and never by the entries they hold.
	 */
	public int hashCode() {
		return AUTHORITY_INFO_ACCESS_OID.hashCode();
	}

	public Asn1ObjectIdentifier getOID() {
		return AUTHORITY_INFO_ACCESS_OID;
	}
	
        private AuthorityInfoAccess(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new AuthorityInfoAccess(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
	
}
