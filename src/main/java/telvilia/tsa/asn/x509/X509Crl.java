package telvilia.tsa.asn.x509;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1Message;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.asn.common.ChoiceOfTime;
import telvilia.tsa.asn.common.DistinguishedName;
import telvilia.tsa.util.UTIL;

/**
 * An X.509 certificate revocation list read with the ASN.1 classes of this library:
 * <pre>
 * CertificateList ::= SEQUENCE {
 *    tbsCertList          TBSCertList,
 *    signatureAlgorithm   AlgorithmIdentifier,
 *    signatureValue       BIT STRING }
 *
 * TBSCertList ::= SEQUENCE {
 *    version              Version OPTIONAL,
 *    signature            AlgorithmIdentifier,
 *    issuer               Name,
 *    thisUpdate           Time,
 *    nextUpdate           Time OPTIONAL,
 *    revokedCertificates  SEQUENCE OF SEQUENCE {...} OPTIONAL,
 *    crlExtensions    [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class X509Crl extends X509CRL {

    private byte[] encoded;
    private byte[] tbsCertList;
    private Asn1Type asn1;
    private int version = 1;
    private AlgorithmIdentifier signatureAlgorithm;
    private DistinguishedName issuer;
    private ChoiceOfTime thisUpdate;
    private ChoiceOfTime nextUpdate;
    private RevokedCertificate[] revoked = new RevokedCertificate[0];
    private X509Extensions extensions;
    private byte[] signature;

    public X509Crl(byte[] encoded) throws CRLException {
        parse(encoded);
    }

    public X509Crl(InputStream in) throws CRLException {
        try {
            parse(new Asn1Message(in).getEncoded());
        } catch (IOException e) {
            throw new CRLException("Unable to read CRL: " + e.getMessage());
        } catch (CodingException e) {
            throw new CRLException("Unable to decode CRL: " + e.getMessage());
        }
    }

    public X509Crl(Asn1Type asn1) throws CRLException {
        parse(DerCodec.encodeToBytes(asn1));
    }

    private void parse(byte[] bytes) throws CRLException {
        try {
            encoded = bytes;
            Asn1Message message = new Asn1Message(bytes);
            asn1 = message.getObject();
            tbsCertList = message.getFirstSequence();
            if (asn1.getComponentCount() != 3)
                throw new CRLException("CRL must have 3 components");
            Asn1Type tbs = asn1.getComponentAt(0);
            signatureAlgorithm = new AlgorithmIdentifier(asn1.getComponentAt(1));
            signature = (byte[]) asn1.getComponentAt(2).getValue();

            int i = 0;
            Asn1Type c = tbs.getComponentAt(i);
            if (c instanceof Asn1Integer) {
                version = ((BigInteger) c.getValue()).intValue() + 1;
                i++;
            }
            i++; // the signature algorithm repeats the outer one
            issuer = new DistinguishedName(tbs.getComponentAt(i++));
            thisUpdate = new ChoiceOfTime(tbs.getComponentAt(i++));
            int n = tbs.getComponentCount();
            if (i < n && (tbs.getComponentAt(i).matchesTag(Asn1Tag.UTC_TIME)
                    || tbs.getComponentAt(i).matchesTag(Asn1Tag.GENERALIZED_TIME)))
                nextUpdate = new ChoiceOfTime(tbs.getComponentAt(i++));
            if (i < n && tbs.getComponentAt(i).matchesTag(Asn1Tag.SEQUENCE)) {
                Asn1Type list = tbs.getComponentAt(i++);
                revoked = new RevokedCertificate[list.getComponentCount()];
                for (int k = 0; k < revoked.length; k++)
                    revoked[k] = new RevokedCertificate(list.getComponentAt(k));
            }
            if (i < n && tbs.getComponentAt(i) instanceof TaggedValue)
                extensions = new X509Extensions((Asn1Type) ((TaggedValue) tbs.getComponentAt(i)).getValue());
        } catch (CRLException e) {
            throw e;
        } catch (Exception e) {
            throw new CRLException("Unable to decode CRL: " + e);
        }
    }

    public Asn1Type toAsn1Object() {
        return asn1;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public byte[] getTBSCertList() {
        return tbsCertList.clone();
    }

    public int getVersion() {
        return version;
    }

    public Principal getIssuerDN() {
        return issuer;
    }

    public X500Principal getIssuerX500Principal() {
        return new X500Principal(issuer.getEncoded());
    }

    public Date getThisUpdate() {
        return thisUpdate.getDate();
    }

    public Date getNextUpdate() {
        return nextUpdate == null ? null : nextUpdate.getDate();
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        for (int i = 0; i < revoked.length; i++)
            if (revoked[i].getSerialNumber().equals(serialNumber))
                return revoked[i];
        return null;
    }

    public Set getRevokedCertificates() {
        if (revoked.length == 0)
            return null;
        Set result = new HashSet();
        for (int i = 0; i < revoked.length; i++)
            result.add(revoked[i]);
        return result;
    }

    public boolean isRevoked(Certificate cert) {
        if (!(cert instanceof X509Certificate))
            return false;
        X509Certificate x = (X509Certificate) cert;
        return getIssuerX500Principal().equals(x.getIssuerX500Principal())
            && getRevokedCertificate(x.getSerialNumber()) != null;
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

    public X509Extensions getExtensions() {
        return extensions;
    }

    public V3Extension getExtension(telvilia.tsa.asn.Asn1ObjectIdentifier oid) throws X509ExtensionException {
        return extensions == null ? null : extensions.getExtension(oid);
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

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(key, (String) null);
    }

    public void verify(PublicKey key, String sigProvider) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        Signature sig = signatureAlgorithm.getSignatureInstance(sigProvider);
        sig.initVerify(key);
        sig.update(tbsCertList);
        if (!sig.verify(signature))
            throw new SignatureException("CRL signature does not verify");
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof X509CRL))
            return false;
        try {
            return UTIL.EqualsBlock(encoded, ((X509CRL) o).getEncoded());
        } catch (CRLException e) {
            return false;
        }
    }

    public int hashCode() {
        return UTIL.CalculateHashCode(encoded);
    }

    public String toString() {
        return toDebugString(true);
    }

    /** A readable description; verbose adds the revoked certificates and the extensions. */
    public String toDebugString(boolean verbose) {
        StringBuffer sb = new StringBuffer();
        sb.append("X.509 CRL v").append(version).append(" ").append(getSigAlgName()).append("\n");
        sb.append("Issuer:       ").append(issuer.getName()).append("\n");
        sb.append("ThisUpdate:   ").append(getThisUpdate()).append("\n");
        sb.append("NextUpdate:   ").append(getNextUpdate());
        if (verbose) {
            for (int i = 0; i < revoked.length; i++)
                sb.append("\nRevoked:      ").append(revoked[i].describe(true));
            if (extensions != null && extensions.hasExtensions())
                sb.append("\nExtensions:\n").append(extensions);
        }
        return sb.toString();
    }
}
