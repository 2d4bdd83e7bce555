package telvilia.tsa.asn.cms.ess;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.cms.CertificateSet;
import telvilia.tsa.asn.common.AttributeValue;
import telvilia.tsa.asn.common.PolicyInformation;
import telvilia.tsa.asn.x509.X509ExtensionException;
import telvilia.tsa.asn.x509.ext.CertificatePolicies;

/**
 * Defines the 'signingCertificate' attribute type:
 * <pre>
 *    id-aa-signingCertificate OBJECT IDENTIFIER ::= {id-aa 12}
 * 
 *    SigningCertificate ::= SEQUENCE {
 *       certs        SEQUENCE OF ESSCertID,
 *       policies     SEQUENCE OF PolicyInformation OPTIONAL}
 * </pre>
 * where 
 * <ul>
 * <li>The certs field is a sequence of hashes of the certificates. The first
 * certificate identified is the signing certificate, followed by all
 * subsequent certificates in the certificate chain. An implementation may
 * choose to use this field rather than the issuer and serial number fields
 * in the SignerInfo structure.</li>
 * <li>If present, the policies field is a sequence of policy terms,
 * conditions and qualifiers that define acceptable criteria under which a
 * signature can be determined to have been created. If the same policy
 * information appears in the corresponding field of the ExtendedKeyUsage
 * extension of the certificate, then this field must be omitted. If the
 * ExtendedKeyUsage field does not contain the same policy information,
 * then the signature may be considered invalid.</li>
 * </ul>
 */

public class SigningCertificate2 extends AttributeValue {

    /**
     * OID returned by getAttributeType. It identifies this value inside an attribute.
     */
    public static final Asn1ObjectIdentifier attributeType =
            Asn1ObjectIdentifier.signingCertificate;

    /** list of policies, or null */
    PolicyInformation[] policies;

    /** List of cert IDs */
    ESSCertID[] certs = null;

    /**
     * Simple contructor, call the setXXX for setting fields.
     */
    public SigningCertificate2() {

    }

    /**
     * Creator that gets a list of ESSCertIDs. Use the alternate method for
     * directly passing CertificateSet, X509Certificate2 or AttributeCertificate
     * instances.
     * @param certs list of hash objects
     */
    public SigningCertificate2 (ESSCertID[] certs) {
        this();
        this.certs = certs;
    }

    /**
     * Creates the certs[] objects from the certificates of the given set.
     * @param cs
     * @param useIssuerSerial
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     */
    public SigningCertificate2( CertificateSet cs, boolean useIssuerSerial )
            throws CertificateException, NoSuchAlgorithmException {
        this(cs.getCertificates(), useIssuerSerial);
    }

    /**
     * Creates the certs[] objects using the given certificates set.
     * Notice that no policies are set.
     * @param certs you must pass at least one certificate. The first
     * certificate must be instace of telvilia.tsa.asn.x509.X509Certificate2.
     * Subsequent certificate can be either X509Certificate2 or AttributeCertificate.
     * @throws IllegalArgumentException if the certs array does not contain
     * correct objects.
     */
    public SigningCertificate2( Certificate[] certs, boolean useIssuerSerial)
            throws CertificateException, NoSuchAlgorithmException {
        this();
        Vector v = new Vector();
        // get the first certificate
        if (!(certs[0] instanceof telvilia.tsa.asn.x509.X509Certificate2)) {
            throw new CertificateException("First certificate must be an X.509 public key certificate");
        }
        // it must be an x509 certificate
        v.addElement(new ESSCertID((telvilia.tsa.asn.x509.X509Certificate2)certs[0], useIssuerSerial));

        if ( certs.length > 1 ) {
            // Order is kept, so index 0 stays the signer. Later entries may be X.509 or attribute
            // certificates. Any other type throws IllegalArgumentException rather than
            // CertificateException.
            for ( int i = 1; i < certs.length; i ++ ) {
                if ( certs[i] instanceof telvilia.tsa.asn.x509.X509Certificate2 ) {
                    v.addElement(new ESSCertID((telvilia.tsa.asn.x509.X509Certificate2)certs[i], useIssuerSerial));
                } else if ( certs[i] instanceof telvilia.tsa.asn.x509.attr.AttributeCertificate ) {
                    v.addElement(new ESSCertID((telvilia.tsa.asn.x509.attr.AttributeCertificate)certs[i], useIssuerSerial));
                } else {
                    throw new IllegalArgumentException("Certificate at index " +
                            i + " must be X509Certificate or AttributeCertificate");
                }
            }
        }
        this.certs = new ESSCertID[v.size()];
        v.copyInto(this.certs);
    }

    /**
     * Load the  AttributeValue object from its ASN.1 representation.
     * @param asn1 should contain a SEQUENCE with at least one element in it.
     * A second element in the sequence will be parsed as policy info
     */
    public SigningCertificate2( telvilia.tsa.asn.Asn1Type asn1 ) throws CodingException {
        this();
        this.decode(asn1);
    }

    /**
     * Set the policy information
     * @param policies may be null
     */
    public void setPolicies( PolicyInformation[] policies ) {
        this.policies = policies;
    }

    /**
     * Does the first certificate equal to the certificate passed as input?
     * @param cert1
     * @throws NoSuchAlgorithmException
     */
    public boolean firstCertificateMatches( telvilia.tsa.asn.x509.X509Certificate2 cert1 )
            throws NoSuchAlgorithmException {
        // With no cert IDs, any certificate is accepted.
        if (this.certs != null && this.certs.length > 0 ) {
            return this.certs[0].matchesCertificate(cert1);
        } else {
            // if no certificates in the signing certificate, then all certs
            // are valid:
            return true;
        }
    }

    /**
     * Return a synthetical indication of what policies the certificate holds
     * @param cert the certificate to be tested
     * @return an array of policies found in the certificate that match the
     * policies specified for this signingCertificate field.
     * Remember that X509Certificates anc AttributeCertificate can have
     * different policies (therefore you can get different results for different
     * types of certificate).<br>
     * Also: if the policies[] array is set to null (anchor accepts any policy),
     * all certificate are valid, return the whole policies in the certificate.
     * The method returns null if the certificate does not meet the specified policies.
     */
    public PolicyInformation[] getPoliciesFor( Certificate cert ) {
        // Returns null when the certificate has no policies extension, when the extension cannot
        // be read, or when nothing matches. Only policy identifiers are compared, not qualifiers.
        CertificatePolicies cp;
        Vector v = new Vector();
        try {
            if (cert instanceof telvilia.tsa.asn.x509.X509Certificate2 ) {
                cp = (CertificatePolicies)((telvilia.tsa.asn.x509.X509Certificate2)cert)
                                        .getExtension(CertificatePolicies.CERTIFICATE_POLICIES_OID);
            } else if ( cert instanceof telvilia.tsa.asn.x509.attr.AttributeCertificate ) {
                cp = (CertificatePolicies)((telvilia.tsa.asn.x509.attr.AttributeCertificate)cert)
                                        .getExtension(CertificatePolicies.CERTIFICATE_POLICIES_OID);
            } else {
                throw new IllegalArgumentException("Certificate must be instance of " +
                        "telvilia.tsa.asn.x509.X509Certificate or telvilia.tsa.asn.x509.attr.AttributeCertificate");
            }
        } catch ( X509ExtensionException e ) {
            return null; // there are no policies or we cannot expose them
        }
        if (cp != null ) {
            PolicyInformation[] certPolicies = cp.getPolicies();
            if (this.policies == null ) {
                // With no policy restriction, the certificate's own list is returned as is, which
                // may be null.
                return certPolicies; // all are OK !
            }
            if ( certPolicies != null ) {
                for ( int i = 0 ; i < certPolicies.length; i ++ ) {
                    // test if this certificates specifies this policies:
                    for ( int j = 0; j < this.policies.length; j ++ ) {
                        // A certificate policy is added once for each matching entry, so duplicate
                        // identifiers in policies give duplicate results.
                        if ( certPolicies[i].getPolicyIdentifier().equals( this.policies[j].getPolicyIdentifier() )) {
                            v.addElement(certPolicies[i]);
                        }
                    }
                }
            }
        }
        if (v.isEmpty()) {
            return null;
        } else {
            PolicyInformation[] result = new PolicyInformation[v.size()];
            v.copyInto(result);
            return result;
        }
    }

    /**
     * Filters the input array of X509Certificates and return those that meet the
     * specified policies. If no such certificates are found, return null.
     * Use this to filter the used certificate from a certificate set, eventually
     * used in the SignedData content type.
     * @param certs may contain a mixture of X.509 and Attr certificates.
     * @return a list of those certificates that have at least one suitable
     * policy, meaning a policy for which the rule policies must hold. Notice
     * that if no policies are present in the signingCertificate, then we expect
     * all certificates to meet the policies. (Remember that we test also AttributeCertificates).
     */
    public Certificate[] filterCertificates (Certificate[] certs) {
        // With no policies, the input is returned unchanged and is not checked against the cert
        // IDs. Otherwise a certificate must match a cert ID from index 0 on and also hold one of
        // the listed policies.
        if ( this.policies == null ) return certs; // all must meet the criteria ...
        // Otherwise filter
        Certificate[] certs2 = filterCertsBy(certs, false);
        if ( certs2 == null ) return null;
        Vector v = new Vector();
        for ( int i = 0 ; i < certs2.length; i ++ ) {
            if ( getPoliciesFor(certs2[i]) != null ) {
                v.addElement(certs2[i]);
            }
        }
        if (v.isEmpty()) {
            return null;
        } else {
            Certificate[] result = new Certificate[v.size()];
            v.copyInto(result);
            return result;
        }
    }

    /**
     * @return the policies allowed (managed for the signingCertificate attribute value)
     */
    public PolicyInformation[] getPolicies() {
        return policies;
    }

    /**
     * @return the list of certIDs
     */
    public ESSCertID[] getCerts() {
        return certs;
    }

    /**
     * Finds a certificate.
     * @param cert the certificate to search
     * @param nonHolderCerts if true, search for the certificates from
     * the issuer of the holder (i.e. starting from the second in the given array).
     * @return the matching CertID or null if not found
     */
    private ESSCertID findMatchingCert(Certificate cert, boolean nonHolderCerts) {
        try {
            if ( this.certs != null) {
                // Starting at 1 skips the signing certificate's ID.
                int i = nonHolderCerts? 1: 0;
                for ( ; i < this.certs.length; i ++ ) {
                    if ( certs[i].matchesCertificate(cert) ) {
                        return certs[i];
                    }
                }
            }
        } catch ( NoSuchAlgorithmException e ) {
            // treated as not found
        }
        return null;
    }

    /**
     * Finds a certificate among all the cert IDs.
     * @param cert
     * @return the matching CertID or null if not found
     */
    public ESSCertID findCert( Certificate cert ) {
        return findMatchingCert(cert, false);
    }

    /**
     * Filters only the given certificates that appear in the ESS 'certs' field.
     * @param certificates
     * @param nonHolderOnly if true search from the second index on
     * @return null if no certificate was found, otherwise the array of similar
     * certificate passed in input (generally a subset of it).
     */
    private Certificate[] filterCertsBy(Certificate[] certificates, boolean nonHolderOnly) {
        // With zero or one cert ID, nothing is filtered and the input array is returned as is. For
        // a single ID and nonHolderOnly, there would be no ID left to match against.
        if ( this.certs == null || this.certs.length <= 1 ) {
            return certificates;
        } else {
            Vector v = new Vector();
            for ( int i = 0; i < certificates.length; i ++ ) {
                if (findMatchingCert(certificates[i], nonHolderOnly) != null) {
                    v.addElement(certificates[i]);
                }
            }
            if (v.isEmpty()) {
                return null;
            } else {
                Certificate[] result = new Certificate[v.size()];
                v.copyInto(result);
                return result;
            }
        }
    }

    /**
     * Filters a given array of certificates and returns only those
     * that are included in this signingCertificate.
     * @param certificates
     * @returns null if none found, or a subset array of it, matching the ESS list
     * of certificates.
     */
    public Certificate[] filterCerts(Certificate[] certificates) {
        // Only IDs from index 1 on are used. The signing certificate is kept only if it also
        // matches a later ID, or when fewer than two IDs exist.
        return filterCertsBy(certificates, true); // holder auth. cert. can be somewhat not known.
    }

    /**
     * @see telvilia.tsa.asn.common.AttributeValue#getAttributeType()
     */
    public Asn1ObjectIdentifier getAttributeType() {
        return attributeType;
    }

    /**
     * Loads the value from a parsed object
     * @see telvilia.tsa.asn.common.AttributeValue#decode(telvilia.tsa.asn.Asn1Type)
     */
    public void decode( telvilia.tsa.asn.Asn1Type asn1 ) throws CodingException {
        telvilia.tsa.asn.Asn1Type certSequence = asn1.getComponentAt(0);
        int certCount = certSequence.getComponentCount();
        // At least one ESSCertID is required. The policies are read only when there are exactly
        // two top-level components.
        if (certCount < 1) {
            throw new CodingException("Invalid SigningCertificate encoding: "
                    + "- at least one ESSCertID is required");
        }
        this.certs = new ESSCertID[certCount];
        for ( int i = 0; i < certCount; i ++ ) {
            certs[i] = new ESSCertID(certSequence.getComponentAt(i));
        }
        // if present parse policies
        if (asn1.getComponentCount() == 2) {
            telvilia.tsa.asn.Asn1Type policies = asn1.getComponentAt(1);
            int polCount = policies.getComponentCount();
            // An empty policies sequence gives a zero-length array, not null. In getPoliciesFor
            // that matches nothing, whereas null accepts every policy.
            this.policies = new PolicyInformation[polCount];
            for ( int i = 0; i < polCount; i ++) {
                this.policies[i] = new PolicyInformation(policies.getComponentAt(i));
            }
        }
    }

    public int getPolicyCount() {
        return (this.policies == null)?
                    0:
                    this.policies.length;
    }

    /**
     * The encoding value contains a list of ESSCertID, plus an optional list
     * of PolicyInformation.
     * @see telvilia.tsa.asn.common.AttributeValue#toAsn1Object()
     */
    public telvilia.tsa.asn.Asn1Type toAsn1Object() {
        // certs must be set before encoding. toString also iterates it.
        SequenceType certSequence = new SequenceType(); // holds all certificates
        for ( int i = 0; i < this.certs.length; i ++ ) {
            certSequence.addComponent(certs[i].toAsn1Object());
        }
        SequenceType result = new SequenceType();
        result.addComponent(certSequence);
        // policies may be missing
        if (this.policies != null ) {
            SequenceType policies = new SequenceType();
            for ( int i = 0; i < this.policies.length; i ++ ) {
                policies.addComponent(this.policies[i].toAsn1Object());
            }
            result.addComponent(policies);
        }
        return result;
    }

    /** Displays the signing certificate content */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Signing Certificate:\n");
        for ( int i = 0; i < certs.length; i  ++ ) {
            sb.append("certID[");
            sb.append(i);
            sb.append("]: \n");
            sb.append(this.certs[i]);
        }
        if (this.policies != null ) {
            for ( int i = 0; i < this.policies.length; i ++ ) {
                sb.append("policy[");
                sb.append(i);
                sb.append("]: \n");
                sb.append(this.policies[i]);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

}
