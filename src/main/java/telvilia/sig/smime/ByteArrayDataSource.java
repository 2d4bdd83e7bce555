package telvilia.sig.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMultipart;

/**
 * Internal class used for representing bytes as a <CODE>DataHandler</CODE>
 * This class is used for attaching the results of the S/MIME sign and
 * encryption operations.
 * <BR><BR>
 * This is built on the DataSource interface, which is part of the
 * JavaBeans Activation framework.
 */
public class ByteArrayDataSource
    implements DataSource
{
    
    private byte[] data = null;
    private String contentType = null;
    private int offset = 0;
    private int flags = 0;
    private String name = null;
    
    /**
     * Constructor that takes the bytes of an entire multipart
     */
    public ByteArrayDataSource(MimeMultipart attachedBodyPart)
    throws IOException, MessagingException    
    {
        /*
         * Unencoded, we want to set the bytes of the entire body part...
         */
        flags = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        attachedBodyPart.writeTo(baos);
        setContent(baos.toByteArray(), attachedBodyPart.getContentType());
    }
    
    /**
     * Constructor that reads the content type from the leading headers
     * and uses the bytes after them as the data
     */
    public ByteArrayDataSource(byte[] data)
    throws MessagingException
    {
        flags = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        InternetHeaders headers = new InternetHeaders(bais);
        
        String type = headers.getHeader("Content-Type", null);
        if(type == null)
        {
            type = "text/plain; charset=us-ascii";
        }
        setContentAt(data, type, data.length - bais.available());
    }
    
    /**
     * Constructor that takes the data and content type
     */
    public ByteArrayDataSource(byte[] data, String contentType)
    {
        flags = 0;
        setContent(data, contentType);
    }

    /**
     * Return the content type
     */
    public java.lang.String getContentType()
    {
        return contentType;
    }
    
    /**
     * Return an input stream from the data source
     */
    public java.io.InputStream getInputStream() throws java.io.IOException
    {
        return new ByteArrayInputStream(data, offset, data.length - offset);
    }
    
    /**
     * Set the name of this data source
     */        
    public void setName(String name)
    {
        this.name = new String(name);
    }
    
    /**
     * Returns the optional name fo this data source
     */
    public java.lang.String getName()
    {
        if(name == null)
        {
            return "ByteArrayDataSource default name";
        }
        else
        {
            return name;
        }
    }
    
    /**
     * Return an output stream for this data source
     */
    public java.io.OutputStream getOutputStream() throws java.io.IOException
    {
        //Just throw an exception...
        throw new UnsupportedOperationException();
    }

    /**
     * Set the content
     */
    private void setContent(byte[] data, String contentType)
    {
        setContentAt(data, contentType, 0);
    }
    
    /**
     * Set the content.
     */
    private void setContentAt(byte[] data, String contentType, int offset)
    {
        this.data = data;
        this.contentType = contentType;
        this.offset = offset;
    }
}
