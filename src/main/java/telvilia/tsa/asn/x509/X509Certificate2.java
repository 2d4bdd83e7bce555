package telvilia.tsa.asn.x509;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.BitString2;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.asn.common.ChoiceOfTime;
import telvilia.tsa.asn.common.DistinguishedName;
import telvilia.tsa.asn.x509.ext.BasicConstraintsExtension;
import telvilia.tsa.asn.x509.ext.KeyUsage;
import telvilia.tsa.util.UTIL;

/**
 * An X.509 certificate read with the ASN.1 classes of this library:
 * <pre>
 * Certificate ::= SEQUENCE {
 *    tbsCertificate       TBSCertificate,
 *    signatureAlgorithm   AlgorithmIdentifier,
 *    signatureValue       BIT STRING }
 *
 * TBSCertificate ::= SEQUENCE {
 *    version         [0] EXPLICIT Version DEFAULT v1,
 *    serialNumber         CertificateSerialNumber,
 *    signature            AlgorithmIdentifier,
 *    issuer               Name,
 *    validity             Validity,
 *    subject              Name,
 *    subjectPublicKeyInfo SubjectPublicKeyInfo,
 *    issuerUniqueID  [1] IMPLICIT UniqueIdentifier OPTIONAL,
 *    subjectUniqueID [2] IMPLICIT UniqueIdentifier OPTIONAL,
 *    extensions      [3] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class X509Certificate2 extends X509Certificate {

    private byte[] encoded;
    private byte[] tbsCertificate;
    private Asn1Type asn1;
    private int version = 1;
    private BigInteger serialNumber;
    private AlgorithmIdentifier signatureAlgorithm;
    private DistinguishedName issuer;
    private DistinguishedName subject;
    private ChoiceOfTime notBefore;
    private ChoiceOfTime notAfter;
    private byte[] subjectPublicKeyInfo;
    private AlgorithmIdentifier publicKeyAlgorithm;
    private boolean[] issuerUniqueID;
    private boolean[] subjectUniqueID;
    private X509Extensions extensions;
    private byte[] signature;
    private PublicKey publicKey;

    public X509Certificate2(byte[] encoded) throws CertificateException {
        parse(encoded);
    }

    /** Reads one certificate (the next value) from the stream. */
    public X509Certificate2(InputStream in) throws CertificateException {
        try {
            parse(new Asn1Message(in).getEncoded());
        } catch (IOException e) {
            throw new CertificateParsingException("Unable to read certificate: " + e.getMessage());
        } catch (CodingException e) {
            throw new CertificateParsingException("Unable to decode certificate: " + e.getMessage());
        }
    }

    public X509Certificate2(Asn1Type asn1) throws CertificateException {
        parse(DerCodec.encodeToBytes(asn1));
    }

    private void parse(byte[] bytes) throws CertificateException {
        try {
            encoded = bytes;
            Asn1Message message = new Asn1Message(bytes);
            asn1 = message.getObject();
            tbsCertificate = message.getFirstSequence();
            if (asn1.getComponentCount() != 3)
                throw new CertificateParsingException("Certificate must have 3 components");
            Asn1Type tbs = asn1.getComponentAt(0);
            signatureAlgorithm = new AlgorithmIdentifier(asn1.getComponentAt(1));
            signature = (byte[]) asn1.getComponentAt(2).getValue();

            int i = 0;
            Asn1Type c = tbs.getComponentAt(i);
            if (c instanceof TaggedValue) {
                if (c.getTag().getNumber() != 0)
                    throw new CertificateParsingException("Invalid certificate version tag");
                version = ((BigInteger) ((Asn1Type) ((TaggedValue) c).getValue()).getValue()).intValue() + 1;
                c = tbs.getComponentAt(++i);
            }
            if (!(c instanceof Asn1Integer))
                throw new CertificateParsingException("Certificate serial number expected");
            serialNumber = (BigInteger) c.getValue();
            i++; // the signature algorithm repeats the outer one
            issuer = new DistinguishedName(tbs.getComponentAt(++i));
            Asn1Type validity = tbs.getComponentAt(++i);
            notBefore = new ChoiceOfTime(validity.getComponentAt(0));
            notAfter = new ChoiceOfTime(validity.getComponentAt(1));
            subject = new DistinguishedName(tbs.getComponentAt(++i));
            Asn1Type spki = tbs.getComponentAt(++i);
            subjectPublicKeyInfo = DerCodec.encodeToBytes(spki);
            publicKeyAlgorithm = new AlgorithmIdentifier(spki.getComponentAt(0));
            for (i++; i < tbs.getComponentCount(); i++) {
                TaggedValue tv = (TaggedValue) tbs.getComponentAt(i);
                switch (tv.getTag().getNumber()) {
                    case 1:
                        tv.setTaggedType(telvilia.tsa.asn.Asn1Tag.BIT_STRING);
                        issuerUniqueID = UTIL.ToBooleanArray(((BitString2) tv.getValue()).toBitString());
                        break;
                    case 2:
                        tv.setTaggedType(telvilia.tsa.asn.Asn1Tag.BIT_STRING);
                        subjectUniqueID = UTIL.ToBooleanArray(((BitString2) tv.getValue()).toBitString());
                        break;
                    case 3:
                        extensions = new X509Extensions((Asn1Type) tv.getValue());
                        break;
                    default:
                        throw new CertificateParsingException("Invalid certificate component [" + tv.getTag().getNumber() + "]");
                }
            }
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateParsingException("Unable to decode certificate: " + e);
        }
    }

    /** The whole certificate as an ASN.1 value. */
    public Asn1Type toAsn1Object() {
        return asn1;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return tbsCertificate.clone();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        if (date.before(getNotBefore()))
            throw new CertificateNotYetValidException("Certificate is not valid before " + getNotBefore());
        if (date.after(getNotAfter()))
            throw new CertificateExpiredException("Certificate expired on " + getNotAfter());
    }

    public int getVersion() {
        return version;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    /** The issuer as a DistinguishedName. */
    public Principal getIssuerDN() {
        return issuer;
    }

    public Principal getSubjectDN() {
        return subject;
    }

    public X500Principal getIssuerX500Principal() {
        return new X500Principal(issuer.getEncoded());
    }

    public X500Principal getSubjectX500Principal() {
        return new X500Principal(subject.getEncoded());
    }

    public Date getNotBefore() {
        return notBefore.getDate();
    }

    public Date getNotAfter() {
        return notAfter.getDate();
    }

    public byte[] getSignature() {
        return signature.clone();
    }

    public String getSigAlgName() {
        try {
            return signatureAlgorithm.getJCEName();
        } catch (NoSuchAlgorithmException e) {
            return signatureAlgorithm.getName();
        }
    }

    public String getSigAlgOID() {
        return signatureAlgorithm.getAlgorithm().getOID();
    }

    public byte[] getSigAlgParams() {
        Asn1Type p = signatureAlgorithm.getParameter();
        return p == null ? null : DerCodec.encodeToBytes(p);
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public boolean[] getIssuerUniqueID() {
        return issuerUniqueID;
    }

    public boolean[] getSubjectUniqueID() {
        return subjectUniqueID;
    }

    public boolean[] getKeyUsage() {
        try {
            KeyUsage ku = (KeyUsage) getExtension(KeyUsage.OID);
            return ku == null ? null : ku.getKeyUsage();
        } catch (X509ExtensionException e) {
            return null;
        }
    }

    public int getBasicConstraints() {
        try {
            BasicConstraintsExtension bc = (BasicConstraintsExtension) getExtension(BasicConstraintsExtension.basicConstraintsOid);
            if (bc == null || !bc.isCa())
                return -1;
            return bc.getPathLenConstraint() < 0 ? Integer.MAX_VALUE : bc.getPathLenConstraint();
        } catch (X509ExtensionException e) {
            return -1;
        }
    }

    public PublicKey getPublicKey() {
        if (publicKey == null) {
            try {
                publicKey = KeyFactory.getInstance(keyAlgorithm())
                    .generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfo));
            } catch (Exception e) {
                throw new IllegalStateException("Unable to read the public key: " + e);
            }
        }
        return publicKey;
    }

    private String keyAlgorithm() {
        String oid = publicKeyAlgorithm.getAlgorithm().getOID();
        if (oid.equals("1.2.840.113549.1.1.1"))
            return "RSA";
        if (oid.equals("1.2.840.10040.4.1"))
            return "DSA";
        if (oid.equals("1.2.840.10045.2.1"))
            return "EC";
        return oid;
    }

    /** The parsed extension with the given identifier, or null if the certificate has none such. */
    public V3Extension getExtension(Asn1ObjectIdentifier oid) throws X509ExtensionException {
        return extensions == null ? null : extensions.getExtension(oid);
    }

    public X509Extensions getExtensions() {
        return extensions;
    }

    public Enumeration listExtensions() {
        return extensions == null ? null : extensions.listExtensions();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return extensions != null && extensions.hasUnsupportedCriticalExtension();
    }

    public Set getCriticalExtensionOIDs() {
        return extensions == null ? null : extensions.getCriticalExtensionOIDs();
    }

    public Set getNonCriticalExtensionOIDs() {
        return extensions == null ? null : extensions.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return extensions == null ? null : extensions.getExtensionValue(oid);
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(key, (String) null);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        Signature sig = signatureAlgorithm.getSignatureInstance(sigProvider);
        sig.initVerify(key);
        sig.update(tbsCertificate);
        if (!sig.verify(signature))
            throw new SignatureException("Certificate signature does not verify");
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof java.security.cert.Certificate))
            return false;
        try {
            return UTIL.EqualsBlock(encoded, ((java.security.cert.Certificate) o).getEncoded());
        } catch (CertificateEncodingException e) {
            return false;
        }
    }

    public int hashCode() {
        return UTIL.CalculateHashCode(encoded);
    }

    public String toString() {
        return toDebugString(true);
    }

    /** A readable description; verbose adds the extensions and the signature. */
    public String toDebugString(boolean verbose) {
        StringBuffer sb = new StringBuffer();
        sb.append("X.509 certificate v").append(version).append(" ").append(getSigAlgName()).append("\n");
        sb.append("Subject:      ").append(subject.getName()).append("\n");
        sb.append("Issuer:       ").append(issuer.getName()).append("\n");
        sb.append("SerialNumber: ").append(serialNumber).append("\n");
        sb.append("Validity:     ").append(getNotBefore()).append(" - ").append(getNotAfter());
        if (verbose) {
            sb.append("\nPublic key:   ").append(publicKeyAlgorithm.getName());
            if (extensions != null && extensions.hasExtensions())
                sb.append("\nExtensions:\n").append(extensions);
            sb.append("\nSignature:    ").append(UTIL.ToString(signature));
        }
        return sb.toString();
    }
}
