/*
 * Holds the data to be embedded and signed as an in-memory byte array, along with its digest
 * algorithm URI, reference ID, MIME type, file name, data object format, commitment type and
 * timestamp flag. Every construction path (file, stream, byte array or another instance) runs
 * loadData, which drains the input into Data and sets DigestAlgURI, MimeType and FileName
 * together. The longer overloads delegate to the shorter ones and then add the reference ID and
 * digest algorithm. Callers read the bytes back as the array itself, as a fresh stream, or written
 * to a file.
 */
package hu.telvilia.cryptosigno.api.a2.xml.objects;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data embedded in the signature, read fully into memory when constructed.
 */
public class InsideToBeSignedInfo implements WithDataObjectFormat, WithCommitmentTypeIndication, WithDataObjectsTimeStamp
{
    /**
     * Read chunk size: 16 * 1024 = 16384 bytes.
     */
    public final static int BUFFER_SIZE = 16 * 1024;
    
    /**
     * Always built by loadData from a new ByteArrayOutputStream, so it is never the array a caller
     * passed in; an empty input gives a zero-length array rather than null.
     */
    protected byte[] Data;
    /**
     * Null means no algorithm was chosen; a non-null value normally comes from CheckDigestAlgURI,
     * but the copy constructor copies it from the source without that check.
     */
    protected String DigestAlgURI;
    protected String ReferenceId;
    /**
     * Set only from File.getName() in the file constructors, from the source in the copy
     * constructor, or through setFileName.
     */
    protected String FileName;
    protected String MimeType;
    
    /**
     * Stays null until setDataObjectFormat is called, unless it is copied from another instance.
     */
    protected DataObjectFormat DataObjectFormat;
    protected CommitmentTypeIndication CommitmentTypeIndication;
    /**
     * False by default; of the constructors, only the copy constructor sets it.
     */
    protected boolean IncludeInDataObjectsTimeStamp;
    
    public InsideToBeSignedInfo(File file, String mimeType)
    throws IOException
    {
        if (null == file)
        {
            throw new NullPointerException("null file");
        }

        this.DigestAlgURI = null;
        
        // Only the last path element is kept as the file name; streams and byte arrays leave
        // FileName null.
        FileInputStream fis = new FileInputStream(file);
        // The file stream opened here is closed in the finally block whether or not loadData
        // throws.
        try
        {
            this.loadData(fis,
                          mimeType,
                          file.getName());
        } finally {
            fis.close();
        }
    }
    
    public InsideToBeSignedInfo(File file, String mimeType, String referenceId)
    throws IOException
    {
        // ReferenceId is assigned after delegation, and DigestAlgURI remains null as loadData left
        // it.
        this(file, mimeType);
        
        this.ReferenceId = referenceId;
    }

    public InsideToBeSignedInfo(File file, String mimeType, String referenceId, String digestAlgURI)
    throws IOException
    {
        // The digest URI is set after this(...) because loadData resets it to null; setting it
        // earlier would be wiped out.
        this(file, mimeType);
        
        this.ReferenceId = referenceId;
        this.setDigestAlgURI(digestAlgURI);
    }

    public InsideToBeSignedInfo(InputStream is, String mimeType)
    throws IOException
    {
        if (null == is)
        {
            throw new NullPointerException("null is");
        }

        // The caller's stream is read to its end but not closed here, so closing it remains the
        // caller's job.
        this.loadData(is,
                      mimeType,
                      null);
    }
    
    public InsideToBeSignedInfo(InputStream is, String mimeType, String referenceId)
    throws IOException
    {
        this(is, mimeType);
        
        this.ReferenceId = referenceId;
    }
    
    public InsideToBeSignedInfo(InputStream is, String mimeType, String referenceId, String digestAlgURI)
    throws IOException
    {
        this(is, mimeType);
        
        this.ReferenceId = referenceId;
        this.setDigestAlgURI(digestAlgURI);
    }
    
    public InsideToBeSignedInfo(byte[] data, String mimeType)
    throws IOException
    {
        if (null == data)
        {
            throw new NullPointerException("null data");
        }

        // The bytes are copied through the stream, so later changes to the caller's array do not
        // affect Data.
        this.loadData(new ByteArrayInputStream(data),
                      mimeType,
                      null);
    }
    
    public InsideToBeSignedInfo(byte[] data, String mimeType, String referenceId)
    throws IOException
    {
        this(data, mimeType);
        
        this.ReferenceId = referenceId;
    }
    
    public InsideToBeSignedInfo(byte[] data, String mimeType, String referenceId, String digestAlgURI)
    throws IOException
    {
        this(data, mimeType);
        
        this.ReferenceId = referenceId;
        this.setDigestAlgURI(digestAlgURI);
    }

    /**
     * Builds an independent copy: the bytes are buffered again through loadData, the strings are
     * copied, and the format and commitment objects go through their own copy constructors.
     */
    public InsideToBeSignedInfo(InsideToBeSignedInfo insideToBeSignedInfo)
    throws IOException
    {
        String mimeType = null;
        if (null != insideToBeSignedInfo.MimeType)
        {
            mimeType = new String(insideToBeSignedInfo.MimeType);
        }
    
        String fileName = null;
        if (null != insideToBeSignedInfo.FileName)
        {
            fileName = new String(insideToBeSignedInfo.FileName);
        }
        
        // Reusing loadData gives this instance its own Data array, so changing the bytes of either
        // instance does not affect the other.
        this.loadData(new ByteArrayInputStream(insideToBeSignedInfo.Data),
                      mimeType,
                      fileName);
        
        if (null != insideToBeSignedInfo.ReferenceId)
        {
            this.ReferenceId = new String(insideToBeSignedInfo.ReferenceId);
        }
        
        // Copied after loadData, which clears it, so the source's value survives; it is taken as
        // stored without passing through CheckDigestAlgURI again.
        if (null != insideToBeSignedInfo.DigestAlgURI)
        {
            this.DigestAlgURI = new String(insideToBeSignedInfo.DigestAlgURI);
        }
        
        if (null != insideToBeSignedInfo.DataObjectFormat)
        {
            this.DataObjectFormat = new DataObjectFormat(insideToBeSignedInfo.DataObjectFormat);
        }
        
        if (null != insideToBeSignedInfo.CommitmentTypeIndication)
        {
            this.CommitmentTypeIndication = new CommitmentTypeIndication(insideToBeSignedInfo.CommitmentTypeIndication);
        }
        
        this.IncludeInDataObjectsTimeStamp = insideToBeSignedInfo.IncludeInDataObjectsTimeStamp;
    }
    
    /**
     * Reads the stream to its end, so the whole input must fit in memory. The mime type may be
     * null; it is not checked.
     */
    private void loadData(InputStream is,
                          String mimeType,
                          String fileName)
    throws IOException
    {
        BufferedInputStream bis = new BufferedInputStream(is);
    
        // The chunk is reused for every read, and only the first chunkLen bytes of each read are
        // written. For example, a 40000-byte input may arrive as reads of 16384, 16384 and 7232
        // bytes, and baos ends up holding exactly 40000 bytes with no leftovers from earlier
        // reads.
        byte[] chunk = new byte[InsideToBeSignedInfo.BUFFER_SIZE];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int chunkLen = 0;
       
        // A zero-length input returns -1 on the first read, so the loop body never runs and Data
        // becomes an empty array.
        while ((chunkLen = bis.read(chunk)) != -1)
        {
            baos.write(chunk, 0, chunkLen);
        }
        
        this.Data = baos.toByteArray();

        // Every load resets the digest algorithm; constructors that take one set it afterwards.
        this.DigestAlgURI = null;
        this.MimeType = mimeType;
        this.FileName = fileName;
    }
  
    public byte[] getData()
    {
        // This is the internal array, not a copy; changing it changes the data to be signed.
        return this.Data;
    }
    
    /**
     * <p>Returns with ByteArrayInputStream, holding the Data.</p>
     * 
     * @return InputStream
     */
    public InputStream getInputStream()
    {
        // Each call gives a fresh stream positioned at the start of the data.
        return new ByteArrayInputStream(this.Data);
    }
    
    public void saveToFile(File file)
    throws IOException
    {
        // Starts from a new stream over Data on each call, so repeated calls write the same bytes.
        Util.SaveToFile(this.getInputStream(), file);
    }

    /**
     * A null argument clears the algorithm. Otherwise the stored value is whatever
     * CheckDigestAlgURI returns, not the argument itself.
     */
    public void setDigestAlgURI(String digestAlgURI)
    {
        if (null != digestAlgURI)
        {
            this.DigestAlgURI = XMLSignatureFactory.CheckDigestAlgURI(digestAlgURI);
        } else {
            this.DigestAlgURI = null;
        }
    }
    
    public String getDigestAlgURI()
    {
        return this.DigestAlgURI;
    }
    
    public void setReferenceID(String referenceId)
    {
        this.ReferenceId = referenceId;
    }
    
    public String getReferenceID()
    {
        return this.ReferenceId;
    }
    
    /**
     * No check is made. This replaces the MIME type given at construction and is kept apart from
     * any MIME type held in DataObjectFormat.
     */
    public void setMimeType(String mimeType)
    {
        this.MimeType = mimeType;
    }

    public String getMimeType()
    {
        return this.MimeType;
    }
    
    public void setFileName(String fileName)
    {
        this.FileName = fileName;
    }

    public String getFileName()
    {
        return this.FileName;
    }
    
    @Override
    public String toString()
    {
        StringBuffer strBuff = new StringBuffer();
        
        strBuff.append("[InsideToBeSignedInfo:");
        strBuff.append(" Data=");
        
        // If Data is null, the length access throws and is swallowed, leaving "Data=" with no
        // value.
        try
        {
            strBuff.append(this.Data.length + " bytes");
        } catch (Exception ex) {
        }
        
        // The fields are appended whether or not they are null, so unset values show as "null".
        strBuff.append(",DigestAlgURI=" + this.DigestAlgURI);
        strBuff.append(",ReferenceId=" + this.ReferenceId);
        strBuff.append(",MimeType=" + this.MimeType);
        strBuff.append(",FileName=" + this.FileName);
        strBuff.append(",DataObjectFormat=" + this.DataObjectFormat);
        strBuff.append(",CommitmentTypeIndication=" + this.CommitmentTypeIndication);
        strBuff.append("]");
        
        return strBuff.toString();
    }

    /**
     * Stores the reference as given; a null here removes any format that was set or copied.
     */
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
