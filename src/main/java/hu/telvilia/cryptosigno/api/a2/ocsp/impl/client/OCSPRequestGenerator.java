package hu.telvilia.cryptosigno.api.a2.ocsp.impl.client;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.impl.OCSPRequestBuilder;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPRequest_;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * OCSPRequestGenerator.java
 * <p>This class is used for building unsigned OCSPRequest_ objects and for signing OCSP requests with the specified user certificate.</p>
 */
public class OCSPRequestGenerator
{
    private X509Certificate userCertificate;
    private PrivateKey userPrivateKey;
    /**
     * Parallel arrays: issuerCertificates[i] must be the issuer of targetCertificates[i]. The
     * constructors only check that the two lengths match.
     */
    private X509Certificate[] targetCertificates;
    private X509Certificate[] issuerCertificates;
    /**
     * Filled while building. It maps each CertID_ put into the request to its target certificate.
     */
    private HashMap certIdMap;
    private X509Certificate extraCertificate;
    /**
     * Set only after a build has succeeded. Every build method refuses to run again afterwards, so
     * one generator produces one request.
     */
    private boolean requestGenerated;
    private boolean signRequest;
    private String signatureProvider;
    private String signatureAlgorithm;
    
    private A2ApiControl apiControl;
    /**
     * 1 means unsigned, 2 means signed with userPrivateKey, 3 means signed through apiControl. The
     * constructor chooses the mode and generate() dispatches on it.
     */
    private int mode;
   
    /**
     * <p>This constructor applies to that mode when the user provides all the parameters needed for
     * building the OCSPRequest_ object to send to the OCSPResponder_.</p>
     * @param userCertificate Certificate of the OCSP client user 
     * @param userPrivateKey Private key of the OCSP client user
     * @param targetCertificates X509Certificate array of the clients certificate
     * @param issuerCertificates Issuers of the clients certificates
     * @param extraCertificate Additional certificate
     * @param signatureProvider cryptographic provider for signature
     * @param signatureAlgorithm signature algorithm
     */
    public OCSPRequestGenerator(X509Certificate userCertificate, PrivateKey userPrivateKey, 
            X509Certificate[] targetCertificates, X509Certificate[] issuerCertificates, 
            X509Certificate extraCertificate, String signatureProvider, String signatureAlgorithm) throws OCSPException
    {
        // Every argument check throws NullPointerException, even for an empty array or a length
        // mismatch. extraCertificate may be null.
        if (userCertificate == null) 
            throw new NullPointerException("null usercertificate");
        if (userPrivateKey == null) 
            throw new NullPointerException("null userprivatekey");
        if(targetCertificates == null) 
            throw new NullPointerException("null targetcertificates");
        if(targetCertificates.length == 0) 
            throw new NullPointerException("empty targetcertificates") ;
        if(issuerCertificates == null)
            throw new NullPointerException("null issuercertificates");
        if(issuerCertificates.length != targetCertificates.length)
            throw new NullPointerException("Length of issuercertificates is not equal to targetcertificates length");
        if (signatureAlgorithm == null)
            throw new NullPointerException("Signature algorithm must be specified");
        if (signatureProvider == null)
            throw new NullPointerException("Provider for generating signature on OCSP request must be specified");

        this.userCertificate = userCertificate;
        this.userPrivateKey = userPrivateKey;
        this.targetCertificates = targetCertificates;
        this.issuerCertificates = issuerCertificates;
        this.extraCertificate = extraCertificate;
        this.signatureProvider = signatureProvider;
        this.signatureAlgorithm = signatureAlgorithm;

        certIdMap = new HashMap(this.targetCertificates.length);
        
        apiControl = null;
        mode = 2;
    }
    
    /**
     * <p>This constructor applies to that mode when the user would like to sign the
     * OCSPRequest with the help of an external A2ApiControl object.</p>
     * @param apiControl the external control object reference
     * @param targetCertificates X509Certificate array of the clients certificate
     * @param issuerCertificates Issuers of the clients certificates
     * @param extraCertificate Additional certificate
     */
    public OCSPRequestGenerator(A2ApiControl apiControl, X509Certificate[] targetCertificates, 
            X509Certificate[] issuerCertificates, X509Certificate extraCertificate) throws OCSPException
    {
        if (apiControl == null) 
            throw new NullPointerException("null control");
        if(targetCertificates == null) 
            throw new NullPointerException("null targetcertificates");
        if(targetCertificates.length == 0) 
            throw new NullPointerException("empty targetcertificates") ;
        if(issuerCertificates == null)
            throw new NullPointerException("null issuercertificates");
        if(issuerCertificates.length != targetCertificates.length)
            throw new NullPointerException("Length of issuercertificates is not equal to targetcertificates length");

        userCertificate = null;
        userPrivateKey = null;
        this.targetCertificates = targetCertificates;
        this.issuerCertificates = issuerCertificates;
        this.extraCertificate = extraCertificate;
        signatureProvider = null;
        signatureAlgorithm = null;
        
        certIdMap = new HashMap(this.targetCertificates.length);
        
        this.apiControl = apiControl;
        mode = 3;
    }
    
    /**
     * <p>This constructor applies to the use when the client wants an UNSIGNED OCSPRequest_.</p>
     * @param targetCertificates X509Certificate array of the clients certificate
     * @param issuerCertificates Issuers of the clients certificates
     * @param extraCertificate Additional certificate
     */
    public OCSPRequestGenerator(X509Certificate[] targetCertificates, X509Certificate[] issuerCertificates, X509Certificate extraCertificate) throws OCSPException
    {
        if(targetCertificates == null) 
            throw new NullPointerException("null targetcertificates");
        if(targetCertificates.length == 0) 
            throw new NullPointerException("empty targetcertificates") ;
        if(issuerCertificates == null)
            throw new NullPointerException("null issuercertificates");
        if(issuerCertificates.length != targetCertificates.length)
            throw new NullPointerException("Length of issuercertificates is not equal to targetcertificates length");

        this.userCertificate = null;
        this.userPrivateKey = null;
        this.targetCertificates = targetCertificates;
        this.issuerCertificates = issuerCertificates;
        this.extraCertificate = extraCertificate;
        this.signatureProvider = null;
        
        certIdMap = new HashMap(this.targetCertificates.length);
        
        this.apiControl = null;
        mode = 1;
    }
    
    /**
     * Builds an unsigned OCSPRequest_.
     * @return byte[] DER-encoded OCSPRequest_
     */
    private byte[] buildUnsignedRequest() throws OCSPException, IOException
    {
        // Checked first, so a repeated call fails before certIdMap gets further entries.
        if (this.requestGenerated) 
            throw new OCSPException("Request was already generated");
        OCSPRequestBuilder reqGen = new OCSPRequestBuilder();
        addNonce(reqGen);
        for(int i = 0; i < targetCertificates.length; i++)
        {
            // Each CertID_ is built with SHA-1 from the issuer at the same index and the target's
            // serial number. BasicOCSPResponse_.getCertStatus builds its lookup key the same way,
            // so both sides must keep the same hash.
            CertID_ id = new CertID_(CertID_.HASH_SHA1, issuerCertificates[i], targetCertificates[i].getSerialNumber());
            certIdMap.put(id, targetCertificates[i]);
            reqGen.addRequest(id);
        }
        OCSPRequest_ request = reqGen.generate();
        // Set only after generate() returned. If it threw, this generator may still be used again.
        this.requestGenerated = true;
        return request.getEncoded();
    }
    
    /**
     * Builds a signed OCSPRequest by itself, signed programmatically, with the provided user certificate.
     * @return byte[] DER-encoded OCSPRequest_
     */
    private byte[] buildSignedRequest() throws OCSPException, NoSuchProviderException, IOException
    {
        if (this.requestGenerated) 
            throw new OCSPException("Request was already generated");

        if (this.userCertificate == null)
            throw new OCSPException("To make signed request user certificate must be provided with the proper constructor");
        
        OCSPRequestBuilder reqGen = new OCSPRequestBuilder();
        addNonce(reqGen);
        
        for(int i = 0; i < targetCertificates.length; i++)
        {
            CertID_ id = new CertID_(CertID_.HASH_SHA1, issuerCertificates[i], targetCertificates[i].getSerialNumber());
            certIdMap.put(id, targetCertificates[i]);
            reqGen.addRequest(id);
        }
        
        // The requestor name is the subject DN of the signing certificate.
        reqGen.setRequestorName(new GeneralName(new X509Name(this.userCertificate.getSubjectX500Principal().getName())));
        
        addNonce(reqGen);
        
        OCSPRequest_ request = reqGen.generateSigned(this.signatureAlgorithm, this.userPrivateKey,
                new X509Certificate[]{this.userCertificate}, this.signatureProvider);
        
        // The new signature is checked at once against the user certificate's public key.
        // Verification always uses the "TelviliaCryptoProvider" provider, whatever
        // signatureProvider names.
        if(!request.verify(this.userCertificate.getPublicKey(), "TelviliaCryptoProvider"))
            throw new OCSPException("Signature verification failed on OCSPRequest");
        
        requestGenerated = true;
        return request.getEncoded();
    }
    
    /**
     * Builds a OCSPRequest_ signed with the help of an A2ApiControl obj.
     * @return byte[] DER-encoded OCSPRequest_
     */
    private byte[] buildControlSignedRequest() throws OCSPException, NoSuchProviderException, IOException
    {
        if (this.requestGenerated) 
            throw new OCSPException("Request was already generated");

        if (this.apiControl == null)
            throw new OCSPException("To make signed request the A2ApiControl object must be provided with the proper constructor");
        
        OCSPRequestBuilder reqGen = new OCSPRequestBuilder();
        addNonce(reqGen);
        
        for(int i = 0; i < targetCertificates.length; i++)
        {
            CertID_ id = new CertID_(CertID_.HASH_SHA1, issuerCertificates[i], targetCertificates[i].getSerialNumber());
            certIdMap.put(id, targetCertificates[i]);
            reqGen.addRequest(id);
        }
        
        addNonce(reqGen);
        
        OCSPRequest_ request = reqGen.generateControlSigned(this.apiControl);
        
        // The signer certificate is known only after apiControl has signed, so it is taken from
        // the builder.
        if(!request.verify(reqGen.getSignerCertificate().getPublicKey(), "TelviliaCryptoProvider"))
            throw new OCSPException("Signature verification failed on OCSPRequest");
        
        requestGenerated = true;
        return request.getEncoded();
    }

    /**
     * Main method to generate the DER-encoded OCSPRequest_.
     * The kind of request (unsigned, signed with the user key, signed through A2ApiControl)
     * depends on the constructor that created this object.
     * @return byte[] DER-encoded OCSPRequest_
     */
    public byte[] generate() throws OCSPException, NoSuchProviderException, IOException
    {
        // Any mode other than 1 or 2 takes the A2ApiControl path, which throws OCSPException when
        // apiControl is null.
        if (mode == 1) return buildUnsignedRequest();
        if (mode == 2) return buildSignedRequest();
        
        return buildControlSignedRequest();
    }
    
    /**
     * Adds Nonce extension to the OCSP request
     */
    private void addNonce(OCSPRequestBuilder gen)
    {
        SecureRandom r = new SecureRandom();
        // The length constant is a bit count, giving a random value from 0 to 2^n-1. toByteArray
        // gives the minimal signed form, so the size varies: for n = 128 it is 17 bytes when the
        // top bit is set, and 16 or fewer otherwise.
        byte[] nonce = new BigInteger(AbstractOCSPHandler.OCSP_REQUEST_NONCE_LENGTH, r).toByteArray();
        // false marks the extension as non-critical.
        X509Extension extVal = new X509Extension(false, new DEROctetString(nonce));
        Hashtable h = new Hashtable();
        // Object identifier of the OCSP nonce extension.
        h.put(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.2"), extVal);
        X509Extensions exts = new X509Extensions(h);
        gen.setRequestExtensions(exts);
    }
}
