package hu.telvilia.cryptosigno.api.a2.xml.objects;

import java.math.BigInteger;

/**
 * The issuer name and serial number of a certificate (ds:X509IssuerSerial).
 */
public class IssuerSerial
{
    protected String IssuerName;
    protected BigInteger SerialNumber;

    public IssuerSerial(String issuerName, BigInteger serialNumber)
    throws NullPointerException
    {
        if (null == issuerName)
        {
            throw new NullPointerException("null issuer name");
        }
        if (null == serialNumber)
        {
            throw new NullPointerException("null serial number");
        }
        this.IssuerName = issuerName;
        this.SerialNumber = serialNumber;
    }

    public String getIssuerName()
    {
        return this.IssuerName;
    }

    public BigInteger getSerialNumber()
    {
        return this.SerialNumber;
    }

    public String toString()
    {
        return "[IssuerSerial: " + this.IssuerName + ", " + this.SerialNumber + "]";
    }
}
