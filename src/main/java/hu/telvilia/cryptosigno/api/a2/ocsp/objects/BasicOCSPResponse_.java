package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.X509Extensions;
import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.util.ExtensionFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import telvilia.tsa.util.UTIL;

/**
 * This class is a wrapper for the BasicOCSPResponse ASN.1 structure, so user can create objects from
 * OCSP responses, using this bridge.
 */
public class BasicOCSPResponse_ implements X509Extension
{
    BasicOCSPResponse asn1Object;
    ResponseData tbsResponseData;
    X509Certificate certs[] = null;
    
    /**
     * Wraps the given structure as it is. tbsResponseData is taken from it once and cached.
     */
    public BasicOCSPResponse_ (BasicOCSPResponse object)
    {
        asn1Object = object;
        this.tbsResponseData = this.asn1Object.getTbsResponseData();
    }
    
    /**
     * Create BasicOCSPResponse_ object from byte array
     * @param basicResponse byte array containing DER-encoded BasicOCSPResponse object
     */
    public BasicOCSPResponse_(byte[] basicResponse) throws OCSPDecodeException
    {
        this(new ByteArrayInputStream(basicResponse));
    }

    /**
     * Create a BasicOCSPResponse_ object from an InputStream
     * @param inStream read a BasicOCSPResponse structure DER-encoded
     */
    public BasicOCSPResponse_(InputStream inStream) throws OCSPDecodeException
    {
        ASN1InputStream aIn;
        try
        {
            aIn = new ASN1InputStream(inStream);
            // Only the first ASN.1 object in the stream is read. Any bytes after it are ignored.
            this.asn1Object = BasicOCSPResponse.getInstance(aIn.readObject());
            this.tbsResponseData = this.asn1Object.getTbsResponseData();
        }
        catch (IOException ioe)
        {
            throw new OCSPDecodeException("Unable to decode BasicOCSPResponse", ioe);
        }
    }
    
    public BasicOCSPResponse toASN1Object ()
    {
        return this.asn1Object;
    }
    
    /**
     * Get the tbsResponseData of this structure as a byte array
     * @return tbsResponseData as byte array
     * @throws OCSPEncodeException
     */
    public byte[] getTBSResponseData() throws OCSPEncodeException
    {
        try
        {
            return this.asn1Object.getTbsResponseData().getEncoded();
        }
        catch (IOException e)
        {
            throw new OCSPEncodeException("Unable to encode tbsResponseData", e);
        }
    }
    
    public int getVersion ()
    {
        // The ASN.1 field counts from 0, with v1 encoded as 0, so a stored 0 is returned as 1.
        return this.tbsResponseData.getVersion().getValue().intValue() + 1;
    }
    
    public ResponderID_ getResponderID()
    {
        return new ResponderID_(this.tbsResponseData.getResponderID());
    }
    
    /**
     * Get the producedAt parameter, which is a generalized time
     * @return The Date parsed from the DERGeneralizedTime
     */
    public Date getProducedAt()
    {
        // The pattern expects year, month, day, hour, minute and second digits followed by a time
        // zone. parse with a ParsePosition returns null instead of throwing when the text does not
        // match.
        return new SimpleDateFormat("yyyyMMddHHmmssz").parse(this.tbsResponseData.getProducedAt().getTime(),new ParsePosition(0));
    }

    public SingleResponse_[] getResponses()
    {
        ASN1Sequence s = this.tbsResponseData.getResponses();

        // One wrapper per element, so an empty sequence gives an empty array.
        SingleResponse_[] responses = new SingleResponse_[s.size()];

        for (int i = 0; i != responses.length; i++)
            responses[i] = new SingleResponse_(SingleResponse.getInstance(s.getObjectAt(i)));

        return responses;
    }
    
    /**
     * Get ResponseExtensions objects
     * @return X509Extensions from ResponseData
     */
    public X509Extensions getResponseExtensions()
    {
        return this.tbsResponseData.getResponseExtensions();
    }
    
    /**
     * Check if OCSPResponse has critical extensions
     * @return true when the response has any critical extension
     */
    public boolean hasUnsupportedCriticalExtension()
    {
        // No critical extension is supported, so any critical extension at all counts as
        // unsupported.
        Set critOIDs = getCriticalExtensionOIDs();
        if (critOIDs!=null && !critOIDs.isEmpty())
            return true;
        return false;
    }
    
    private Set getExtensionOIDs(boolean critical)
    {
        HashSet set = new HashSet();

        X509Extensions extensions = getResponseExtensions();
        try
        {
            // With no extensions present, extensions is null. The resulting NullPointerException
            // is caught below and an empty set is returned.
            Enumeration e = extensions.oids();
            while (e.hasMoreElements())
            {
                DERObjectIdentifier oid = (DERObjectIdentifier)e.nextElement();
                org.bouncycastle.asn1.x509.X509Extension ext = extensions.getExtension(oid);
    
                // Each OID lands in exactly one of the two sets, the critical one or the
                // non-critical one.
                if (critical == ext.isCritical())
                    set.add(oid.getId());
            }
        }
        catch (NullPointerException npe)
        {
            // No extensions present - the set collected so far is returned
        }
    
        return set;
    }

    /**
     * @return A list of OIDs represented with {@link String}s of the critical extensions.
     */
    public Set getCriticalExtensionOIDs() 
    {
        return getExtensionOIDs(true);
    }

    /**
     * @return A list of OIDs represented with {@link String}s of the non-critical extensions.
     */
    public Set getNonCriticalExtensionOIDs() 
    {
        return getExtensionOIDs(false);
    }
    
    /**
     * Get the octet string of the specified given oid's extension
     * @param oid OID of the requested extension
     * @return byte array with the requested extension's DER-encoded value, or null if not found
     */
    public byte[] getExtensionValue(String oid)
    {
        X509Extensions exts = getResponseExtensions();

        try 
        {
            // Any failure lands in the catch and gives null: no extensions, an unknown OID or a
            // malformed OID string.
            org.bouncycastle.asn1.x509.X509Extension ext = exts.getExtension(new DERObjectIdentifier(oid));
            ByteArrayOutputStream aOut = new ByteArrayOutputStream();
            DEROutputStream dout = new DEROutputStream(aOut);

            // The extension value is written in DER, so the caller gets encoded bytes and not the
            // inner content.
            dout.writeObject(ext.getValue());
            return aOut.toByteArray();
        } 
        catch (Exception e) 
        {
            // any exception means not found.
            return null;
        }
    }
    
    /**
     * Get signature algorithm's OID
     * @return String with the signature algorithm OID
     */
    public String getSignatureAlgOID()
    {
        return this.asn1Object.getSignatureAlgorithm().getObjectId().getId();
    }
    
    /**
     * Get ResponseData
     * @return ResponseData object
     */
    public ResponseData_ getResponseData()
    {
        return new ResponseData_(this.asn1Object.getTbsResponseData());
    }
    
    /**
     * Get nonce bytes added to ResponseData. Returns a byte array with raw value of nonce extension
     * @return Nonce value as byte array, or null if there's no nonce extension
     */
    public byte[] getNonceBytes()
    {
        return getResponseData().getNonceBytes();
    }
    
    /**
     * Get Nonce value added to ResponseData. Returns the nonce's bigInteger value
     * @return Nonce value as bigInteger, or null if there's no nonce extension
     */
    public BigInteger getNonceBigInteger()
    {
        return getResponseData().getNonceBigInteger();
    }
    
    /**
     * Get signature bytes
     * @return raw signature bytes
     */
    public byte[] getSignature()
    {
        return this.asn1Object.getSignature().getBytes();
    }
    
    private ArrayList decodeCertificates(String provider) throws OCSPDecodeException, NoSuchProviderException
    {
        // convert to java compatible certificates
        ArrayList certs = new ArrayList();
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        ASN1OutputStream        dOut = new ASN1OutputStream(bOut);
        CertificateFactory certFact;
        try
        {
            // An unknown provider name propagates as NoSuchProviderException and is not wrapped in
            // OCSPDecodeException.
            certFact = CertificateFactory.getInstance("X.509", provider);
        }
        catch (CertificateException e)
        {
            throw new OCSPDecodeException("Can't get certificate factory.", e);
        }
        
        // This is null when the response carries no certificates. The NullPointerException from
        // getObjects() is then caught below and an empty list is returned.
        ASN1Sequence s = this.asn1Object.getCerts();
        try
        {
            for (Enumeration e = s.getObjects(); e.hasMoreElements();) 
            {
                try
                {
                    // Each certificate is re-encoded on its own into bOut and parsed back from
                    // those bytes.
                    dOut.writeObject(e.nextElement());
                    ByteArrayInputStream certIn = new ByteArrayInputStream(bOut.toByteArray());
                    certs.add(certFact.generateCertificate(certIn));
                }
                catch (Exception ex)
                {
                    throw new OCSPDecodeException("Unable to decode certificate from signature", ex);
                }
                // Cleared after every certificate so the next one is not appended to the previous
                // bytes.
                bOut.reset();
            }
        }
        catch (java.lang.NullPointerException ne)
        {
            // Catch cases when there are no certificates in response
                    
            // we don't throw an exception 'cause client can determine handling itself
        }
        
        return certs;    
    }

    /**
     * Get certs of signing certificate as x509 certificates
     * @return certificates as X509Certificate[]
     * @throws OCSPDecodeException
     * @throws NoSuchProviderException
     */
    public X509Certificate[] getCerts(String provider) throws OCSPDecodeException, NoSuchProviderException
    {
        ArrayList certs = decodeCertificates(provider);
        // Returns an empty array when the response holds no certificates. The certificates are
        // decoded again on every call.
        return (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
    }
    
    /**
     * Get certs of signing certificate built in CertStore structure
     * @param storeType
     * @param providerName
     * @return CertStore object with the chain's certificates
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws OCSPDecodeException
     */
    public CertStore getCertificates (String storeType, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException, OCSPDecodeException
    {
        try
        {
            // Certificates are decoded afresh, and the same provider name serves both for decoding
            // them and for the CertStore.
            return CertStore.getInstance(storeType, new CollectionCertStoreParameters(decodeCertificates(providerName)), providerName);
        }
        catch (InvalidAlgorithmParameterException ie)
        {
            throw new OCSPDecodeException("Unable to create CertStore", ie);
        }
    }
    
    /**
     * Verify OCSP Response content
     * @param pubKey PublicKey object for the signing certificate to verify
     * @param cryptoProvider provider name
     * @return true if signature verification was successful
     * @throws OCSPException wrapper exception for any failure other than a missing provider
     * @throws NoSuchProviderException
     */
    public boolean verify(PublicKey pubKey, String cryptoProvider) throws OCSPException, NoSuchProviderException
    {
        try
        {
            // The algorithm is looked up by its OID string, so the provider must register that OID
            // as an alias.
            Signature sig = Signature.getInstance(this.getSignatureAlgOID(), cryptoProvider);
            
            sig.initVerify(pubKey);
            
            // extract the response data
            ByteArrayOutputStream   bOut = new ByteArrayOutputStream();

            DEROutputStream         dOut = new DEROutputStream(bOut);

            // The signature covers the DER encoding of tbsResponseData, so the data is re-encoded
            // in DER here.
            dOut.writeObject(this.asn1Object.getTbsResponseData());

            sig.update(bOut.toByteArray());
            
            // false means the signature does not match. Key, algorithm and encoding problems throw
            // instead.
            return sig.verify(this.getSignature());
        }
        catch (NoSuchProviderException nspe)
        {
            // Rethrown unwrapped so callers can tell a missing provider apart from a failed
            // verification.
            throw nspe;
        }
        catch (Exception e)
        {
            throw new OCSPException("Unable to verify signature in BasicOCSPResponse: " + e, e);
        }
    }
    
    /**
     * Verify signature with specified PublicKey, using cryptographic provider "TelviliaCryptoProvider"
     */
    public boolean verify(PublicKey pubKey) throws OCSPException
    {
        try
        {
            // This variant wraps every failure in OCSPException, including a missing provider.
            Signature sig = Signature.getInstance(this.getSignatureAlgOID(), "TelviliaCryptoProvider");
            
            sig.initVerify(pubKey);
            
            // extract the response data
            ByteArrayOutputStream   bOut = new ByteArrayOutputStream();

            DEROutputStream         dOut = new DEROutputStream(bOut);

            dOut.writeObject(this.asn1Object.getTbsResponseData());

            sig.update(bOut.toByteArray());
            
            return sig.verify(this.getSignature());
        }
        catch (Exception e)
        {
            throw new OCSPException("Unable to verify signature in BasicOCSPResponse: " + e, e);
        }
    }
    
    /**
     * Get response as byte array
     * @return DER-encoded BasicOCSPResponse
     * @throws OCSPEncodeException
     */
    public byte[] getEncoded() throws OCSPEncodeException
    {
        try
        {
            ByteArrayOutputStream bO = new ByteArrayOutputStream();
            ASN1OutputStream aO = new ASN1OutputStream(bO);
            aO.writeObject(this.asn1Object);
            return bO.toByteArray();
        }
        catch (IOException e)
        {
            throw new OCSPEncodeException("Error at encoding BasicOCSPResponse", e);
        }
    }
    
    /**
     * Looks over the singleResponses to find the matching CertID, and returns the CertStatus object of the obtained singleResponse. Returns null if didn't find.
     */
    public CertificateStatus getCertStatus(X509Certificate endCert, X509Certificate issuerCert) throws OCSPException
    {
        CertificateStatus certStatus = null;
        
        // The lookup key is built as on the request side: a SHA-1 CertID_ from the issuer and the
        // end certificate's serial. Matching relies on CertID_.equals.
        CertID_ certID = new CertID_(CertID_.HASH_SHA1, issuerCert, endCert.getSerialNumber());
        
        SingleResponse_[] singleResponses = this.getResponses();
        
        for (int i = 0, len = singleResponses.length; i < len; i++)
        {
            // The first matching entry wins, and later entries for the same certificate are not
            // examined.
            if (certID.equals(singleResponses[i].getCertID()))
            {
                return singleResponses[i].getCertStatus();
            }
        }
        
        // null when no single response matches.
        return certStatus;
    }
    
    /**
     * Get Certificate status 
     * @param endCert
     * @param issuerCert
     * @return status of certificate: 1 good, 2 revoked, 3 unknown, 0 not found
     * @throws OCSPException
     */
    public int getCertificateStatus(X509Certificate endCert, X509Certificate issuerCert) throws OCSPException
    {
        int certStatus = 0;
        
        CertificateStatus certificateStatus = getCertStatus(endCert, issuerCert);
           
        // A null status fails every instanceof test, so 0 means not found.
        if (certificateStatus instanceof GoodInfo)
            certStatus = 1;
        else if (certificateStatus instanceof RevokedInfo_)
            certStatus = 2;
        else if (certificateStatus instanceof UnknownInfo_)
            certStatus = 3;
        
        return certStatus;
    }
    
    public String toString ()
    {
        // How much certificate detail is shown follows AbstractOCSPHandler.CERT_DETAILS.
        return this.toString(AbstractOCSPHandler.CERT_DETAILS);
    }
    
    /**
     * Get string representation of OCSP response
     * @param detailedCert flag to provide detailed representation of certificates
     * @see Util#CertificateToString
     * @return String representation of BasicOCSPResponse structure
     */
    public String toString (boolean detailedCert)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("----- start of BasicOCSPResponse -----\r\n");
        
        sb.append("  tbsResponseData:\r\n");
        sb.append(getResponseData().toString());

        sb.append("  signatureAlgorithm: " + this.getSignatureAlgOID());
        sb.append(" ");
        sb.append(ExtensionFormatter.getOIDName(this.asn1Object.getSignatureAlgorithm().getObjectId()));
        sb.append("\r\n");
        sb.append("  signature: ");
        byte[] sig = this.getSignature();
        sb.append("");
        sb.append(sig.length);
        sb.append(" bytes [");
        sb.append(UTIL.ToString(sig, 0, 10));
        sb.append("...]");
        sb.append("\r\n");
        int numberCerts;
        
        // Certificate decoding errors are written into the text rather than thrown, so toString
        // does not fail on undecodable certificates.
        try
        {
            X509Certificate[] certs;
            certs = getCerts("TelviliaCryptoProvider");
            
            if (certs.length == 0)
            {
                sb.append("  certs: ");
                sb.append("not present");
                sb.append("\r\n");
            }
            else
            {
                certs = getCerts("TelviliaCryptoProvider");
                numberCerts = certs.length;
                sb.append("  certs: ");
                sb.append(numberCerts);
                sb.append(" certificate");
                sb.append("\r\n");
                sb.append("---------- start of Certificates\r\n");
                for (int i = 0; i < numberCerts; i++)
                {
                    sb.append("---------- ");
                    sb.append(i + 1);
                    sb.append(" / ");
                    sb.append(numberCerts);
                    sb.append(" Certificate");
                    sb.append("\r\n");
                    if (detailedCert)
                        sb.append(Util.CertificateToString(certs[i]));
                    else
                        sb.append(Util.CertificateDescription(certs[i]));
                    sb.append("\r\n");
                }
                sb.append("---------- end of Certificates\r\n");
            }
        }
        catch (Exception e)
        {
            sb.append("  certs: ");
            sb.append(e);
            sb.append("\n");
        }
        sb.append("------ end of BasicOCSPResponse  -----\r\n");

        return sb.toString();
    }
}
