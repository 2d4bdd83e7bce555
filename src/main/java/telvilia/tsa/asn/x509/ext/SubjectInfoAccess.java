/*
 * Reuses the access-description extension base with the subject information access identifier, so
 * it holds and codes entries as the authority variant does but under its own identifier.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.common.AccessDescription;

public class SubjectInfoAccess extends AuthorityInfoAccessExtension {

        public static final Asn1ObjectIdentifier SUBJECT_INFO_ACCESS_OID = new Asn1ObjectIdentifier("1.3.6.1.5.5.7.1.11", "SubjectInfoAccess");
      	
	public SubjectInfoAccess() {
		super();
	}
	
	public SubjectInfoAccess(AccessDescription ad) throws IllegalArgumentException {
		super(ad);
	}
	
	/**
	 * All instances hash alike, since the hash comes from the identifier and ignores the stored
	 * entries.
	 */
	public int hashCode() {
		return SUBJECT_INFO_ACCESS_OID.hashCode();
	}

	public Asn1ObjectIdentifier getOID() {
		return SUBJECT_INFO_ACCESS_OID;
	}
	
     private SubjectInfoAccess(RuntimePermission ignore) {}

    // Returns the fully qualified name of this class.
    private static String reflectClassName(String permissionName) {
        return new SubjectInfoAccess(new RuntimePermission(permissionName)).getClass().getName();
    }

    public static String ToString() {
        return reflectClassName("-");
    }
}
