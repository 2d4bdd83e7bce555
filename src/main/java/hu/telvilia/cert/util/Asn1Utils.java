package hu.telvilia.cert.util;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObject;

import java.io.IOException;

/**
 * ASN.1 helpers for certificate extensions.
 */
public class Asn1Utils
{
    /**
     * Decodes the value of an extension as returned by getExtensionValue: the OCTET STRING
     * wrapper is removed and its contents are parsed.
     */
    public static DERObject fromExtensionValue(byte[] encodedValue)
        throws IOException
    {
        ASN1OctetString octs = ASN1OctetString.getInstance(ASN1Object.fromByteArray(encodedValue));
        return ASN1Object.fromByteArray(octs.getOctets());
    }
}
