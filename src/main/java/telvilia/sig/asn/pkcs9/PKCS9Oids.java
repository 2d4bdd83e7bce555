package telvilia.sig.asn.pkcs9;

import telvilia.sig.asn.ObjectIdentifier;

/**
 * Initialization class for PKCS #9 object identifiers.<p>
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

public class PKCS9Oids
{
    /**
     * Initialize all PKCS#9-related object identifier values.
     */

    public static void initialize() {}

// object identifier declarations //////////////////////////////////////////////

    /**
     * Root for the PKCS#9 object identifiers. The root OID
     * provided for PKCS #9 extensions is "rsadsi.1.9".  Individual
     * extensions must be derived using the root OID as a prefix.
     */

    public static final ObjectIdentifier pkcs9Root;

    /**
     * Content Type object identifier
     */

    public static final ObjectIdentifier contentTypeOid;

    /**
     * Message Digest object identifier
     */

    public static final ObjectIdentifier messageDigestOid;

    /**
     * Signing Time object identifier
     */

    public static final ObjectIdentifier signingTimeOid;

    /**
     * Certificate Types object identifier
     */

    public static final ObjectIdentifier certTypesOid;

    /**
     * CRL Types object identifier
     */

    public static final ObjectIdentifier crlTypesOid;

    /** friendlyName attribute type */
    public static final ObjectIdentifier friendlyNameOid;
    /** localKeyId attribute type */
    public static final ObjectIdentifier localKeyIdOid;

    /* Define static members
     */
    static
    {
        /* all PKCS#9-defined object identifiers are prefixed with
         * the PKCS#9 root
         */
        pkcs9Root = new ObjectIdentifier("pkcs-9");
        // pkcs9Root needs its value before any setValue(pkcs9Root, ...) below, because every
        // attribute OID in this block is derived from it.
        pkcs9Root.setValue("1.2.840.113549.1.9");

        /* Particular attributes within pkcs9Root
         */
        contentTypeOid = new ObjectIdentifier("contentType");
        // Derived as root plus suffix, so contentType becomes 1.2.840.113549.1.9.3. Every suffix
        // in this block must stay unique under the root.
        contentTypeOid.setValue(pkcs9Root, "3");;

        messageDigestOid = new ObjectIdentifier("messageDigest");
        messageDigestOid.setValue(pkcs9Root, "4");;

        signingTimeOid = new ObjectIdentifier("signingTime");
        signingTimeOid.setValue(pkcs9Root, "5");;

        /* Certificate and CRL type attributes within the pkcs9Root
         */
        certTypesOid = new ObjectIdentifier("certTypes");
        // Suffixes need not follow the order of the declarations; only the resulting value counts,
        // e.g. certTypes is 1.2.840.113549.1.9.22.
        certTypesOid.setValue(pkcs9Root, "22");

        crlTypesOid = new ObjectIdentifier("crlTypes");
        crlTypesOid.setValue(pkcs9Root, "23");

        // Here the name passed to the constructor carries the pkcs-9-at- prefix, unlike the names
        // above.
        friendlyNameOid = new ObjectIdentifier("pkcs-9-at-friendlyName");
        friendlyNameOid.setValue(pkcs9Root, "20");

        localKeyIdOid = new ObjectIdentifier("pkcs-9-at-localKeyId");
        localKeyIdOid.setValue(pkcs9Root, "21");
    }
}
