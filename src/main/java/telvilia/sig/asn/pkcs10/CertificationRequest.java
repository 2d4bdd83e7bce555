/*
 * Models a PKCS #10 certification request as three parts: the request info, the signature
 * algorithm and the signature value. Instances are built either from the three parts directly or
 * by reading them by position from a decoded DER sequence. toDERObject writes them back in that
 * same order, so parsing and encoding match.
 */
package telvilia.sig.asn.pkcs10;

import telvilia.sig.der.DEREncodable2;
import telvilia.sig.der.DERInputStream;
import telvilia.sig.der.DERName;
import telvilia.sig.der.DERSequence2;
import telvilia.sig.der.SignatureAlgorithm;
import telvilia.sig.der.SignatureValue;

public class CertificationRequest implements DEREncodable2
{
    protected CertificationRequestInfo  requestInfo = null;
    
    protected SignatureAlgorithm        algorithm   = null;
    
    protected SignatureValue            signature   = null;

    /**
     * Leaves all three parts null, so the fields must be set by code in the package or a subclass
     * before toDERObject is used.
     */
    protected CertificationRequest()
    {
        
    }

    public CertificationRequest(CertificationRequestInfo requestInfo,
                                SignatureAlgorithm algorithm,
                                SignatureValue signature)
    {
        this.requestInfo = requestInfo;
        
        this.algorithm = algorithm;
        
        this.signature = signature;
    }
    
    public CertificationRequest(DERInputStream inputStream)
    {
        requestInfo = CertificationRequestInfo.getInstance(inputStream.getObjectAt(0));
        
        algorithm = SignatureAlgorithm.getInstance(inputStream.getObjectAt(1));
        // Unlike the first two elements, the signature is cast directly, so a third element of any
        // other type throws ClassCastException.
        signature = (SignatureValue) inputStream.getObjectAt(2);
    }
    
    /**
     * @return Returns the algorithm.
     */
    public SignatureAlgorithm getAlgorithm()
    {
        return algorithm;
    }

    /**
     * @return Returns the requestInfo.
     */
    public CertificationRequestInfo getRequestInfo()
    {
        return requestInfo;
    }

    /**
     * @return Returns the signature.
     */
    public SignatureValue getSignature()
    {
        return signature;
    }
    
    public DERName toDERObject()
    {
        DERSequence2 sequence = new DERSequence2();
        
        // This order must match the parsing constructor: info at 0, algorithm at 1, signature at
        // 2.
        sequence.addObject(requestInfo);
        sequence.addObject(algorithm);
        sequence.addObject(signature);
        
        return sequence;
    }
}
