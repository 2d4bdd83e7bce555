/*
 * Identifies one certificate by a digest of its encoded form, optionally with an issuer and
 * serial, and converts that identifier to and from an ASN.1 sequence. An instance comes from a
 * certificate (the digest is computed over getEncoded), from a parsed sequence through decode, or
 * from the empty constructor followed by the setters. toAsn1Object and decode share one layout:
 * component 0 holds the hash and component 1, when present, the issuer and serial.
 * matchesCertificate builds a second instance from a candidate certificate and compares it with
 * equals, so matching follows the same rules as equality.
 */
package telvilia.tsa.asn.cms.ess;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import telvilia.tsa.asn.Asn1Convertible;
import telvilia.tsa.asn.Asn1OctetString;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.common.AlgorithmIdentifier;
import telvilia.tsa.util.UTIL;

/**
 * ESS CertID data structure: <br>
 * 
 * ESSCertID ::= SEQUENCE { certHash Hash, issuerSerial IssuerSerial OPTIONAL}
 * 
 * Hash ::= OCTET STRING -- SHA1 hash of entire certificate IssuerSerial ::=
 * SEQUENCE { issuer GeneralNames, serialNumber CertificateSerialNumber }
 */

public class ESSCertID implements Asn1Convertible {

    /**
     * Optional; when null, the identifier consists of the hash alone.
     */
    private IssuerSerial issuerSerial;

    /**
     * Set by computeCertHash, setCertHash or decode; the latter two reject anything other than 20
     * bytes.
     */
    private byte[] certHash;

    public ESSCertID() { }

    /**
     * @param certificate
     * @param useIssuerSerial
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     */
    public ESSCertID( Certificate certificate, boolean useIssuerSerial )
            throws CertificateException, NoSuchAlgorithmException {
        this.computeCertHash(certificate.getEncoded());
        // issuerSerial stays null unless requested, and equals treats an ID without one as
        // different from an ID with one.
        if (useIssuerSerial) {
            this.issuerSerial = new IssuerSerial(certificate);
        }
    }

    /**
     * Creation from the parsed object
     * @param asn1
     * @throws CodingException
     */
    public ESSCertID( Asn1Type asn1) throws CodingException {
        this.decode(asn1);
    }

    // ** Setters:

    public void setIssuerSerial( IssuerSerial val ) {
        this.issuerSerial = val;
    }

    public void setCertHash( byte[] val ) {
        if (val == null)
            throw new IllegalArgumentException("null bytes");
        // The same 20-byte rule is enforced by decode, so hashes set here or parsed there have one
        // length.
        if (val.length != 20) {
            throw new IllegalArgumentException("must be 20 bytes long");
        }
        this.certHash = val;
    }

    // ** more methods

    public boolean matchesCertificate( Certificate cert ) throws NoSuchAlgorithmException {
        try {
            // The candidate gets an issuerSerial only when this ID has one, because equals needs
            // both sides to hold one or both to lack one; an ID without it therefore matches on
            // the hash alone.
            ESSCertID thatCert = new ESSCertID(cert, (this.issuerSerial != null));
            return this.equals(thatCert);
        } catch ( CertificateException r ) {
            // A certificate whose encoding cannot be read counts as no match; a missing digest
            // algorithm still propagates.
            return false;
        }
    }

    public int hashCode() {
        // The issuerSerial hash is added only when present, which keeps hashCode consistent with
        // equals.
        int result = UTIL.CalculateHashCode(this.certHash);
        if (this.issuerSerial != null) {
            result += this.issuerSerial.hashCode();
        }
        return result;
    }

    // ** Getters

    public IssuerSerial getIssuerSerial() {
        return issuerSerial;
    }

    public byte[] getCertHash() {
        return certHash;
    }

    /**
     * @param o
     * @return true if the two objects are the same
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ESSCertID))
            return false;
        ESSCertID x = (ESSCertID) o;
        if (!UTIL.EqualsBlock(this.certHash, x.certHash))
            return false;

        if ((this.issuerSerial != null) && (x.issuerSerial != null)) {
            return this.issuerSerial.equals(x.issuerSerial);
        } else {
            // Here at most one side has an issuerSerial, so the IDs are equal only when neither
            // has one.
            return (this.issuerSerial == null) && (x.issuerSerial == null);
        }
    }

    // ** CMS encoding code

    public void decode( Asn1Type asn1) throws CodingException {
        // The value of component 0 is taken as the raw hash bytes.
        this.certHash = (byte[]) asn1.getComponentAt(0).getValue();
        if (this.certHash == null) {
            throw new CodingException("Invalid ESSCertID encoding: "
                    + "- missing cert hash");
        }
        if (this.certHash.length != 20) {
            throw new CodingException("Invalid ESSCertID encoding: "
                    + "- cert hash must be 20 bytes long");
        }
        // issuerSerial is read only when the sequence has exactly two components; otherwise the
        // field keeps its previous value.
        if (asn1.getComponentCount() == 2) {
            this.issuerSerial = new IssuerSerial(asn1.getComponentAt(1));
        }
    }

    /**
     * Computes the SHA-1 hash of the given bytes and stores it as certHash.
     *
     * @param certBytes The encoded certificate
     * @throws NoSuchAlgorithmException
     */
    public void computeCertHash( byte[] certBytes ) throws NoSuchAlgorithmException {
        MessageDigest md = AlgorithmIdentifier.sha1.getMessageDigestInstance();
        md.update(certBytes);
        this.certHash = md.digest();
    }

    public telvilia.tsa.asn.Asn1Type toAsn1Object() {
        if (this.certHash == null) {
            throw new RuntimeException("Unable to encode this ESSCertID: "
                    + "- missing cert hash");
        }
        // issuerSerial goes after the hash, so decode finds it at index 1.
        SequenceType st = new SequenceType();
        st.addComponent(new Asn1OctetString(certHash));
        if (this.issuerSerial != null) {
            st.addComponent(issuerSerial.toAsn1Object());
        }
        return st;
    }

    // ** Handy method

    /**
     * @return A string representation of the data.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("CertHash: ");
        sb.append(UTIL.ToString(this.certHash));
        sb.append("\n");
        if (this.issuerSerial != null) {
            sb.append("IssuerSerial: ");
            sb.append(this.issuerSerial);
            sb.append("\n");
        }
        return sb.toString();
    }
}
