package telvilia.sig.smime;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.IllegalWriteException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import telvilia.cert.SignaturePlacer;
import telvilia.ext.client.AppAssistant;
import telvilia.sig.asn.DecodeException;
import telvilia.sig.asn.EncodeException;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;

/**
 * A {@link javax.mail.BodyPart BodyPart} that contains a signature
 */

public class SignedBodyPart extends MimeBodyPart implements SignedContent {
    /**
     * Appended to every text/ part before its bytes are taken for signing, so the footer is
     * covered by the signature. The leading newlines separate it from the body.
     */
    static private final char[] signatureFooter = {
        '\n', '\n', 'S', 'i', 'g', 'n', 'e', 'd', ' ', 'b', 'y', ' ',
        'P', 'o', 'l', 'y', 'G', 'a', 'l', 'a', 'x', 'y', ' ', '2', '.', '0',
        '\n', 'h', 't', 't', 'p', ':', '/', '/', 
        'w', 'w', 'w', '.', 'v', 'e', 'n', 'd', 'o', 'r', '.', 
        'e', 'x', 'a', 'm', 'p', 'l', 'e'};

    /** The contentInfo for the message */
    private SignedDataContentInfo contentInfo = null;
    
    /** true if anything has been modified to make us dirty */
    private boolean dirty = false;
    
    /** set to true when we can no longer write to this message */
    private boolean readOnly = false;
    
    /** Set to true when we have been signed with at least 1 signature */
    private boolean signed = false;

    private boolean validated = false;
    
    /** Private constructor */
    private SignedBodyPart(String signature, boolean provider) 
        throws MessagingException {
        dirty = true;
        readOnly = false;
        signed = false;
        validated = false;
        
        // The data handler wraps contentInfo, so writing this part later serializes whatever
        // contentInfo holds at that moment.
        contentInfo = new SignedDataContentInfo(signature, provider);
        try {
            setDataHandler(new DataHandler(contentInfo));
        } catch (IllegalWriteException iwe) {
            // A part that refuses the data handler is marked read-only, and every later add call
            // then throws IllegalWriteException.
            readOnly = true;
        } catch (IllegalStateException ise) {
            readOnly = true;
        }
    }
    
    /** 
     * Create an SMIME signature for a MIME part
     * @param part a {@link javax.mail.BodyPart BodyPart} to encapsulate in a 
     *      signature.
     * @throws MessagingException if the BodyPart is 
     *      malformed
     */
    public SignedBodyPart (MimeBodyPart part) 
        throws MessagingException {
        this(part, false);
    }
    
    /** 
     * Create an SMIME signature for a MIME part
     * @param part a {@link javax.mail.BodyPart BodyPart} to encapsulate in a 
     *      signature.
     * @param provider <code>true</code> to use the application/pkcs7-*
     *      content types, <code>false</code> for application/x-pkcs7-*
     * @throws MessagingException if the BodyPart is 
     *      malformed
     */
    public SignedBodyPart (MimeBodyPart part, boolean provider) 
        throws MessagingException {
        
        this(part, provider, true);
    }

    /**
     * Create a new SMIME signature for a MIME part.
     * 
     * @param part A {@link javax.mail.BodyPart BodyPart} to encapsulate
     * in a signature.
     * @param provider <code>true</code> to use the application/pkcs7-*
     * content types, <code>false</code> for application/x-pkcs7-*
     * @param strict <code>true</code> for signed-data (smime.p7m),
     * <code>false</code> for a signature part (smime.p7s)
     * @throws MessagingException if the BodyPart is malformed
     */    
    /*package*/ SignedBodyPart (MimeBodyPart part, 
        boolean provider, boolean strict) 
        throws MessagingException {
        
        this(provider, strict);
        
        // Text parts get the signature footer appended.
        try {
            // Fix incomplete headers of the part
            MimeUtils.updateHeaders(part);
            
            // Add the signature footer
            if (part.getContentType().startsWith("text/")) {
                // Headers are updated first so the content type is reliable. The footer must be
                // appended before the CRLF bytes are taken, or it would not be signed. Assumes
                // getContent returns a String for text/ types.
                String appendString = (String) part.getContent();
                appendString += new String(signatureFooter);
                part.setContent(appendString, part.getContentType());
            }
        } catch (IOException e) {
            throw new MessagingException ("Unable convert multipart to MIMEBodyPart", e);
        }

        // Make the contentInfo for this message
        contentInfo.setData(MimeUtils.getCrlfBytes(part));
    }
    
    /**
     * Create an SMIME signature for a MIME multipart.
     * @param multi A mime multipart
     * @throws MessagingException if the BodyPart is 
     *      malformed
     */
    public SignedBodyPart (MimeMultipart multi) 
        throws MessagingException {
        this(multi, false);
    }

    /**
     * Create an SMIME signature for a MIME multipart.
     * 
     * @param multi the contents of this multipart will be made into
     *      the BodyPart that is signed.
     * @param provider <code>true</code> to use the application/pkcs7-*
     * content types, <code>false</code> for application/x-pkcs7-*
     * @throws MessagingException if the BodyPart is malformed
     */
    public SignedBodyPart (MimeMultipart multi, boolean provider) 
        throws MessagingException {
        this(multi, provider, true);
    }
    
    /**
     * Constructor for generating the signatures.
     */
    /*package*/ SignedBodyPart (MimeMultipart multi, boolean provider, boolean strict) 
        throws MessagingException {
        this(provider, strict);
        
        // Text parts get the signature footer appended.
        try {
            for (int i = 0; i < multi.getCount(); i++) {
                // The caller's multipart is modified in place: its text parts keep the footer
                // afterwards. Every part must be a MimeBodyPart or the cast fails.
                MimeBodyPart part = (MimeBodyPart) multi.getBodyPart(i);
                MimeUtils.updateHeaders(part);
                
                if (part.getContentType().startsWith("text/")) {
                    String appendString = (String) part.getContent();
                    appendString += new String(signatureFooter);
                    part.setContent(appendString, part.getContentType());
                }
            }
        } catch (IOException e) {
            throw new MessagingException ("Unable convert MIMEMultipart to MIMEBodyPart", e);
        }
        
        // Create a bodyPart from the Multipart/blah
        MimeBodyPart bodyPart = new MimeBodyPart();
        // The whole multipart, with its boundary and content type, is wrapped in one body part so
        // the signed bytes include the multipart framing.
        bodyPart.setContent(multi, multi.getContentType());
        
        // Make the contentInfo for this message
        contentInfo.setData(MimeUtils.getCrlfBytes(bodyPart));
    }

    /**
     * Private constructor for a new smime signature
     */
    private SignedBodyPart (boolean provider, boolean strict) 
        throws MessagingException {
        // strict chooses signed-data (smime.p7m) over a detached signature (smime.p7s). provider
        // chooses the pkcs7 types over the x-pkcs7 types.
        this(strict ? 
                (provider ? 
                 "application/pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"" :
                 "application/x-pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"") :
                (provider ? 
                 "application/pkcs7-signature; name=\"smime.p7s\"" :
                 "application/x-pkcs7-signature; name=\"smime.p7s\""), 
             strict);
        
        // Transfer encoding is fixed to base64 because the body is binary ASN data.
        setHeader("Content-Disposition", strict ?
                "attachment; filename=smime.p7m" :
                "attachment; filename=smime.p7s");
        setHeader("Content-Description", "S/MIME Cryptographic Signature");
        setHeader("Content-Transfer-Encoding", "base64");
        updateHeaders();
    }
    
    /** Create a signature from encoded signed data */
    public SignedBodyPart (byte[] signedData, String contentType) 
        throws MessagingException {
        this(contentType, true);
        
        try {
            contentInfo.decode(signedData);
            // Decoded data already carries its signatures, so it counts as signed and writeTo will
            // accept it.
            signed = true;
        } catch (DecodeException e) {
            throw new MessagingException("Unable to decode ASN signature - " + e.getMessage());
        }
    }
    
    public void addCertificate (X509Certificate cert)
        throws MessagingException {
        if (readOnly) {
            throw new IllegalWriteException("Cannot modify a read only SignedContent");            
        }
        
        // Don't add if we already have it.
        Enumeration certificates = getCertificates();
        // getCertificates runs checkDirty first, so pending changes are re-encoded before this
        // duplicate check. Equality is X509Certificate.equals.
        while(certificates.hasMoreElements()) {
            X509Certificate c = (X509Certificate) certificates.nextElement();
            if (c.equals(cert)) { return; }
        }
        
        contentInfo.addCertificate(cert); 
        dirty = true;
    }
    
    public void addSigner (PrivateKey pk, X509Certificate c, String cipher) 
        throws NoSuchAlgorithmException, MessagingException {
        addSigner(pk, c, cipher, new Capabilities());
    }
    
    public void addSigner (PrivateKey pk, X509Certificate c, String cipher, Capabilities caps)
        throws NoSuchAlgorithmException, MessagingException {
        addSigner(pk, c, cipher, caps, true);
    }
    
    public void addSigner (PrivateKey pk, X509Certificate c, String cipher, Capabilities caps, boolean withCert)
        throws NoSuchAlgorithmException, MessagingException {
        if (readOnly) {
            throw new IllegalWriteException("Cannot modify a read-only SignedData");
        }
        
        try {
            // The certificate is added before the signer so the signer's certificate is already in
            // the set when the signature is built.
            if (withCert) {
                addCertificate(c);
            }
            contentInfo.addSigner(c, pk, cipher, caps);
        } catch (EncodeException e) {
            throw new MessagingException("Failed to sign message: ", e);
        } catch (DecodeException e) {
            throw new MessagingException("Failed to sign message: ", e);
        }
        
        // Only set after addSigner succeeds; a failed signing leaves the flags unchanged.
        signed = true;
        dirty = true;
    }
    
    public void addSigner (PrivateKey pk, X509Certificate[] certs, String cipher)
        throws NoSuchAlgorithmException, MessagingException {
        addSigner(pk, certs, cipher, new Capabilities());
    }
        
    public void addSigner (PrivateKey pk, X509Certificate[] certs, String cipher, Capabilities caps)
        throws NoSuchAlgorithmException, MessagingException {
        // certs[0] is the signing certificate and the rest are added as the chain, with duplicates
        // skipped. An empty array throws ArrayIndexOutOfBoundsException.
        addSigner(pk, certs[0], cipher, caps);
        for (int i = 1; i < certs.length; i++) {
            addCertificate(certs[i]);
        }
    }
    
    public Vector addServerSigner(String cipher, Capabilities caps, 
        SignaturePlacer signer, JDBC db,
        AppAssistant app, Hashtable cache) throws SqlException {
        // Marks the part signed and dirty whatever the returned vector holds.
        Vector ret = contentInfo.addServerSigner(cipher, caps, signer, db, app, cache);
        
        signed = true;
        dirty = true;
        
        return ret;
    }
    
    /** 
     * Update the cached ASN representation of this SMIME signature
     * by encoding and decoding it again when it has been modified.
     */
    public void checkDirty() throws MessagingException {
        // Encoding and then decoding again refreshes the cached ASN view (signers, certificates)
        // from the current state.
        if (dirty) {
            updateHeaders();
            try {
                byte[] sign = contentInfo.encode();
                contentInfo.decode(sign);
            } catch (EncodeException e) {
                throw new MessagingException("Unable to sign message: ", e);
            } catch (DecodeException e) {
                throw new MessagingException("Unable to sign message: ", e);
            }
            
            // Cleared only when the round trip succeeds. After a failure the part stays dirty, so
            // the next call tries again.
            dirty = false;
        }       
    }
    
    public Enumeration getCertificates() throws SMIMEException {
        try {
            checkDirty();
        } catch (MessagingException e) {
            throw new SMIMEException(e);
        }
        return contentInfo.getCertificates();
    }
    
    /** 
     * Returns the content of the signed data.
     */
    public Object getContent() 
        throws IOException, MessagingException {
        // Returns the parsed signed data, not the signature bytes.
        ByteArrayDataSource s = new ByteArrayDataSource(
                contentInfo.getData());
        DataHandler dhandler = new DataHandler(s);
        return dhandler.getContent();
    }
    
    /** @return the primary signer */
    public SignerInformation getFirstSigner() throws SMIMEException {
        Enumeration e = getSigners();
        // Null when there are no signers, for example before addSigner has been called.
        if (e.hasMoreElements()) {
            return (SignerInformation) e.nextElement();
        } else {
            return null;
        }
    }
    
    public String getProvider() { 
        return contentInfo.getProvider();
    }
    
    public Enumeration getSigners() throws SMIMEException {
        try {
            checkDirty();
        } catch (MessagingException e) {
            throw new SMIMEException(e);
        }
        
        return contentInfo.getSigners();
    }
    
    /** 
     * Hashed a part for signing
     * @param part a body part to hash
     * @throws MessagingException if the underlying
     * part is malformed
     */
    void hashPart(MimeBodyPart part) 
        throws MessagingException {
        contentInfo.hashSignedBytes(MimeUtils.getCrlfBytes(part));
    }
    
    void hashBytes(byte[] hashData) throws MessagingException {
        contentInfo.hashSignedBytes(hashData);
    }
    
    public boolean isReadOnly() {
        return readOnly;
    }
    
    public void setProvider(String provider) {
        contentInfo.setProvider(provider);
    }
    
    /**
     * Look over the content - return true/false depending on wether
     *    or not the signature is valid.
     */
    public boolean verify(X509Certificate cert)    
        throws NoSuchAlgorithmException, CertificateException {
        try {
            checkDirty();
            contentInfo.verifySignature(cert);
            return true;
        } catch (SignatureVerificationException sve) {
            return false;
        } catch (MessagingException mse) {
            throw new CertificateException("Unable to decode certificate");
        }
    }
    
    public void verifySignature(X509Certificate cert)
        throws NoSuchAlgorithmException, CertificateException {
        
        try {
            checkDirty();
            contentInfo.verifySignature(cert);
        } catch (MessagingException mse) {
            // SignatureVerificationException is a MessagingException, so a failed verification
            // also surfaces here as CertificateException.
            throw new CertificateException("Unable to decode certificate");
        }
    }
    
    public void writeTo(OutputStream out) 
        throws MessagingException, IOException {
        // A part with no signers cannot be written. Decoded or server-signed parts count as
        // signed.
        if (!signed) {
            throw new IllegalStateException("Can't write a SignedBodyPart with no signers.");
        }
        
        // Re-encode any pending changes so the written bytes match the current certificates and
        // signers.
        checkDirty();
        super.writeTo(out);
    }
    
    public SignedDataContentInfo getSignedDataContentInfo() {
        return this.contentInfo;
    }
}
