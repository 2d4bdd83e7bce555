/*
 * Defines the PKCS #1 RSA signature identifiers and the MD2, MD5 and SHA-1 digest identifiers, and
 * assigns their dotted values in a static initializer.
 */
package telvilia.sig.asn.rsa;

import telvilia.sig.asn.ObjectIdentifier;

public class RsaSignatureIds 
{
    public static final ObjectIdentifier pkcs1                 = new ObjectIdentifier("pkcs-1");
    
    public static final ObjectIdentifier md2WithRsaEncryption  = new ObjectIdentifier("md2WithRSAEncryption");
    public static final ObjectIdentifier md5WithRsaEncryption  = new ObjectIdentifier("md5WithRSAEncryption");
    public static final ObjectIdentifier sha1WithRsaEncryption = new ObjectIdentifier("sha1WithRSAEncryption");
    public static final ObjectIdentifier md2                   = new ObjectIdentifier("md2");
    public static final ObjectIdentifier md5                   = new ObjectIdentifier("md5");
    public static final ObjectIdentifier idSha1                = new ObjectIdentifier("id-SHA1");
    
    public static final ObjectIdentifier rsaEncryption         = new ObjectIdentifier("rsaEncryption");

    
    static
    {
        pkcs1.setValue("1.2.840.113549.1.1");
        
        // Signature schemes extend pkcs-1; for example, sha1WithRSAEncryption becomes
        // 1.2.840.113549.1.1.5, and rsaEncryption, set below, becomes 1.2.840.113549.1.1.1.
        md2WithRsaEncryption.setValue(pkcs1, "2");
        md5WithRsaEncryption.setValue(pkcs1, "4");
        sha1WithRsaEncryption.setValue(pkcs1, "5");
        
        // Digest identifiers are given full dotted strings because they lie outside pkcs-1; SHA-1
        // sits under a different root arc.
        md2.setValue("1.2.840.113549.2.2");
        md5.setValue("1.2.840.113549.2.5");
        idSha1.setValue("1.3.14.3.2.26");
        
        rsaEncryption.setValue(pkcs1, "1");
    }  
    
    /**
     * Does nothing itself; calling it forces class initialization, which runs the static block
     * that assigns the values.
     */
    public static void noop() {}
}
