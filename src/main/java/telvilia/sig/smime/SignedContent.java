/*
 * Defines signing and verification on S/MIME signed content, implemented by SignedBodyPart. There,
 * the add methods mark the content dirty, and getCertificates, getSigners and verify first call
 * checkDirty to re-encode and decode the signed data.
 */
package telvilia.sig.smime;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.mail.MessagingException;

public interface SignedContent {
    
    public void addCertificate(X509Certificate cert) throws MessagingException;
    
    public void addSigner(PrivateKey pk, X509Certificate c, String cipher) throws NoSuchAlgorithmException, MessagingException;
    
    public void addSigner(PrivateKey pk, X509Certificate c, String cipher, Capabilities caps) throws NoSuchAlgorithmException, MessagingException;
    
    /**
     * In SignedBodyPart, storeCert true also adds c to the certificate set, skipping duplicates;
     * the shorter overloads pass true and an empty Capabilities.
     */
    public void addSigner(PrivateKey pk, X509Certificate c, String cipher, Capabilities caps, boolean storeCert) throws NoSuchAlgorithmException, MessagingException;
    
    public void addSigner(PrivateKey pk, X509Certificate[] certs, String cipher) throws NoSuchAlgorithmException, MessagingException;
    
    /**
     * certs must hold at least one entry: certs[0] is the signer, and the rest are added only as
     * certificates.
     */
    public void addSigner(PrivateKey pk, X509Certificate[] certs, String cipher, Capabilities caps) throws NoSuchAlgorithmException, MessagingException;
    
    /** 
     * Update the cached ASN representation of this SMIME signature
     * when it has been modified.
     */
    public void checkDirty() throws MessagingException;
    
    public Enumeration getCertificates() throws SMIMEException;
    
    /** @return the primary signer */
    public SignerInformation getFirstSigner() throws SMIMEException;
    
    public String getProvider();
    
    public Enumeration getSigners() throws SMIMEException;
    
    public boolean isReadOnly();
    
    public void setProvider(String provider);
    
    /**
     * Returns false when the signature check fails; in SignedBodyPart, other encoding failures
     * become a CertificateException.
     */
    public boolean verify(X509Certificate cert) throws NoSuchAlgorithmException, CertificateException;
}
