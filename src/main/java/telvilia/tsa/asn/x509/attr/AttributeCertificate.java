package telvilia.tsa.asn.x509.attr;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.Date;

import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.asn.common.Attribute;
import telvilia.tsa.asn.common.ChoiceOfTime;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509ExtensionException;
import telvilia.tsa.asn.x509.X509Extensions;
import telvilia.tsa.util.UTIL;

/**
 * An attribute certificate (RFC 3281):
 * <pre>
 * AttributeCertificate ::= SEQUENCE {
 *    acinfo               AttributeCertificateInfo,
 *    signatureAlgorithm   AlgorithmIdentifier,
 *    signatureValue       BIT STRING }
 *
 * AttributeCertificateInfo ::= SEQUENCE {
 *    version              AttCertVersion -- v2,
 *    holder               Holder,
 *    issuer               AttCertIssuer,
 *    signature            AlgorithmIdentifier,
 *    serialNumber         CertificateSerialNumber,
 *    attrCertValidityPeriod AttCertValidityPeriod,
 *    attributes           SEQUENCE OF Attribute,
 *    issuerUniqueID       UniqueIdentifier OPTIONAL,
 *    extensions           Extensions OPTIONAL }
 * </pre>
 * Holder and issuer are kept as their ASN.1 values.
 */
public class AttributeCertificate extends Certificate {

    private byte[] encoded;
    private byte[] acinfo;
    private Asn1Type asn1;
    private int version;
    private Asn1Type holder;
    private Asn1Type issuer;
    private AlgorithmIdentifier signatureAlgorithm;
    private BigInteger serialNumber;
    private ChoiceOfTime notBefore;
    private ChoiceOfTime notAfter;
    private Attribute[] attributes;
    private X509Extensions extensions;
    private byte[] signature;

    public AttributeCertificate(byte[] encoded) throws CertificateException {
        super("AttributeCertificate");
        parse(encoded);
    }

    /** Reads one attribute certificate (the next value) from the stream. */
    public AttributeCertificate(InputStream in) throws CertificateException {
        super("AttributeCertificate");
        try {
            parse(new Asn1Message(in).getEncoded());
        } catch (IOException e) {
            throw new CertificateParsingException("Unable to read attribute certificate: " + e.getMessage());
        } catch (CodingException e) {
            throw new CertificateParsingException("Unable to decode attribute certificate: " + e.getMessage());
        }
    }

    private void parse(byte[] bytes) throws CertificateException {
        try {
            encoded = bytes;
            Asn1Message message = new Asn1Message(bytes);
            asn1 = message.getObject();
            acinfo = message.getFirstSequence();
            Asn1Type info = asn1.getComponentAt(0);
            signatureAlgorithm = new AlgorithmIdentifier(asn1.getComponentAt(1));
            signature = (byte[]) asn1.getComponentAt(2).getValue();
            version = ((BigInteger) info.getComponentAt(0).getValue()).intValue() + 1;
            holder = info.getComponentAt(1);
            issuer = info.getComponentAt(2);
            serialNumber = (BigInteger) info.getComponentAt(4).getValue();
            Asn1Type validity = info.getComponentAt(5);
            notBefore = new ChoiceOfTime(validity.getComponentAt(0));
            notAfter = new ChoiceOfTime(validity.getComponentAt(1));
            Asn1Type attrs = info.getComponentAt(6);
            attributes = new Attribute[attrs.getComponentCount()];
            for (int i = 0; i < attributes.length; i++)
                attributes[i] = new Attribute(attrs.getComponentAt(i));
            for (int i = 7; i < info.getComponentCount(); i++) {
                Asn1Type c = info.getComponentAt(i);
                if (c.matchesTag(Asn1Tag.SEQUENCE))
                    extensions = new X509Extensions(c);
            }
        } catch (Exception e) {
            throw new CertificateParsingException("Unable to decode attribute certificate: " + e);
        }
    }

    public Asn1Type toAsn1Object() {
        return asn1;
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return encoded.clone();
    }

    public int getVersion() {
        return version;
    }

    public Asn1Type getHolder() {
        return holder;
    }

    public Asn1Type getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Date getNotBefore() {
        return notBefore.getDate();
    }

    public Date getNotAfter() {
        return notAfter.getDate();
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public V3Extension getExtension(Asn1ObjectIdentifier oid) throws X509ExtensionException {
        return extensions == null ? null : extensions.getExtension(oid);
    }

    /** An attribute certificate carries no public key. */
    public PublicKey getPublicKey() {
        return null;
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(key, (String) null);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        Signature sig = signatureAlgorithm.getSignatureInstance(sigProvider);
        sig.initVerify(key);
        sig.update(acinfo);
        if (!sig.verify(signature))
            throw new SignatureException("Attribute certificate signature does not verify");
    }

    public boolean equals(Object o) {
        return o instanceof AttributeCertificate
            && UTIL.EqualsBlock(encoded, ((AttributeCertificate) o).encoded);
    }

    public int hashCode() {
        return UTIL.CalculateHashCode(encoded);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Attribute certificate v").append(version).append("\n");
        sb.append("SerialNumber: ").append(serialNumber).append("\n");
        sb.append("Validity:     ").append(getNotBefore()).append(" - ").append(getNotAfter());
        for (int i = 0; i < attributes.length; i++)
            sb.append("\nAttribute:    ").append(attributes[i]);
        if (extensions != null && extensions.hasExtensions())
            sb.append("\nExtensions:\n").append(extensions);
        return sb.toString();
    }
}
