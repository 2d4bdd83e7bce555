package telvilia.sig.smime;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import telvilia.sig.asn.DecodeException;
import telvilia.sig.asn.cms.RecipientInfo;
import telvilia.sig.asn.cms.IssuerAndSerial;
import telvilia.sig.asn.x509.Certificate2;
import telvilia.sig.pki.AlgorithmMapper;

/**
 * Information about the recipient of an encrypted message.
 */
public class RecipientInformation {
    /** Issuer and Serial number of the receiver */
    private IssuerAndSerial issuerAndSerial = null;

    private String label = null;

    /** Algorithm the encrypted key was encrypted with */
    private String algorithm = null;
    
    /**
     * Create the immutable RecipientInformation object by copying ASN
     * @throws SMIMEException if the key type or algorithm is not supported
     */
    protected RecipientInformation(RecipientInfo recipInfo) 
        throws SMIMEException {
        // Only key-transport recipients are accepted. Any other recipient kind is rejected here
        // rather than failing later on a null.
        if (recipInfo.getKtri() == null) {
            throw new SMIMEException ("Unsupported key type");    
        }
        
        this.issuerAndSerial = recipInfo.getKtri().getRid().getIssuerAndSerialNumber();
        
        try {
            // The key-encryption algorithm is mapped to its Java name up front, so an unknown
            // algorithm fails at construction rather than at decryption.
            this.algorithm = AlgorithmMapper.GetJavaAlgorithm
                (recipInfo.getKtri().getKeyEncryptionAlgorithm().getAlgorithm());
        } catch (NoSuchAlgorithmException nsae) { 
            throw new SMIMEException("Unknown algorithm: " +
                recipInfo.getKtri().getKeyEncryptionAlgorithm().getAlgorithm(), nsae);
        }
    }
    
    /** 
     * Find the algorithm that the encrypted key was encrypted with
     * @return the name of the encryption algorithm (in Java)
     */
    public String getAlgorithm() {
        return algorithm;  
    }
    
    /** 
     * Returns the issuer DN of the recipient's certificate.
     * @return the certificate issuer DN 
     */
    public String getIssuerDN() {
        return issuerAndSerial.getIssuer().toString();
    }
    
    /** 
     * Return the serial number of the certificate
     * @return the BigInteger presentation of the serial #.
     */
    public BigInteger getSerialNumber() {
        // Assumes the serial number's ASN value holds a BigInteger; any other type throws
        // ClassCastException.
        return (BigInteger) issuerAndSerial.getSerialNumber().getValue();
    }
    
    /** 
     * Compare the certificate against the RecipientInformation
     * @param cert the certificate
     * @return <code>true</code> if the certificate's issuer and serial
     *   number match this RecipientInformation
     * @throws CertificateEncodingException if the certificate cannot be
     *  encoded or decoded
     */
    public boolean matches(X509Certificate cert) 
        throws CertificateEncodingException {
        // The issuer is copied from the certificate's own decoded DER rather than its string DN,
        // so the equality check compares ASN structures, not textual renderings of the name.
        IssuerAndSerial certIAS = new IssuerAndSerial("issuerAndSerialNumber");
        
        // Build the issuer and serial of the certificate
        certIAS.getSerialNumber().setValue(cert.getSerialNumber());
        Certificate2 asnCert = new Certificate2("asnCert");
        try {
            asnCert.decode(cert.getEncoded());
        } catch (DecodeException de) {
            throw new CertificateEncodingException("Invalid cert");
        }
        certIAS.getIssuer().copyOf(asnCert.getIssuer());

        // Compare them
        return certIAS.equals(issuerAndSerial);        
    }
}
