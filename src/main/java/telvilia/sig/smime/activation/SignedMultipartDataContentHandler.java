package telvilia.sig.smime.activation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

import telvilia.sig.smime.SignedMultipart;

/**
 * Defines a SignedMultipartDataContentHandler
 *
 */
public class SignedMultipartDataContentHandler implements DataContentHandler {
    
    private static DataFlavor[] flavors = null;
    // Initialize the class flavors
    static {
	try {
	    // A list of all flavors supported by this data content handler.
	    flavors = new DataFlavor[1];
	    flavors[0] = new DataFlavor("multipart/signed");
	} catch (ClassNotFoundException e) {
	    throw new RuntimeException("??? "+e.getMessage());
	}
    }
    
    /**
     * Return the contents as a typed object 
     * Similar function to getTransferData(DataFlavor, DataSource)
     * 
     * @param dc
     * @return Object
     * @throws IOException
     */
    public Object getContent(DataSource dc) throws IOException {
	try {
	    return new SignedMultipart(dc);
	} catch (MessagingException me)  {
	    throw new IOException("Unable to create new SignedMultipart: "+me);
	} // try
    } /* getContent() */

    /**
     * Return the content if the flavor is supported, null otherwise
     */
    public Object getTransferData(DataFlavor df, DataSource ds) 
	throws IOException, UnsupportedFlavorException	{
	if (df.equals(flavors[0])) 
	    return( getContent(ds) );
	else
	    return null;
    } /* getTransferData() */
    
    /**
     * Return the DataFlavors for this <code>DataContentHandler</code>.
     * @return The DataFlavors.
     */
    public DataFlavor[] getTransferDataFlavors() {
	return flavors;        
    }
    
    /**
     * Convert the object to a byte stream of the specified MIME type (mimeType)
     * and write it to the output stream
     * @param content - the object to be converted
     * @param mimeType - define the desired MIME representation
     * @param os -  the output stream to which to write
     */
    public void writeTo(Object content, String mimeType, OutputStream os) 
	throws IOException {
	try {
	    ((SignedMultipart)content).writeTo(os);
	} catch (MessagingException me)  {
	    throw new IOException("Unable to write SignedMultipart: "+me);
	} // try
    } /* writeTo() */
    
} /* SignedMultipartDataContentHandler() */
