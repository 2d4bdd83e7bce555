package hu.telvilia.cryptosigno.api.a2.ac.objects;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import hu.telvilia.cert.X509AttributeCertificateObject;
import hu.telvilia.cryptosigno.api.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Attribute Certificate
 */
public class AttributeCertificate_
    implements X509Extension
{

	/**
	 * Every getter reads the parsed structure again on each call. Nothing is cached, so repeated
	 * calls repeat the decoding work.
	 */
	private X509AttributeCertificateObject certificate;
	
    /**
     * Constructs attibute certificate
     * 
     * @param encoded the encoded attributecertificate
     * 
     * @throws CertificateEncodingException unable to decode certificate
     */
	public AttributeCertificate_(byte[] encoded) throws CertificateEncodingException
	{
		// A null array fails here with NullPointerException from ByteArrayInputStream, before any
		// decoding.
		this(new ByteArrayInputStream(encoded));
	}
	
    /**
     * Constructs attibute certificate
     * 
     * @param encoded the encoded attributecertificate
     * 
     * @throws CertificateEncodingException unable to decode certificate
     */
	public AttributeCertificate_(InputStream encoded) throws CertificateEncodingException
	{
		try
		{
			certificate=new X509AttributeCertificateObject(encoded);
		}
		catch(IOException e)
		{
			// The IOException is kept as the cause so the decoding failure stays visible through
			// the checked exception.
			CertificateEncodingException ret=new CertificateEncodingException("Unable to decode AttributeCertificate");
			ret.initCause(e);
			throw ret;
		}
	}

    /**
     * Converts certificate to ASN1Object
     * 
     * @return the converted DERObject
     */
	public DERObject toASN1Object()
	{
		return certificate.getAttributeCertificate().toASN1Object();
	}
	
    /**
     * Getter for encoded attributecertificate
     * 
     * @return the encoded attributecertificate
     * 
     * @throws CertificateEncodingException unable to encode certificate
     */
	public byte[] getEncoded() throws CertificateEncodingException
	{
		try
		{
			return certificate.getAttributeCertificate().getEncoded();
		}
		catch(IOException e)
		{
			// Encoding failures are rethrown as the checked certificate exception with the
			// original cause attached.
			CertificateEncodingException ret=new CertificateEncodingException("Unable to encode AttributeCertificate");
			ret.initCause(e);
			throw ret;
		}
	}

    /**
     * Getter for certificate issue date
     * 
     * @return  the certificate issue date
     * 
     * @throws IllegalStateException if unable to decode issue date
     */
	public Date getNotBefore()
	throws IllegalStateException
	{
		try
		{
			// Any failure along the chain, including a missing validity period, is rethrown
			// unchecked with the cause kept. checkValidity and toString pass it on.
			return certificate.getAttributeCertificate().getAcinfo().getAttrCertValidityPeriod().getNotBeforeTime().getDate();
		}
		catch(Exception e)
		{
			IllegalStateException ret=new IllegalStateException("Unable to decode notBeforeTime");
			ret.initCause(e);
			throw ret;
		}
	}
	
    /**
     * Getter for certificate expire date
     * 
     * @return the certificate expire date
     * 
     * @throws IllegalStateException if unable to decode expire date
     */
    public Date getNotAfter()
    throws IllegalStateException
    {
        try
        {
            // Same wrapping as getNotBefore, so a missing notAfter time is reported as
            // IllegalStateException, not NullPointerException.
            return certificate.getAttributeCertificate().getAcinfo().getAttrCertValidityPeriod().getNotAfterTime().getDate();
        }
        catch(Exception e)
        {
            IllegalStateException ret=new IllegalStateException("Unable to decode notAfterTime");
            ret.initCause(e);
            throw ret;
        }
    }
    
    /**
     * verifies certificate validity
     * 
     * @throws CertificateExpiredException certificate expired
     * @throws CertificateNotYetValidException certificate not valid yet
     */
    public void checkValidity()
    throws CertificateExpiredException, CertificateNotYetValidException
    {
        this.checkValidity(new Date());
    }
    
    /**
     * verifies certificate validity
     * 
     * @param date the date to verify validity for
     * 
     * @throws CertificateExpiredException certificate expired
     * @throws CertificateNotYetValidException certificate not valid yet
     */
    public void checkValidity(Date date)
    throws CertificateExpiredException, CertificateNotYetValidException
    {
        // Both bounds are inclusive at millisecond precision: a date equal to notAfter or
        // notBefore passes. Expiry is checked first, so a date past notAfter reports expired even
        // if notBefore is later still.
        if (date.getTime() > getNotAfter().getTime())
        {
            throw new CertificateExpiredException("Certificate expired on "+Util.FormatDate(getNotAfter()));
        }

        if (date.getTime() < getNotBefore().getTime())
        {
            throw new CertificateNotYetValidException("Certificate not valid till "+Util.FormatDate(getNotBefore()));
        }
    }
    
    /**
     * Getter for version of certificate
     * @return the version of certificate
     */
    public int getVersion()
    {
    	DERInteger asn1ver=certificate.getAttributeCertificate().getAcinfo().getVersion();
    	int version=0;
    	if (asn1ver!=null)
		{
    		// The stored version is zero-based: a stored 1 yields 2. An absent version field
    		// yields 0, not 1.
    		version=asn1ver.getValue().intValue()+1;
		}
    	return version;
    }
    
    /**
     * Getter for issuer uninque id
     * @return the unique ID for issuer
     */
    public byte[] getIssuerUniqueID()
    {
    	// Null means the optional issuer unique ID field is absent.
    	if (certificate.getAttributeCertificate().getAcinfo().getIssuerUniqueID()!=null)
    	{
    		return certificate.getAttributeCertificate().getAcinfo().getIssuerUniqueID().getBytes();
    	}
    	return null;
    }
    
    /**
     * Getter for serial number
     * @return the serial number
     */
    public BigInteger getSerialNumber()
    {
    	return certificate.getAttributeCertificate().getAcinfo().getSerialNumber().getValue();
    }
    
    /**
     * Getter for signature algorithm name
     * @return the signature algorithm name
     */
    public String getSigAlgName()
    {
    	// Aliases from the preferred provider are tried first. After that every installed provider
    	// is tried in preference order. If no provider knows the OID, the dotted OID string itself
    	// is returned.
    	Provider telvilia=Security.getProvider("TelviliaCryptoProvider");
		String sigalg;
		if (telvilia!=null)
		{
			sigalg=telvilia.getProperty("Alg.Alias.Signature."+this.getSigAlgOID());
			if (sigalg!=null)
			{
				return sigalg;
			}
		}
		Provider[] providers=Security.getProviders();
		for(int i=0;i!=providers.length;i++)
		{
			sigalg=providers[i].getProperty("Alg.Alias.Signature."+this.getSigAlgOID());
			if (sigalg!=null)
			{
				return sigalg;
			}
		}
		return this.getSigAlgOID();
		
    }
    
    /**
     * Getter for signature algorithm OID
     * @return the signature algorithm OID
     */
    public String getSigAlgOID()
    {
    	return certificate.getAttributeCertificate().getSignatureAlgorithm().getObjectId().getId();
    }
    
    /**
     * Getter for signature value
     * @return the signature value
     */
    public byte[] getSignature()
    {
    	return certificate.getAttributeCertificate().getSignatureValue().getBytes();    	
    }
    
    /**
     * Verifies attibute certificate 
     * 
     * @param key the public key to verify the signature with
     * 
     * @throws CertificateException verification failed
     * @throws NoSuchAlgorithmException verification failed
     * @throws InvalidKeyException verification failed
     * @throws NoSuchProviderException verification failed
     * @throws SignatureException verification failed
     */
    public void verify(PublicKey key)
    throws CertificateException, NoSuchAlgorithmException,InvalidKeyException, NoSuchProviderException, SignatureException
    {
    	// Verification is always delegated with the provider named "TelviliaCryptoProvider", the
    	// same one getSigAlgName consults first.
    	certificate.verify(key,"TelviliaCryptoProvider");    	
    }
    
    /**
     * Retrieves extension value by OID
     * 
     * @param oid the extension OID
     * 
     * @return the extension value
     */
    public byte[] getExtensionValue(String oid)
    {
    	return certificate.getExtensionValue(oid);
    }
    
    /**
     * Getter for non-critical extension OIDs
     * 
     * @return the extension OIDs
     */
    public Set getNonCriticalExtensionOIDs()
    {
    	return certificate.getNonCriticalExtensionOIDs();
    }
    
    /**
     * Getter for critical extension OIDs
     * 
     * @return the extension OIDs
     */
    public Set getCriticalExtensionOIDs()
    {
    	return certificate.getCriticalExtensionOIDs();
    }
    
    /**
     * Returns true if unsupported critial extension exists
     * 
     * @return true if unsupported critial extension exists
     */
    public boolean hasUnsupportedCriticalExtension()
    {
    	return certificate.hasUnsupportedCriticalExtension();
    }
    
    /**
     * Returns the Authority Key ID
     * See also hu.telvilia.jce.provider.addendum.Util
     * 
     * @return the Authority Key ID
     */
    public Vector getAuthorityKeyIdentifier()
    {
        Vector keyid=hu.telvilia.jce.provider.addendum.Util.GetAuthorityKeyIdentifier(certificate);
        // An empty identifier list is turned into null, so callers test for null rather than size.
        // searchForIssuerPKC relies on this.
        if (keyid.size()==0)
        {
            return null;
        }
        else
        {
            return keyid;
        }
    }
    
    /**
     * Gets the AuthorityInformationAccess extension value.
     * See also hu.telvilia.jce.provider.addendum.Util
     * @return the AuthorityInformationAccess information
     */
    public Hashtable getAuthorityInformationAccess()
    {
    	return this.getAuthorityInformationAccess(null);
    }
    
    /**
     * Gets the AuthorityInformationAccess extension value.
     * See also hu.telvilia.jce.provider.addendum.Util
     * @param id optional buffer passed on to the extension parser, may be null
     * @return the AuthorityInformationAccess information
     */
    public Hashtable getAuthorityInformationAccess(StringBuffer id)
    {
    	Hashtable ret=hu.telvilia.jce.provider.addendum.Util.GetAuthorityInformationAccess(certificate,id);
    	// An empty table becomes null, matching the other extension getters.
    	if (ret.size()==0)
    	{
    		return null;
    	}
    	else
    	{
    		return ret;
    	}
    }
    
    /**
     * Gets the CRL distribution points extension value.
     * See also hu.telvilia.jce.provider.addendum.Util
     * @return the CRL distribution points URLs
     */
    public String[] getCRLDistributionPoints()
    {
    	return this.getCRLDistributionPoints(null);
    }
    
    /**
     * Gets the CRL distribution points extension value.
     * See also hu.telvilia.jce.provider.addendum.Util
     * @param id optional buffer passed on to the extension parser, may be null
     * @return the CRL distribution points URLs
     */
    public String[] getCRLDistributionPoints(StringBuffer id)
    {
    	String[] ret=hu.telvilia.jce.provider.addendum.Util.GetCRLDistributionPoints(certificate,id);
    	// An empty URL array becomes null, so callers never see a zero-length array.
    	if (ret.length==0)
    	{
    		return null;
    	}
    	else
    	{
    		return ret;
    	}
    }
    
    
    /**
     * Determines if the certificate contains noRevocationAvailable extension
     * 
     * @return true if exists
     */
    public boolean containsNoRevocationAvailableExtension()
    {
    	//NoRevocationAvailable: 2.5.29.56
    	if (this.getExtensionValue("2.5.29.56")!=null)
    	{
    		// Only the presence of the extension matters. Its contents are not parsed.
    		return true;
    	}
    	return false;
    }
    
    //Holder methods
    /**
     * Getter of object digest type
     * @return the object digest type
     */
    public int getHolderDigestedObjectType()
    {
    	return certificate.getHolder().getDigestedObjectType();
    }
    
    /**
     * Getter of object digest algorithm
     * @return the object digest algorithm
     */
    public String getHolderDigestAlgorithm()
    {
    	return certificate.getHolder().getDigestAlgorithm();
    }
    
    /**
     * Getter of object digest
     * @return the object digest
     */
    public byte[] getHolderObjectDigest()
    {
    	return certificate.getHolder().getObjectDigest();
    }
    
    /**
     * Getter of other object the object digest type
     * @return the other object the object digest type
     */
    public String getHolderOtherObjectTypeID()
    {
    	return certificate.getHolder().getOtherObjectTypeID();
    }
    
    /**
     * Getter for list of holder entity names
     * @return the holder entity names
     */
    public Principal[] getHolderEntityNames()
    {
    	return certificate.getHolder().getEntityNames();
    }
    
    /**
     * Getter for the holder PKC serial number
     * @return the holder PKC serial number
     */
    public BigInteger getHolderPKCSerialNumber()
    {
    	return certificate.getHolder().getSerialNumber();
    }
    
    
    /**
     * Getter for the holder PKC issuer
     * 
     * @return the holder PKC issuer
     * 
     * @throws IllegalStateException unable to decode issuer
     */
    public Principal getHolderPKCIssuer()
    throws IllegalStateException
    {
		try
		{
			// Only the first issuer principal is returned. A null array gives null. An empty array
			// throws inside the try and surfaces as IllegalStateException.
			if (certificate.getHolder().getBaseCertificateIssuer()==null)
			{
				return null;
			}
			return certificate.getHolder().getBaseCertificateIssuer()[0];
		}
		catch(Exception e)
		{
			IllegalStateException ret=new IllegalStateException("Unable to encode issuer");
			ret.initCause(e);
			throw ret;
		}
    }
    
    /**
     * Getter for the holder PKC issuer
     * 
     * @return an array of the holder PKC issuer
     * 
     * @throws IllegalStateException unable to decode issuer
     */
    public Principal[] getHolderPKCIssuerPrincipals()
    throws IllegalStateException
    {
		try
		{
			return certificate.getHolder().getBaseCertificateIssuer();			
		}
		catch(Exception e)
		{
			IllegalStateException ret=new IllegalStateException("Unable to encode issuer");
			ret.initCause(e);
			throw ret;
		}
    }
    
    /**
     * Determines if the PKC matches the holder
     * 
     * @param certificate the certificate to verify
     * 
     * @return true if the certificate suite for the holder
     */
    public boolean matchHolderPKC(X509Certificate certificate)
    {
    	return this.certificate.getHolder().match(certificate);
    }
    
    /**
     * Finds holder PKC in a collection
     * 
     * @param certificates the collection of holder PKC
     * 
     * @return the holder PKC
     * @throws ClassCastException wrong items in collection
     */
    public X509Certificate searchForHolderPKC(Collection certificates) 
    throws ClassCastException
    {
    	// Returns null for a null or empty collection and when nothing matches. Otherwise the
    	// first matching certificate in iteration order is returned.
    	if (certificates==null || certificates.size()==0)
    	{
    		return null;
    	}
    	
    	X509Certificate ret=null;    	
    	Iterator it=certificates.iterator();
    	
    	while(it.hasNext())
    	{
    		// An element that is not an X509Certificate throws ClassCastException when it is
    		// reached.
    		X509Certificate cert=(X509Certificate)it.next();
    		if (this.matchHolderPKC(cert))
    		{
    			ret=cert;
    			break;
    		}
    	}
    	
    	return ret;    	
    }
    
    /**
     * Tests identity of an attribute certificate object
     * @param o the object to test agains
     * @return true if the two objects are the same
     */
    public boolean equals(Object o)
    {
    	if(!(o instanceof AttributeCertificate_))
    	{
    		return false;
    	}
    	AttributeCertificate_ other=(AttributeCertificate_)(o);
    	// Two instances are equal exactly when their wrapped certificate objects are equal.
    	return this.certificate.equals(other.certificate);
    }
    
    /**
     * Gets a hash code consistent with equals
     * @return the hash code of the wrapped certificate object
     */
    public int hashCode()
    {
    	return this.certificate.hashCode();
    }
    
    /**
     * Gets a short description of attribute certificate
     * @return a short description
     */
    public String shortDesc()
    {    	
    	return this.toString();
    }
    
    /**
     * Gets a string representation of attribute certificate
     * @return a string representation
     */
    public String toString()
    {
    	StringBuffer ret=new StringBuffer();
    	ret.append("[AttributeCertificate: ");
    	if (this.getSerialNumber()!=null)
    	{
    		ret.append("SN=");
    		ret.append(this.getSerialNumber());
    		ret.append(", ");
    	}
    	if (this.getIssuer()!=null)
    	{
    		ret.append("Issuer=");
    		ret.append(this.getIssuer());
    		ret.append(", ");
    	}
    	ret.append("Validity=");
    	ret.append(Util.FormatDate(this.getNotBefore()));
    	ret.append("-");
    	ret.append(Util.FormatDate(this.getNotAfter()));
    	ret.append(", ");
    	
    	//Holder info
		if (this.getHolderEntityNames()!=null && this.getHolderEntityNames().length>0)
		{
    		ret.append("Holder=");
    		ret.append(this.getHolderEntityNames()[0]);
    		ret.append(", ");
		}
    	
    	if (this.getHolderPKCSerialNumber()!=null)
    	{
    		ret.append("Holder PKC SN=");
    		ret.append(this.getHolderPKCSerialNumber());
    		ret.append(", ");
    	}
    	// getHolderPKCIssuer and getNotBefore/getNotAfter wrap decoding failures in
    	// IllegalStateException, so toString can throw instead of returning a partial description.
    	if (this.getHolderPKCIssuer()!=null)
    	{
    		ret.append("Holder PKC Issuer=");
    		ret.append(this.getHolderPKCIssuer());
    		ret.append(", ");
    	}

    	//Issuer info
    	if (this.getIssuerPKCSerialNumber()!=null)
    	{
    		ret.append("Issuer PKC SN=");
    		ret.append(this.getIssuerPKCSerialNumber());
    		ret.append(", ");
    	}
    	if (this.getIssuerPKCIssuer()!=null)
    	{
    		ret.append("Issuer PKC Issuer=");
    		ret.append(this.getIssuerPKCIssuer());
    		ret.append(", ");
    	}   

    	int l=ret.length();
    	// At least "Validity=...-..., " is always appended, so the buffer always ends in ", ".
    	// Dropping the last two characters turns "...SN=5, Validity=a-b, " into "...SN=5,
    	// Validity=a-b" before the closing bracket.
    	ret.delete(l-2,l);
    	ret.append("]");
    	
    	return ret.toString();    	    	 
    }
    
    //Issuer methods
    /**
     * Getter for the issuer entity
     * 
     * @return the issuer
     * @throws IllegalStateException unable to decode issuer
     */
    public Principal getIssuer()
    throws IllegalStateException
    {
		try
		{
			// Returns only the first issuer name, under the same rules as getHolderPKCIssuer: null
			// array gives null, an empty array gives IllegalStateException.
			if (certificate.getIssuer().getIssuerNames()==null)
			{
				return null;
			}
			return certificate.getIssuer().getIssuerNames()[0];
		}
		catch(Exception e)
		{
			IllegalStateException ret=new IllegalStateException("Unable to encode issuer");
			ret.initCause(e);
			throw ret;
		}
    }
    
    /**
     * Getter for the issuer entity
     * 
     * @return an array of the issuer
     * @throws IllegalStateException unable to decode issuer
     */
    public Principal[] getIssuerPrincipals()
    throws IllegalStateException
    {
		try
		{
			return certificate.getIssuer().getIssuerNames();			
		}
		catch(Exception e)
		{
			IllegalStateException ret=new IllegalStateException("Unable to encode issuer");
			ret.initCause(e);
			throw ret;
		}
    }    
    
    /**
     * Getter for the issuer entity PKC serial number
     * 
     * @return the PKC serial number
     */
    public BigInteger getIssuerPKCSerialNumber()
    {
    	// The serial number is reported only when the issuer carries a base certificate ID.
    	// Otherwise null is returned, whatever getSerialNumber would give.
    	if (certificate.getIssuer().getBaseCertificateID()!=null)
    	{
    		return certificate.getIssuer().getSerialNumber();
    	}
    	return null;
    }
    
    /**
     * Getter for the issuer entity PKC issuer
     * 
     * @return the issuer
     * @throws IllegalStateException unable to decode issuer
     */
    public Principal getIssuerPKCIssuer()
    throws IllegalStateException
    {
		try
		{
			// A null base certificate issuer gives null. An empty array is wrapped as
			// IllegalStateException, as in getIssuer.
			if (certificate.getIssuer().getBaseCertificateIssuer()==null)
			{
				return null;
			}			
			return certificate.getIssuer().getBaseCertificateIssuer()[0];
		}
		catch(Exception e)
		{
			IllegalStateException ret=new IllegalStateException("Unable to encode issuer");
			ret.initCause(e);
			throw ret;
		}
    }
    
    /**
     * Getter for the issuer entity PKC issuer
     * 
     * @return the issuer
     * @throws IllegalStateException unable to decode issuer
     */
    public Principal[] getIssuerPKCIssuerPrincipals()
    throws IllegalStateException
    {
		try
		{
			return certificate.getIssuer().getBaseCertificateIssuer();			
		}
		catch(Exception e)
		{
			IllegalStateException ret=new IllegalStateException("Unable to encode issuer");
			ret.initCause(e);
			throw ret;
		}
    }
    
    /**
     * Determines if the PKC matches the issuer
     * 
     * @param certificate the certificate to verify
     * 
     * @return true if the certificate suite for the issuer
     */
    public boolean matchIssuerPKC(X509Certificate certificate)
    {
    	return this.certificate.getIssuer().match(certificate);    	
    }
    
    /**
     * Finds issuer PKC in a collection, first by the Authority Key ID,
     * then by matching the issuer
     * 
     * @param certificates the collection of candidate issuer PKC
     * 
     * @return the issuer PKC
     * @throws ClassCastException wrong items in collection
     */
    public X509Certificate searchForIssuerPKC(Collection certificates) 
    throws ClassCastException
    {
    	if (certificates==null || certificates.size()==0)
    	{
    		return null;
    	}
    	X509Certificate ret=null;    	

    	//Loading Authority Key ID if exists
    	byte[] authkeyid=null;
    	if (this.getAuthorityKeyIdentifier()!=null)
    	{
	    	Vector lsm=this.getAuthorityKeyIdentifier();
	    	int i=0,count=lsm.size();
	    	// Only the first byte[] element of the authority key identifier is used as the key ID.
	    	// Other element types in the vector are skipped, and if none is a byte[] the search
	    	// falls back to issuer matching alone.
	    	while(i<count)
	    	{
	    		if (lsm.elementAt(i) instanceof byte[])
	    		{
	    			authkeyid=(byte[])(lsm.elementAt(i));
	    			break;
	    		}
	    		i++;
	    	}
    	}
    	
    	Iterator it=certificates.iterator();
    	
    	while(it.hasNext())
    	{
    		// A non-X509Certificate element throws ClassCastException when it is reached, possibly
    		// after earlier elements were already examined.
    		X509Certificate cert=(X509Certificate)it.next();
    		if (authkeyid!=null)
    		{
    			byte[] subkeyid=hu.telvilia.jce.provider.addendum.Util.GetSubjectKeyIdentifier(cert);
    			if (subkeyid!=null)
    			{
    				boolean issame=MessageDigest.isEqual(authkeyid,subkeyid);
    				if (issame)
    				{
    					return cert;
    				}
    			}    			
    		}
    		if (ret==null && this.matchIssuerPKC(cert))
    		{
    			ret=cert;
    			if (authkeyid==null)
    			{
    				break;
    			}
    		}
    	}
    	
    	return ret;     	
    }    
}
