package telvilia.sig.asn.smime;

import telvilia.sig.asn.ObjectIdentifier;

/**
 * S/MIME capability object identifiers: the smimeCapabilities signed attribute and the
 * content-encryption algorithms it lists.
 */
public class SMIMECapabilityOids
{
    /**
     * Each constant is built with only its ASN.1 name. The dotted value is set in the static block
     * below.
     */
    public final static ObjectIdentifier SMIME_CAPABILITIES = new ObjectIdentifier("smimeCapabilities");
    public final static ObjectIdentifier smimeCapabilitiesOid = SMIME_CAPABILITIES;
    public final static ObjectIdentifier DES_EDE3_CBC = new ObjectIdentifier("des-ede3-cbc");
    public final static ObjectIdentifier RC2_CBC = new ObjectIdentifier("rc2-cbc");

    static {
        // pkcs-9-at-smimeCapabilities (RFC 2633)
        SMIME_CAPABILITIES.setValue("1.2.840.113549.1.9.15");
        DES_EDE3_CBC.setValue("1.2.840.113549.3.7");
        RC2_CBC.setValue("1.2.840.113549.3.2");
    }
}
