/*
 * Defines shared ObjectIdentifier constants for CMS algorithms, content types and attributes. Each
 * constant is first built with only a name, and the static block then gives it its dotted value;
 * field initializers run before that block in source order, so every constant exists before its
 * value is set. The fields are final references to mutable objects, so every user shares one
 * instance per constant, and any setValue call on one is seen everywhere it is used.
 */
package telvilia.sig.asn.cms;

import telvilia.sig.asn.ObjectIdentifier;

/**
 * CMS OIDs
 */
public class CmsOids {
    /**
     * The string argument is only the identifier name; the dotted value comes from the static
     * block below.
     */
    public final static ObjectIdentifier SHA1 = new ObjectIdentifier("sha-1");
    public final static ObjectIdentifier MD5 = new ObjectIdentifier("md5");
    public final static ObjectIdentifier DSA_WITH_SHA1 = new ObjectIdentifier("id-dsa-with-sha1");
    public final static ObjectIdentifier DSA = new ObjectIdentifier("dsa");
    public final static ObjectIdentifier RSA_ENCRYPTION = new ObjectIdentifier("rsaEncryption");
    public final static ObjectIdentifier DH_PUBLIC_NUMBER = new ObjectIdentifier("dh-public-number");
    public final static ObjectIdentifier ESDH = new ObjectIdentifier("id-alg-ESDH");
    public final static ObjectIdentifier CMS_3DES_WRAP = new ObjectIdentifier("id-alg-CMS3DESwrap");
    public final static ObjectIdentifier CMS_RC2_WRAP = new ObjectIdentifier("id-alg-CMSRC2wrap");
    public final static ObjectIdentifier DES_EDE3_CBC = new ObjectIdentifier("des-ede3-cbc");
    public final static ObjectIdentifier DES_CBC = new ObjectIdentifier("des-cbc");
    public final static ObjectIdentifier RC2_CBC = new ObjectIdentifier("rc2-cbc");
    public final static ObjectIdentifier HMAC_SHA1 = new ObjectIdentifier("hMAC-SHA1");

    /**
     * Content types and signed-attribute types; ContentInfo2 compares a decoded content type
     * against SIGNED_DATA, ENVELOPED_DATA and DATA to pick the content's actual class.
     */
    public final static ObjectIdentifier CONTENT_INFO = new ObjectIdentifier("id-ct-contentInfo");
    public final static ObjectIdentifier DATA = new ObjectIdentifier("id-data");
    public final static ObjectIdentifier SIGNED_DATA = new ObjectIdentifier("id-signedData");
    public final static ObjectIdentifier ENVELOPED_DATA = new ObjectIdentifier("id-envelopedData");
    public final static ObjectIdentifier DIGESTED_DATA = new ObjectIdentifier("id-digestedData");
    public final static ObjectIdentifier ENCRYPTED_DATA = new ObjectIdentifier("id-encryptedData");
    public final static ObjectIdentifier AUTH_DATA = new ObjectIdentifier("id-ct-authData");
    public final static ObjectIdentifier CONTENT_TYPE = new ObjectIdentifier("id-contentType");
    public final static ObjectIdentifier MESSAGE_DIGEST = new ObjectIdentifier("id-messageDigest");
    public final static ObjectIdentifier SIGNING_TIME = new ObjectIdentifier("id-signingTime");
    public final static ObjectIdentifier COUNTERSIGNATURE = new ObjectIdentifier("id-countersignature");

    static {
        // Values are assigned here rather than in the constructors, so a constant read during
        // class initialization before this block runs would not yet have its value, and a new
        // constant needs its own setValue line here.
        SHA1.setValue("1.3.14.3.2.26");
        MD5.setValue("1.2.840.113549.2.5");
        DSA_WITH_SHA1.setValue("1.2.840.10040.4.3");
        DSA.setValue("1.2.840.10040.4.1");
        RSA_ENCRYPTION.setValue("1.2.840.113549.1.1.1");
        DH_PUBLIC_NUMBER.setValue("1.2.840.10046.2.1");
        ESDH.setValue("1.2.840.113549.1.9.16.3.5");
        CMS_3DES_WRAP.setValue("1.2.840.113549.1.9.16.3.6");
        CMS_RC2_WRAP.setValue("1.2.840.113549.1.9.16.3.7");
        DES_EDE3_CBC.setValue("1.2.840.113549.3.7");
        DES_CBC.setValue("1.3.14.3.2.7");
        RC2_CBC.setValue("1.2.840.113549.3.2");
        HMAC_SHA1.setValue("1.3.6.1.5.5.8.1.2");

        CONTENT_INFO.setValue("1.2.840.113549.1.9.16.1.6");
        DATA.setValue("1.2.840.113549.1.7.1");
        SIGNED_DATA.setValue("1.2.840.113549.1.7.2");
        ENVELOPED_DATA.setValue("1.2.840.113549.1.7.3");
        DIGESTED_DATA.setValue("1.2.840.113549.1.7.5");
        ENCRYPTED_DATA.setValue("1.2.840.113549.1.7.6");
        AUTH_DATA.setValue("1.2.840.113549.1.9.16.1.2");
        CONTENT_TYPE.setValue("1.2.840.113549.1.9.3");
        MESSAGE_DIGEST.setValue("1.2.840.113549.1.9.4");
        SIGNING_TIME.setValue("1.2.840.113549.1.9.5");
        COUNTERSIGNATURE.setValue("1.2.840.113549.1.9.6");

    }
}
