package telvilia.sig.smime.activation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

import telvilia.sig.smime.EnvelopedBodyPart;
import telvilia.sig.smime.SignedBodyPart;

/**
 * Defines an EnvelopedBodyPartDataContentHandler
 *
 */
public class EnvelopedBodyPartDataContentHandler
  implements DataContentHandler {
  private static DataFlavor[] flavors = null;
  // Initialize the class flavors
  static {
    try {
      // A list of all flavors supported by this data content handler.
      flavors = new DataFlavor[2];
      flavors[0] = new DataFlavor("application/x-pkcs7-mime");
      flavors[1] = new DataFlavor("application/pkcs7-mime");

    } catch (ClassNotFoundException e) {
      throw new RuntimeException("??? " + e.getMessage());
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
      InputStream in = dc.getInputStream();
      // read the content block by block
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[2048];
      int len = 0;
      while ((len = in.read(buf)) != -1)
        baos.write(buf, 0, len);
      in.close();
      
	// signed-data content types yield a signed body part,
	// anything else is treated as enveloped
	if (dc.getContentType().indexOf("signed-data")!=-1)
		return new SignedBodyPart(baos.toByteArray(), dc.getContentType());
	else
		 return new EnvelopedBodyPart(baos.toByteArray(), dc.getContentType());
    } catch (MessagingException me) {
      throw new IOException(
        "Unable to create new EnvelopedBodyPart: " + me);
    } // try
  } /* getContent() */

  // Return the content if the flavor is supported
  public Object getTransferData(DataFlavor df, DataSource dc)
    throws IOException, UnsupportedFlavorException {
    if (df.equals(flavors[0]))
      return (getContent(dc));
    else if (df.equals(flavors[1]))
      return (getContent(dc));

    throw new UnsupportedFlavorException(df);
  } /* getTransferData() */

  // Return the DataFlavors for this <code>DataContentHandler</code>.
  // @return The DataFlavors.
  public DataFlavor[] getTransferDataFlavors() {
    return flavors;
  } /* getTransferDataFlavors() */

  // Convert the object to a byte stream of the specified MIME type (mimeType)
  // and write it to the output stream
  // @param content - the object to be converted
  // @param mimeType - define the desired MIME representation
  // @param os -  the output stream to which to write
  public void writeTo(Object content, String mimeType, OutputStream os)
    throws IOException {
    try {
      ((EnvelopedBodyPart) content).writeTo(os);
    } catch (MessagingException me) {
      throw new IOException("Unable to write EnvelopedBodyPart: " + me);
    } // try
  } /* writeTo() */

} /* EnvelopedBodyPartDataContentHandler() */
