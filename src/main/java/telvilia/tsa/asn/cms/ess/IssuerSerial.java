package telvilia.tsa.asn.cms.ess;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.common.DistinguishedName;
import telvilia.tsa.asn.common.GeneralNames;
import telvilia.tsa.asn.common.TaggedName;

/**
 * <pre>
 * IssuerSerial ::= SEQUENCE {
 *    issuer         GeneralNames,
 *    serialNumber   CertificateSerialNumber }
 * </pre>
 */
public class IssuerSerial {

    private GeneralNames issuer;
    private BigInteger serialNumber;

    public IssuerSerial(GeneralNames issuer, BigInteger serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    /** The issuer name (as a directory name) and serial number of an X.509 certificate. */
    public IssuerSerial(Certificate certificate) throws CertificateException {
        if (!(certificate instanceof X509Certificate))
            throw new CertificateException("IssuerSerial needs an X.509 certificate");
        X509Certificate cert = (X509Certificate) certificate;
        try {
            DistinguishedName dn = new DistinguishedName(cert.getIssuerX500Principal().getEncoded());
            this.issuer = new GeneralNames(new TaggedName(TaggedName.DIRECTORY_NAME, dn));
        } catch (CodingException e) {
            throw new CertificateException("Unable to read the issuer name: " + e.getMessage());
        }
        this.serialNumber = cert.getSerialNumber();
    }

    public IssuerSerial(Asn1Type asn1) throws CodingException {
        if (asn1.getComponentCount() < 2)
            throw new CodingException("Invalid IssuerSerial encoding");
        this.issuer = new GeneralNames(asn1.getComponentAt(0));
        Object serial = asn1.getComponentAt(1).getValue();
        if (!(serial instanceof BigInteger))
            throw new CodingException("Invalid IssuerSerial serial number");
        this.serialNumber = (BigInteger) serial;
    }

    public GeneralNames getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Asn1Type toAsn1Object() {
        SequenceType seq = new SequenceType();
        try {
            seq.addComponent(issuer.toAsn1Object());
        } catch (CodingException e) {
            throw new RuntimeException("Unable to encode IssuerSerial: " + e.getMessage());
        }
        seq.addComponent(new Asn1Integer(serialNumber));
        return seq;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof IssuerSerial))
            return false;
        IssuerSerial x = (IssuerSerial) o;
        return serialNumber.equals(x.serialNumber) && issuer.equals(x.issuer);
    }

    public int hashCode() {
        return serialNumber.hashCode();
    }

    public String toString() {
        return "issuer: " + issuer + ", serialNumber: " + serialNumber;
    }
}
