/*
 * Describes a detached data object signed by reference: the URI written into the reference,
 * optional transforms, digest algorithm URI and reference ID, plus the same format, commitment
 * type and time-stamp attributes as AnyElement. Constructors first fix the reference URI,
 * rewriting file: URIs and File arguments through Util helpers, and then call initFields for the
 * three reference settings; the original input is kept in ProvidedURI or ProvidedFile. After
 * construction, addTransform creates the transform list lazily and setDigestAlgURI passes the URI
 * through XMLSignatureFactory.CheckDigestAlgURI, whereas constructors store the digest URI
 * unchecked.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignature;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;

import java.io.File;
import java.net.URISyntaxException;

public class DetachedToBeSignedInfo implements WithDataObjectFormat, WithCommitmentTypeIndication, WithDataObjectsTimeStamp
{
    /**
     * URI used for the reference; for file: input and File arguments it is the form produced by
     * Util.ToURI, otherwise the string as passed.
     */
    protected String ReferenceURI;
    /**
     * The string exactly as the caller supplied it, before any rewriting; stays null when the
     * object is built from a File or through the XMLSignature constructor.
     */
    protected String ProvidedURI;
    /**
     * Set only by the File constructor and carried over by the copy constructor; null otherwise.
     */
    protected File ProvidedFile;
    /**
     * Passed to Util.ToURI to choose how the file path is rendered; the referenceId constructor
     * fixes it to false.
     */
    protected boolean IsFullPath;
    protected Transforms Transforms; // referencebe csak ha ehhez nyúlunk, akkor jön létre
    protected String DigestAlgURI;
    protected String ReferenceId;

    protected DataObjectFormat DataObjectFormat;
    protected CommitmentTypeIndication CommitmentTypeIndication;
    protected boolean IncludeInDataObjectsTimeStamp;
    
    public DetachedToBeSignedInfo(String referenceURI,
                                  boolean isFullPath,
                                  Transforms transforms,
                                  String digestAlgURI,
                                  String referenceId)
    throws NullPointerException, URISyntaxException
    {
        if (null == referenceURI)
        {
            throw new NullPointerException("null referenceuri");
        }
      
        // The prefix test is case-sensitive, so a URI starting with FILE: is stored verbatim. For
        // file:/data/a.xml the scheme is stripped, a File is built from the rest and Util.ToURI
        // turns it back into a URI according to isFullPath; an http URI skips this and is stored
        // as is.
        if (referenceURI.startsWith("file:"))
        {
            String filePath = Util.RemoveFileSchemeFromURI2(referenceURI);
            this.ReferenceURI = Util.ToURI(new File(filePath), isFullPath);
        } else {
            this.ReferenceURI = referenceURI;
        }
        
        // ProvidedURI keeps the unrewritten input even when ReferenceURI was rebuilt above.
        this.ProvidedURI = referenceURI;
        this.ProvidedFile = null;
        this.IsFullPath = isFullPath;

        this.initFields(transforms,
                        digestAlgURI,
                        referenceId);
    }
    
    public DetachedToBeSignedInfo(String referenceURI,
                                  boolean isFullPath)
    throws NullPointerException, URISyntaxException
    {
        this(referenceURI, isFullPath, null, null, null);
    }
    
    public DetachedToBeSignedInfo(String referenceURI,
                                  String referenceId)
    throws NullPointerException, URISyntaxException
    {
        if (null == referenceURI)
        {
            throw new NullPointerException("null referenceuri");
        }
        
        // No file: rewriting here, unlike the five-argument constructor, so a file: URI is stored
        // exactly as given.
        this.ReferenceURI = referenceURI;
        this.ProvidedURI = referenceURI;
        this.ProvidedFile = null;
        this.IsFullPath = false;

        this.initFields(null,
                        null,
                        referenceId);
    }
    
    public DetachedToBeSignedInfo(File file,
                                  boolean isFullPath)
    throws NullPointerException, URISyntaxException
    {
        if (null == file)
        {
            throw new NullPointerException("null file");
        }
        
        // Util.ToURI can throw URISyntaxException, which propagates out of the constructor.
        this.ReferenceURI = Util.ToURI(file, isFullPath);
        this.ProvidedURI = null;
        this.ProvidedFile = file;
        this.IsFullPath = isFullPath;
        
        this.initFields(null, null, null);
    }
    
    public DetachedToBeSignedInfo(XMLSignature xmlSignature,
                                  String referenceURI,
                                  boolean isFullPath,
                                  Transforms transforms,
                                  String digestAlgURI,
                                  String referenceId)
    throws NullPointerException, URISyntaxException
    {
        // The reference URI is stored as given, without the file: rewriting of the other
        // constructors; ProvidedURI and ProvidedFile keep their default null.
        this.ReferenceURI = referenceURI;
        this.IsFullPath = isFullPath;
        
        this.initFields(transforms,
                        digestAlgURI,
                        referenceId);
    }
    
    public DetachedToBeSignedInfo(DetachedToBeSignedInfo detachedToBeSignedInfo)
    throws URISyntaxException
    {
        this.ReferenceURI = new String(detachedToBeSignedInfo.ReferenceURI);
        // ProvidedURI and ProvidedFile are shared rather than copied; String and File are both
        // immutable in Java.
        this.ProvidedURI = detachedToBeSignedInfo.ProvidedURI;
        this.ProvidedFile = detachedToBeSignedInfo.ProvidedFile;
        this.IsFullPath = detachedToBeSignedInfo.IsFullPath;
        this.IncludeInDataObjectsTimeStamp = detachedToBeSignedInfo.IncludeInDataObjectsTimeStamp;
        
        // initFields must run before the field copies below, because running it afterwards would
        // overwrite the copied transforms, digest URI and reference ID with null; it leaves the
        // time-stamp flag set above untouched.
        this.initFields(null, null, null);

        this.Transforms = null;
        if (null != detachedToBeSignedInfo.Transforms)
        {
            this.Transforms = new Transforms(detachedToBeSignedInfo.Transforms);
        }
        
        if (null != detachedToBeSignedInfo.DigestAlgURI)
        {
            this.DigestAlgURI = new String(detachedToBeSignedInfo.DigestAlgURI);
        }
        
        if (null != detachedToBeSignedInfo.ReferenceId)
        {
            this.ReferenceId = new String(detachedToBeSignedInfo.ReferenceId);
        }
        
        if (null != detachedToBeSignedInfo.DataObjectFormat)
        {
            this.DataObjectFormat = new DataObjectFormat(detachedToBeSignedInfo.DataObjectFormat);
        }
        
        if (null != detachedToBeSignedInfo.CommitmentTypeIndication)
        {
            this.CommitmentTypeIndication = new CommitmentTypeIndication(detachedToBeSignedInfo.CommitmentTypeIndication);
        }
    }
          
    /**
     * Common tail of the constructors; it stores the three values without validation, so a digest
     * URI given here bypasses the CheckDigestAlgURI test that setDigestAlgURI applies.
     */
    private void initFields(Transforms transforms,
                            String digestAlgURI,
                            String referenceId)
    {
        // transforms
        this.Transforms = transforms;
        
        // digest algorithm      
        if (null != digestAlgURI)
        {
            this.DigestAlgURI = digestAlgURI;
        } else {
            this.DigestAlgURI = null;
        }
        
        // referenceid
        this.ReferenceId = referenceId;
    }
    
    public String getReferenceURI()
    {
        return this.ReferenceURI;
    }
    
    /**
     * Returns with the transforms.
     * 
     * @return Transforms
     */ 
    public Transforms getTransforms()
    {
        // May return null when no transforms were supplied or added, unlike
        // AnyElement.getTransforms.
        return this.Transforms;
    }
    
    /**
     * Add transform
     * 
     * @param algorithmURI
     */ 
    public void addTransform(String algorithmURI)
    {
        if (null == algorithmURI)
        {
            // A null algorithm is ignored silently: it neither creates the Transforms nor adds an
            // entry.
            return;
        }
        
        if (null == this.Transforms)
        {
            // Created on the first non-null addition, so the field stays null until then.
            this.Transforms = new Transforms();
        }
        
        this.Transforms.addTransform(algorithmURI);
    }
    
    /**
     * Set digest algorithm
     * 
     * @param digestAlgURI
     */    
    public void setDigestAlgURI(String digestAlgURI)
    {
        if (null != digestAlgURI)
        {
            // The value returned by CheckDigestAlgURI is what gets stored, and any exception it
            // throws propagates before the field changes.
            this.DigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(digestAlgURI);
        } else {
            this.DigestAlgURI = null;
        }
    }
    
    /**
     * Returns with the digest algorithm URI.
     * 
     * @return String
     */ 
    public String getDigestAlgURI()
    {
        return this.DigestAlgURI;
    }
    
    /**
     * Set ID attribute.
     * 
     * @param referenceId
     */    
    public void setReferenceID(String referenceId)
    {
        this.ReferenceId = referenceId;
    }
    
    /**
     * Returns with the ID attribute.
     * 
     * @return String
     */ 
    public String getReferenceID()
    {
        return this.ReferenceId;
    }
    
    @Override
    public String toString()
    {
        StringBuffer strBuff = new StringBuffer();
        
        // ProvidedURI, ProvidedFile and the time-stamp flag are left out of this text.
        strBuff.append("[DetachedToBeSignedInfo:");
        strBuff.append(" ReferenceURI=" + this.ReferenceURI);
        strBuff.append(",IsFullPath=" + this.IsFullPath);
        strBuff.append(",Transforms=" + this.Transforms);
        strBuff.append(",DigestAlgURI=" + this.DigestAlgURI);
        strBuff.append(",ReferenceId=" + this.ReferenceId);
        strBuff.append(",DataObjectFormat=" + this.DataObjectFormat);
        strBuff.append(",CommitmentTypeIndication=" + this.CommitmentTypeIndication);
        strBuff.append("]");
        
        return strBuff.toString();
    }

    public void setDataObjectFormat(DataObjectFormat dataObjectFormat)
    {
        this.DataObjectFormat = dataObjectFormat;
    }
    
    public DataObjectFormat getDataObjectFormat()
    {
        return this.DataObjectFormat;
    }
    
    public void setCommitmentTypeIndication(CommitmentTypeIndication commitmentTypeIndication)
    {
        this.CommitmentTypeIndication = commitmentTypeIndication;
    }

    public CommitmentTypeIndication getCommitmentTypeIndication()
    {
        return this.CommitmentTypeIndication;
    }
    
    public void setIncludeInDataObjectsTimeStamp(boolean includeInDataObjectsTimeStamp)
    {
        this.IncludeInDataObjectsTimeStamp = includeInDataObjectsTimeStamp;
    }

    public boolean getIncludeInDataObjectsTimeStamp()
    {
        return this.IncludeInDataObjectsTimeStamp;
    }
}
