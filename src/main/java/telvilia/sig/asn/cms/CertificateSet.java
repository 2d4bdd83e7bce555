/*
 * Models CertificateSet as a SET OF CertificateChoices, resolving the element class by name on
 * first construction and caching it statically; getCertificateChoices casts the component at an
 * index back to that type.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.SetOf;

/**
 * A set of certificates.
 * 
 * <PRE>
 * CertificateSet ::= SET OF CertificateChoices
 * </PRE>
 * 
 */
public class CertificateSet extends SetOf {

    public CertificateSet() {
        super();
        setComponentClass((certificateChoicesClass == null ? (certificateChoicesClass = classForName("telvilia.sig.asn.cms.CertificateChoices"))
                : certificateChoicesClass));
    }

    public CertificateSet(String identifier) {
        this();
        setIdentifier(identifier);
    }

    public CertificateChoices getCertificateChoices(int index) {
        return (CertificateChoices) getComponentAt(index);
    }
    static Class certificateChoicesClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the constructors can
     * call this freely.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
