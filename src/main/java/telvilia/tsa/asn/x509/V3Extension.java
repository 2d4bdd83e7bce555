package telvilia.tsa.asn.x509;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;

/**
 *  Implements ASN1 V3Extension type.
 */

public class V3Extension {

    protected boolean Critical;

    /**
     * Construct a non critical X509 v3 extension.
     */
    public V3Extension() {
        Critical = false;
    }

    /**
     * Subclasses must override toAsn1Object, init, hashCode and getOID; the base versions throw
     * InternalError.
     */
    public Asn1Type toAsn1Object() throws X509Exception {
        throw new InternalError("abstract method");
    }

    public V3Extension setCritical(boolean aFlag) {
        Critical = aFlag;
        return this;
    }

    /**
     * Indicate wether the extension is critical or not.
     */
    public boolean isCritical() {
        return Critical;
    }

    /**
     * Parses the value of the extension.
     */
    public void init(Asn1Type elem) throws X509Exception {
        throw new InternalError("abstract method");
    }

    /**
     * hashCode for hashtable 
     */
    public int hashCode() {
        throw new InternalError("abstract method");
    }

    public Asn1ObjectIdentifier getOID() {
        throw new InternalError("abstract method");
    }
    /**
     * Returns the name linked to the OID of this extension as a String.
     */
    public String getName() {
        // Throws InternalError unless getOID is overridden.
        return getOID().getName();
    }

    /**
     * Only used to obtain the name of this class.
     */
    private V3Extension(RuntimePermission perm) {}

    // Always yields the name of V3Extension itself
    private static String classNameOf(String extendedClassName) {
        return
	    (new V3Extension(new RuntimePermission(extendedClassName)))
		.getClass()
		.getName();
    }

    /**
     * X509Extensions passes this name to Class.forName to load the base class for its registry.
     */
    public static String ToString() {
	return classNameOf("-");
    }
}
