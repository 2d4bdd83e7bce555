package telvilia.tsa.asn.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Set;
import telvilia.tsa.asn.Asn1Tag;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.TaggedValue;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.asn.x509.X509Certificate2;
import telvilia.tsa.asn.x509.X509Crl;

/**
 * The CMS SignedData content type (RFC 3852):
 * <pre>
 * SignedData ::= SEQUENCE {
 *    version             CMSVersion,
 *    digestAlgorithms    DigestAlgorithmIdentifiers,
 *    encapContentInfo    EncapsulatedContentInfo,
 *    certificates    [0] IMPLICIT CertificateSet OPTIONAL,
 *    crls            [1] IMPLICIT RevocationInfoChoices OPTIONAL,
 *    signerInfos         SignerInfos }
 *
 * EncapsulatedContentInfo ::= SEQUENCE {
 *    eContentType        ContentType,
 *    eContent        [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 * The signatures are checked over the encapsulated content, or over the content set with
 * setInputStream or setData when it is detached.
 */
public class SignedData extends DigestProvider implements Content {

    private int version = 1;
    private AlgorithmIdentifier[] digestAlgorithms = new AlgorithmIdentifier[0];
    private Asn1ObjectIdentifier encapContentType;
    private byte[] content;
    private X509Certificate2[] certificates;
    private X509Crl[] crls;
    private SignerInfo[] signerInfos = new SignerInfo[0];
    private int blockSize;

    public SignedData() {
    }

    public SignedData(Asn1Type asn1) throws CMSParsingException {
        decode(asn1);
    }

    public Asn1ObjectIdentifier getContentType() {
        return Asn1ObjectIdentifier.pkcs7_signedData;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void decode(InputStream is) throws CMSParsingException, IOException {
        try {
            decode(DerCodec.readObject(is));
        } catch (CodingException e) {
            throw new CMSParsingException("Unable to decode SignedData: " + e.getMessage());
        }
    }

    public void decode(Asn1Type asn1) throws CMSParsingException {
        try {
            int n = asn1.getComponentCount();
            if (n < 4)
                throw new CMSParsingException("SignedData must have at least 4 components");
            version = ((BigInteger) asn1.getComponentAt(0).getValue()).intValue();

            Asn1Type algs = asn1.getComponentAt(1);
            digestAlgorithms = new AlgorithmIdentifier[algs.getComponentCount()];
            for (int i = 0; i < digestAlgorithms.length; i++)
                digestAlgorithms[i] = new AlgorithmIdentifier(algs.getComponentAt(i));

            Asn1Type encap = asn1.getComponentAt(2);
            encapContentType = (Asn1ObjectIdentifier) encap.getComponentAt(0);
            content = null;
            if (encap.getComponentCount() > 1) {
                Object econtent = ((TaggedValue) encap.getComponentAt(1)).getValue();
                content = (byte[]) ((Asn1Type) econtent).getValue();
                setData(content);
            }

            certificates = null;
            crls = null;
            int i = 3;
            for (; i < n - 1; i++) {
                TaggedValue tv = (TaggedValue) asn1.getComponentAt(i);
                if (tv.getTag().getNumber() == 0)
                    certificates = readCertificates(tv);
                else if (tv.getTag().getNumber() == 1)
                    crls = readCrls(tv);
                else
                    throw new CMSParsingException("Invalid SignedData component [" + tv.getTag().getNumber() + "]");
            }

            Asn1Type infos = asn1.getComponentAt(n - 1);
            if (!infos.matchesTag(Asn1Tag.SET))
                throw new CMSParsingException("SignerInfos expected");
            signerInfos = new SignerInfo[infos.getComponentCount()];
            for (int k = 0; k < signerInfos.length; k++) {
                signerInfos[k] = new SignerInfo(infos.getComponentAt(k));
                signerInfos[k].DigestProvider = this;
            }
        } catch (CMSParsingException e) {
            throw e;
        } catch (Exception e) {
            throw new CMSParsingException("Unable to decode SignedData: " + e);
        }
    }

    /** The X.509 certificates of the [0] IMPLICIT set; other certificate choices are skipped. */
    private static X509Certificate2[] readCertificates(TaggedValue set) throws CertificateException {
        java.util.Vector v = new java.util.Vector();
        for (int i = 0; i < set.getComponentCount(); i++) {
            Asn1Type c = set.getComponentAt(i);
            if (c.matchesTag(Asn1Tag.SEQUENCE))
                v.addElement(new X509Certificate2(c));
        }
        X509Certificate2[] result = new X509Certificate2[v.size()];
        v.copyInto(result);
        return result;
    }

    private static X509Crl[] readCrls(TaggedValue set) throws CRLException {
        java.util.Vector v = new java.util.Vector();
        for (int i = 0; i < set.getComponentCount(); i++) {
            Asn1Type c = set.getComponentAt(i);
            if (c.matchesTag(Asn1Tag.SEQUENCE))
                v.addElement(new X509Crl(c));
        }
        X509Crl[] result = new X509Crl[v.size()];
        v.copyInto(result);
        return result;
    }

    public int getVersion() {
        return version;
    }

    public AlgorithmIdentifier[] getDigestAlgorithms() {
        return digestAlgorithms;
    }

    public Asn1ObjectIdentifier getEncapContentType() {
        return encapContentType;
    }

    /** The encapsulated content, or null if it is detached. */
    public byte[] getContent() {
        return content;
    }

    /** The certificates, or null if the SignedData has none. */
    public X509Certificate2[] getCertificates() {
        return certificates;
    }

    /** The CRLs, or null if the SignedData has none. */
    public X509Crl[] getCrls() {
        return crls;
    }

    public SignerInfo[] getSignerInfos() {
        return signerInfos;
    }

    /**
     * Checks the signature of the given signer against the certificate that its signer
     * identifier names among the certificates of this SignedData.
     *
     * @throws SignatureException if the certificate is missing or the signature is wrong
     */
    public void verifySignerInfo(int index) throws SignatureException {
        SignerInfo signerInfo = signerInfos[index];
        X509Certificate2 signer = getSignerInfo(index);
        try {
            if (!signerInfo.verifySignature(signer.getPublicKey()))
                throw new SignatureException("Signature of signer " + index + " does not verify");
        } catch (InvalidKeyException e) {
            throw new SignatureException("Unusable signer key: " + e.getMessage());
        }
    }

    /**
     * Returns the certificate of the given signer: the one among the certificates of this
     * SignedData that its signer identifier names.
     *
     * @throws SignatureException if the SignedData does not hold it
     */
    public X509Certificate2 getSignerInfo(int index) throws SignatureException {
        SignerInfo signerInfo = signerInfos[index];
        for (int i = 0; certificates != null && i < certificates.length; i++) {
            if (signerInfo.getSignerIdentifier().matches(certificates[i]))
                return certificates[i];
        }
        throw new SignatureException("Signer certificate not found in the SignedData");
    }

    public Asn1Type toAsn1Object() throws CMSException {
        try {
            SequenceType seq = new SequenceType();
            seq.addComponent(new Asn1Integer(version));
            Asn1Set algs = new Asn1Set(true);
            for (int i = 0; i < digestAlgorithms.length; i++)
                algs.addComponent(digestAlgorithms[i].toAsn1Object());
            seq.addComponent(algs);
            SequenceType encap = new SequenceType();
            encap.addComponent(encapContentType);
            if (content != null)
                encap.addComponent(new TaggedValue(0, new Asn1OctetString(content)));
            seq.addComponent(encap);
            if (certificates != null) {
                Asn1Set certs = new Asn1Set();
                for (int i = 0; i < certificates.length; i++)
                    certs.addComponent(certificates[i].toAsn1Object());
                seq.addComponent(new TaggedValue(0, certs, true));
            }
            if (crls != null) {
                Asn1Set set = new Asn1Set();
                for (int i = 0; i < crls.length; i++)
                    set.addComponent(crls[i].toAsn1Object());
                seq.addComponent(new TaggedValue(1, set, true));
            }
            Asn1Set infos = new Asn1Set(true);
            for (int i = 0; i < signerInfos.length; i++)
                infos.addComponent(signerInfos[i].toAsn1Object());
            seq.addComponent(infos);
            return seq;
        } catch (CodingException e) {
            throw new CMSException("Unable to encode SignedData: " + e.getMessage());
        }
    }

    public String toString(boolean verbose) {
        StringBuffer sb = new StringBuffer();
        sb.append("SignedData version ").append(version).append("\n");
        sb.append("  digest algorithms:");
        for (int i = 0; i < digestAlgorithms.length; i++)
            sb.append(" ").append(digestAlgorithms[i].getName());
        sb.append("\n  encapsulated content: ").append(encapContentType.getNameAndOID());
        if (content != null)
            sb.append(", ").append(content.length).append(" bytes");
        sb.append("\n  certificates: ").append(certificates == null ? 0 : certificates.length);
        sb.append("\n  crls: ").append(crls == null ? 0 : crls.length);
        sb.append("\n  signers: ").append(signerInfos.length);
        if (verbose) {
            for (int i = 0; certificates != null && i < certificates.length; i++)
                sb.append("\n").append(certificates[i].toDebugString(false));
            for (int i = 0; i < signerInfos.length; i++)
                sb.append("\n").append(signerInfos[i].toString(true));
        }
        return sb.toString();
    }

    public String toString() {
        return toString(false);
    }
}
