package hu.telvilia.cert;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * One attribute of an attribute certificate: its type OID and its values.
 */
public class CertExtension
{
    private final String oid;
    private final ASN1Encodable[] values;

    public CertExtension(String oid, ASN1Encodable[] values)
    {
        this.oid = oid;
        this.values = values;
    }

    public String getOID()
    {
        return oid;
    }

    public ASN1Encodable[] getValues()
    {
        return values;
    }
}
