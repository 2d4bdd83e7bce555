/*
 * Defines the PKCS #12 object identifiers for password-based encryption schemes, safe bag types,
 * and certificate and CRL types. Each identifier is created with a name and given its dotted value
 * in the static initializer. Most values extend a parent identifier with a suffix, and parents are
 * set before the identifiers derived from them.
 */
package telvilia.sig.asn.pkcs12;

import telvilia.sig.asn.ObjectIdentifier;
import telvilia.sig.asn.pkcs9.PKCS9Oids;

public class Pkcs12Ids
{
    public static final ObjectIdentifier rsadsi                   = new ObjectIdentifier("rsadsi");
    
    public static final ObjectIdentifier pkcs                     = new ObjectIdentifier("pkcs");
    
    public static final ObjectIdentifier pkcs12                   = new ObjectIdentifier("pkcs-12");
    
    public static final ObjectIdentifier pkcs12PbeIds             = new ObjectIdentifier("pkcs-12PbeIds");
    
    public static final ObjectIdentifier pbeWithSha1And128BitRc4   = new ObjectIdentifier("pbeWithSHAAnd128BitRC4");
    
    public static final ObjectIdentifier pbeWithSha1And40BitRc4    = new ObjectIdentifier("pbeWithSHAAnd40BitRC4");
    
    public static final ObjectIdentifier pbeWithSha1And3KeyTripleDesCbc = new ObjectIdentifier("pbeWithSHAAnd3-KeyTripleDES-CBC");
    
    public static final ObjectIdentifier pbeWithSha1And2KeyTripleDesCbc = new ObjectIdentifier("pbeWithSHAAnd2-KeyTripleDES-CBC");
 
    public static final ObjectIdentifier pbeWithSha1And128BitRc2Cbc  = new ObjectIdentifier("pbeWithSHAAnd128BitRC2-CBC");
    
    public static final ObjectIdentifier pbeWithSha1And40BitRc2Cbc  = new ObjectIdentifier("pbewithSHAAnd40BitRC2-CBC");
    
    public static final ObjectIdentifier bagTypes                 = new ObjectIdentifier("bagtypes");
    
    public static final ObjectIdentifier keyBag                   = new ObjectIdentifier("keyBag");
    
    public static final ObjectIdentifier pkcs8ShroudedKeyBag      = new ObjectIdentifier("pkcs8ShroudedKeyBag");
    
    public static final ObjectIdentifier certBag                  = new ObjectIdentifier("certBag");
    
    public static final ObjectIdentifier crlBag                   = new ObjectIdentifier("crlBag");
    
    public static final ObjectIdentifier secretBag                = new ObjectIdentifier("secretBag");
    
    public static final ObjectIdentifier safeContentsBag          = new ObjectIdentifier("safeContentsBag");
    
    public static final ObjectIdentifier x509Certificate           = new ObjectIdentifier("x509Certificate");

    public static final ObjectIdentifier sdsiCertificate           = new ObjectIdentifier("sdsiCertificate");
    
    public static final ObjectIdentifier x509Crl                   = new ObjectIdentifier("x509CRL");

    
    static
    {
        // Root of the chain: pkcs becomes 1.2.840.113549.1 and pkcs12 becomes 1.2.840.113549.1.12,
        // so pbeWithSHAAnd128BitRC4 below resolves to 1.2.840.113549.1.12.1.1.
        rsadsi.setValue("1.2.840.113549");
        
        pkcs.setValue(rsadsi, "1");
        
        pkcs12.setValue(pkcs, "12");
        
        pkcs12PbeIds.setValue(pkcs12, "1");
        
        // The six PBE schemes take suffixes 1 through 6 under pkcs-12PbeIds; for example, 40-bit
        // RC2-CBC is 1.2.840.113549.1.12.1.6.
        pbeWithSha1And128BitRc4.setValue(pkcs12PbeIds, "1");
 
        pbeWithSha1And40BitRc4.setValue(pkcs12PbeIds, "2");
 
        pbeWithSha1And3KeyTripleDesCbc.setValue(pkcs12PbeIds, "3");
 
        pbeWithSha1And2KeyTripleDesCbc.setValue(pkcs12PbeIds, "4");
 
        pbeWithSha1And128BitRc2Cbc.setValue(pkcs12PbeIds, "5");
 
        pbeWithSha1And40BitRc2Cbc.setValue(pkcs12PbeIds, "6");
        
        // The suffix spans two arcs, so bag types sit at 1.2.840.113549.1.12.10.1 and keyBag at
        // 1.2.840.113549.1.12.10.1.1.
        bagTypes.setValue(pkcs12, "10.1");

        keyBag.setValue(bagTypes, "1");
        
        pkcs8ShroudedKeyBag.setValue(bagTypes, "2");
        
        certBag.setValue(bagTypes, "3");
        
        crlBag.setValue(bagTypes, "4");
        
        secretBag.setValue(bagTypes, "5");
        
        safeContentsBag.setValue(bagTypes, "6");
        
        // These three extend identifiers from PKCS9Oids rather than the PKCS #12 chain above, so
        // their values derive from the PKCS #9 certificate-type and CRL-type identifiers.
        x509Certificate.setValue(PKCS9Oids.certTypesOid, "1");
        
        sdsiCertificate.setValue(PKCS9Oids.certTypesOid, "2");

        x509Crl.setValue(PKCS9Oids.crlTypesOid, "1");
    }  
}
