/*
 * Holds a binary value as one byte array and fills it from an array, another instance, an input
 * stream, a JDBC Blob or a byte buffer. The copy, stream, Blob and buffer constructors build a new
 * array, while the array constructor and setBytes keep the caller's array.
 */
package telvilia.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;

public class BlobData implements Serializable
{
    // Public and package public methods
    public BlobData()
    {
        Data=null;
    }
    /**
     * Deep copy: the new array is independent of other's, element by element. other.Data must not
     * be null, or reading its length throws NullPointerException.
     */
    public BlobData(BlobData other)
    {
        Data=new byte[other.Data.length];
        int n=other.Data.length;
        for (int i=0;i<n;i++)
        {
            Data[i]=other.Data[i];
        }
    }
    public BlobData(byte[] data) {Data=data;}
    /**
     * The stream is read to its end but never closed here, so the caller keeps ownership of it.
     */
    public BlobData(InputStream is) throws IOException
    {
        // Reads the stream in buffered chunks until its end.
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        byte[] buffer=new byte[4096];
        int bytesread=0;
        while ((bytesread=is.read(buffer)) != -1)
        {
            baos.write(buffer,0,bytesread);
        }
        Data=baos.toByteArray();
    }
    public BlobData(Blob blob) throws Exception
    {
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        byte[] buffer=new byte[4096];
        int bytesread=0;
        // try-with-resources closes the Blob's stream even when a read fails.
        try (InputStream is=blob.getBinaryStream())
        {
            while ((bytesread=is.read(buffer)) != -1)
            {
                baos.write(buffer,0,bytesread);
            }
        }
        Data=baos.toByteArray();
    }
    public BlobData(ByteArrayOutputStream baos)
    {
        Data=baos.toByteArray();
    }
    /**
     * Stores the reference as given, so later changes to the caller's array show up here, and
     * getBytes hands back that same array.
     */
    public void setBytes(byte[] data) {Data=data;}
    public byte[] getBytes() {return Data;}
    public int length()
    {
        // A missing array reads as length zero, which matches the null case in toString.
        if (Data==null) return 0;
        return Data.length;
    }
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        sb.append("{BlobData: ");
        if (Data==null) sb.append("null");
        else {sb.append(Data.length);sb.append(" bytes.");}
        sb.append("}");
        return sb.toString();
    }
    
    byte[] Data; // Serialisable
}
