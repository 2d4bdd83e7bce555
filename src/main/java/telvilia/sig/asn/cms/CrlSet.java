/*
 * Models a SET OF CertificateList for revocation lists; the element class lives in the x509
 * package and is resolved by name on first construction, then cached in a static field.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.SetOf;

/**
 * A set of certificate lists
 * 
 * <PRE>
 * CertificateRevocationLists ::= SET OF CertificateList
 * </PRE>
 * 
 */
public class CrlSet extends SetOf {

    /**
     * constructor
     */
    public CrlSet() {
        super();
        setComponentClass((certificateListClass == null ? (certificateListClass = classForName("telvilia.sig.asn.x509.CertificateList"))
                : certificateListClass));
    }

    /**
     * constructor
     */
    public CrlSet(String identifier) {
        this();
        setIdentifier(identifier);
    }
    static Class certificateListClass;

    /**
     * A failed lookup surfaces as NoClassDefFoundError, keeping the constructors free of checked
     * exceptions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
