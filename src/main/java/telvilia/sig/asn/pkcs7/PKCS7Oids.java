package telvilia.sig.asn.pkcs7;

import telvilia.sig.asn.ObjectIdentifier;

/**
 * Initialization class for PKCS #7 object identifiers.<p>
 *
 * It should be noted that this initialization class can operate independent
 * of the other PKCS* classes.<p>
 *
 * Also note that the ObjectIdentifier objects containing references to the OID
 * objects must be defined before the OID objects can be initialized with
 * values.  Forward referencing is not supported by the Java language.<p>
 *
 * Only after all of the static declarations have been encountered can the
 * remaining initialization be performed.<p>
 */

public class PKCS7Oids
{
    /**
     * Initialize all PKCS#7-related object identifier values.
     */

    public static void initialize() {}

// object identifier declarations //////////////////////////////////////////////

    /**
     * Root for the PKCS#7 object identifiers. The root OID
     * provided for PKCS #7 extensions is "rsadsi.1.7".  Individual
     * extensions must be derived using the root OID as a prefix.
     */

    public static final ObjectIdentifier pkcs7Root;

    /**
     * These finals get their values only in the static block below, where Java requires each one
     * to be assigned exactly once.
     */
    public static final ObjectIdentifier dataOid;
    public static final ObjectIdentifier signedDataOid;
    public static final ObjectIdentifier envelopedDataOid;
    public static final ObjectIdentifier signedAndEnvelopedDataOid;
    public static final ObjectIdentifier digestedDataOid;
    public static final ObjectIdentifier encryptedDataOid;

    /**
     * Data Encryption Standard symmetric-key cipher in CBC mode
     */

    public static final ObjectIdentifier desCbcOid;

    /* Define static members
     */

    static
    {
        /* all PKCS#7-defined object identifiers are prefixed with
         * the PKCS#7 root
         */

        pkcs7Root = new ObjectIdentifier("pkcs-7");
        // Set before the content types below, which take this root as their prefix.
        pkcs7Root.setValue("1.2.840.113549.1.7");

        /* Particular content types within pkcs7Root
         */

        dataOid = new ObjectIdentifier("data");
        // Content type OIDs are the root plus a one-digit suffix, e.g. data is
        // 1.2.840.113549.1.7.1 and encryptedData ends in .6.
        dataOid.setValue(pkcs7Root, "1");

        signedDataOid = new ObjectIdentifier("signedData");
        signedDataOid.setValue(pkcs7Root, "2");

        envelopedDataOid = new ObjectIdentifier("envelopedData");
        envelopedDataOid.setValue(pkcs7Root, "3");

        signedAndEnvelopedDataOid = new ObjectIdentifier("signedAndEnvelopedData");
        signedAndEnvelopedDataOid.setValue(pkcs7Root, "4");

        digestedDataOid = new ObjectIdentifier("digestedData");
        digestedDataOid.setValue(pkcs7Root, "5");

        encryptedDataOid = new ObjectIdentifier("encryptedData");
        encryptedDataOid.setValue(pkcs7Root, "6");

        desCbcOid = new ObjectIdentifier("desCBC");
        // Set from a full literal rather than under pkcs7Root, so it does not share the PKCS #7
        // prefix.
        desCbcOid.setValue("1.3.14.3.2.7");
    }
}
