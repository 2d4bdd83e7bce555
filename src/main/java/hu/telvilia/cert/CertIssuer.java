package hu.telvilia.cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AttCertIssuer;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.V2Form;
import org.bouncycastle.x509.AttributeCertificateIssuer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * The issuer of an attribute certificate: its names and, in the v2 form, the public key
 * certificate that identifies it.
 */
public class CertIssuer
{
    private final AttCertIssuer issuer;

    public CertIssuer(AttCertIssuer issuer)
    {
        this.issuer = issuer;
    }

    /**
     * @return the directory names of the issuer
     */
    public Principal[] getIssuerNames()
    {
        return new AttributeCertificateIssuer(issuer).getPrincipals();
    }

    /**
     * @return the baseCertificateID of the v2 form, or null
     */
    public IssuerSerial getBaseCertificateID()
    {
        ASN1Encodable form = issuer.getIssuer();
        if (form instanceof V2Form)
        {
            return ((V2Form) form).getBaseCertificateID();
        }
        return null;
    }

    /**
     * @return the serial number of the issuer's public key certificate, or null
     */
    public BigInteger getSerialNumber()
    {
        IssuerSerial id = getBaseCertificateID();
        return (id == null) ? null : id.getSerial().getValue();
    }

    /**
     * @return the directory names of the issuer of the issuer's public key certificate, or null
     */
    public Principal[] getBaseCertificateIssuer()
    {
        IssuerSerial id = getBaseCertificateID();
        if (id == null)
        {
            return null;
        }
        return toPrincipals(id.getIssuer());
    }

    public boolean match(Certificate cert)
    {
        return new AttributeCertificateIssuer(issuer).match(cert);
    }

    private static Principal[] toPrincipals(GeneralNames names)
    {
        GeneralName[] all = names.getNames();
        List l = new ArrayList();
        for (int i = 0; i != all.length; i++)
        {
            if (all[i].getTagNo() == GeneralName.directoryName)
            {
                try
                {
                    l.add(new X500Principal(all[i].getName().getDERObject().getEncoded()));
                }
                catch (IOException e)
                {
                    throw new IllegalStateException("badly formed Name object", e);
                }
            }
        }
        return (Principal[]) l.toArray(new Principal[l.size()]);
    }
}
