package telvilia.tsa.asn.x509;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.DerCodec;
import telvilia.tsa.asn.SequenceType;
import telvilia.tsa.asn.common.ChoiceOfTime;

/**
 * This class represents an entry from an X.509 Certificate Revocation List.
 */
public class RevokedCertificate extends X509CRLEntry
{
    private BigInteger serialNumber;
    private ChoiceOfTime revocationDate;
    private X509Extensions extensions;

    /**
     * Constructs an empty RevokedCertificate; used by clone.
     */
    RevokedCertificate()
    {
    }
    
    /**
     * Constructs a RevokedCertificate with given serial number and date
     * without extensions.
     *
     * @param serial the serial number of the revoked certificate
     * @param date the date of the revocation
     */
    public RevokedCertificate(BigInteger serial, Date date)
    {
        serialNumber = serial;
        revocationDate = new ChoiceOfTime(date, true);
    }
    
    /**
     * Constructs a RevokedCertificate based on a (revoked) X.509 certificate
     *
     * @param certificate the revoked certificate
     * @param date the date of the revocation
     */
    public RevokedCertificate(X509Certificate2 certificate, Date date)
    {
        // Only the serial number is taken from the certificate; the revocation date comes from the
        // caller.
        serialNumber = certificate.getSerialNumber();
        revocationDate = new ChoiceOfTime(date, true);
    }
    
    /**
     * Constructs a RevokedCertificate from its ASN.1 sequence.
     *
     * @param tlv the sequence holding serial number, date and optional extensions
     * @throws CRLException if decoding fails.
     */
    public RevokedCertificate(Asn1Type tlv) throws CRLException
    {
        try
	    {
	        // The first component must be the serial number as an INTEGER, and its decoded value
	        // is cast straight to BigInteger; any other value type throws ClassCastException,
	        // which is not turned into CRLException.
	        serialNumber = (BigInteger) tlv.getComponentAt2(0).getValue();
	        revocationDate = new ChoiceOfTime(tlv.getComponentAt2(1));

	        // Extensions are the optional third component; any components after index 2 are
	        // ignored.
	        if (tlv.getComponentCount2() > 2)
	        {
	            extensions = new X509Extensions(tlv.getComponentAt2(2));
	        }
	    }
	    catch(X509Exception e)
	    {
	        // Only the message is carried into the CRLException; the original exception is not
	        // attached as its cause.
	        throw new CRLException(e.getMessage());
	    }
	    catch(CodingException e) 
        {
            throw new CRLException(e.getMessage());
        }
    }
    
    public boolean removeExtension(Asn1ObjectIdentifier oid)
    { 
        if (extensions == null)
   	        return false;
   	    return extensions.removeExtension(oid);
    }
    
    public void removeAllExtensions()
    {
        if (extensions != null)
   	        extensions.removeAllExtensions();
    }
    
    /**
     * Lists all extensions.
     *
     * @return A list of all extensions, or null if there are none
     */
    public Enumeration listExtensions()
    {
        // Returns null, not an empty enumeration, while no extensions object exists.
        if (extensions == null)
            return null;
        return extensions.listExtensions();
    }
    
    public boolean hasUnsupportedCriticalExtension()
    {
        if (extensions == null)
            return false;
        
        return extensions.hasUnsupportedCriticalExtension();
    }
    
    public boolean hasExtensions()
    {
        if (extensions == null)
            return false;
        
        return extensions.hasExtensions();
    }
    
    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }
    
    public Date getRevocationDate()
    {
        return revocationDate.getDate();
    }
    
    public Set getNonCriticalExtensionOIDs()
    {
        if (extensions == null)
   	        return null;
   	    return extensions.getNonCriticalExtensionOIDs();
    }
    
    public Set getCriticalExtensionOIDs()
    {
        if (extensions == null)
   	        return null;
   	    return extensions.getCriticalExtensionOIDs();
    }
    
    public byte[] getExtensionValue(String oid)
    {
        if (extensions == null)
   	        return null;
   	    return extensions.getExtensionValue(oid);
    }
    
    
    public V3Extension getExtension(Asn1ObjectIdentifier oid)
        throws X509ExtensionException
    {
        if (extensions == null)
   	        return null;
   	    return extensions.getExtension(oid);
    }
    
    public byte[] getEncoded() throws CRLException
    {
        return DerCodec.encodeToBytes(toAsn1Sequence());
    }
    
    public int getExtensionCount()
    {
        if (extensions == null)
            return 0;
        else
            return extensions.getExtensionCount();
    }
     
    /**
     * Copies this entry by re-decoding its encoding; if that fails, the copy
     * shares this entry's serial number, date and extensions.
     */
    public Object clone()
    {
        try
	    {
            // The copy is rebuilt from a freshly encoded sequence, so it gets its own extensions
            // object and later changes to either entry do not reach the other.
            return new RevokedCertificate(toAsn1Sequence());
	    }
	    catch(Exception e)
	    {
	        RevokedCertificate rc = new RevokedCertificate();
	        rc.serialNumber = this.serialNumber;
	        rc.revocationDate = this.revocationDate;
	        rc.extensions = this.extensions;
	        return rc;
	    }
    }

    public void addExtension(V3Extension ext) throws X509Exception
    {
        // The extensions object is created only on the first add, so an entry that never had
        // extensions keeps returning null or 0 from the getters below.
        if (extensions == null)
            extensions = new X509Extensions();
        
        extensions.addExtension(ext);
    }
    
    public Asn1Type toAsn1Sequence() throws CRLException
    {
        SequenceType tlv = null;
        try 
        {
	        tlv = new SequenceType();
	        tlv.addComponent2(new Asn1Integer(serialNumber));
	        tlv.addComponent2(revocationDate.getAsn1Object());
	        // Components are written in the order serial, date, extensions, matching the indices
	        // 0, 1, 2 that the decoding constructor reads. An extensions object emptied by
	        // removeAllExtensions is left out of the encoding.
	        if (extensions != null && extensions.hasExtensions())
	            tlv.addComponent2(extensions.toAsn1Object());
		}
		catch (X509Exception e)
		{
		    throw new CRLException(e.getMessage());
		}
            
        return tlv;
    }
    
    /**
     * Describes this revoked certificate.
     * @param verbose whether to print the extensions themselves or only their count
     * @return The text description
     */
    public String describe(boolean verbose)
    {   
        StringBuffer buf = new StringBuffer();
        buf.append("RevokedCertificate: ");
        buf.append("SerialNumber: ");
        buf.append(serialNumber);
        buf.append("\n");
        buf.append("RevocationDate: ");
        buf.append(revocationDate.getDate());
        buf.append("\n");
         
        // This is false both when there is no extensions object and when the object reports none,
        // so the count line is never printed as zero from a null object.
        if (hasExtensions()) 
        {
	        if (verbose)
	        {
                buf.append(extensions);
	        }
	        else
	        {
	            buf.append("Extensions: ");
	            buf.append(extensions.getExtensionCount());
                buf.append("\n");
	        }
        } 
        else 
        {
            buf.append("\n");
        }
         
        return buf.toString();
    }
    
    public String toString() {
        return describe(false);
    }

    
}
