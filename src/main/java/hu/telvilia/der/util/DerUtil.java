package hu.telvilia.der.util;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObject;

import java.io.IOException;

/**
 * DER helpers.
 */
public class DerUtil
{
    /**
     * Takes the bytes that X509Extension.getExtensionValue returns (an OCTET STRING) and gives
     * back the ASN.1 object encoded inside.
     */
    public static DERObject unwrapExtensionValue(byte[] extensionValue)
        throws IOException
    {
        ASN1OctetString octs = ASN1OctetString.getInstance(ASN1Object.fromByteArray(extensionValue));
        return ASN1Object.fromByteArray(octs.getOctets());
    }
}
