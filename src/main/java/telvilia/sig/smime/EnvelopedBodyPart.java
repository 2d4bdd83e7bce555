package telvilia.sig.smime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.IllegalWriteException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import telvilia.sig.asn.DecodeException;
import telvilia.sig.asn.EncodeException;

/**
 * This class is used to represent an interface for a <code>MimeBodyPart</code>
 * instance.
 * <BR><BR>
 * This <code>BodyPart</code> instance has a separate <code>ContentInfo</code>
 * there is a flag, <code>dirty</code> that states if this <code>BodyPart</code>
 * needs to be re-encrypted.  When a caller must retrieve data out of
 * this <code>BodyPart</code> the bytes are regenerated and the
 * underlying <code>BodyPart</code> is reparsed.
 */
public class EnvelopedBodyPart
    extends MimeBodyPart
{
    /**
     * This is the footer that will be added to all text portions of the
     * mime body parts.
     */
    private static final char[] footer =
    {
        '\n',
        '\n',
        'E',
        'n',
        'c',
        'r',
        'y',
        'p',
        't',
        'e',
        'd',
        ' ',
        'b',
        'y',
        ' ',
        'E',
        'x',
        'a',
        'm',
        'p',
        'l',
        'e',
        'S',
        'u',
        'i',
        't',
        'e',
        ' ',
        '2',
        '.',
        '0',
        '\n',
        'h',
        't',
        't',
        'p',
        ':',
        '/',
        '/',
        'w',
        'w',
        'w',
        '.',
        'v',
        'e',
        'n',
        'd',
        'o',
        'r',
        '.',
        'e',
        'x',
        'a',
        'm',
        'p',
        'l',
        'e'
    };
    
    /**
     * The underlying ContentInfo
     */
    private EnvelopedDataContentInfo contentInfo = null;

    /**
     * This represents the dirty flag being raised.
     */
    private boolean dirty = false;
    
    /**
     * This is set if this is a new part (one used for creating messages)
     */
    private boolean newPart = false;

    /**
     * Creates a raw <CODE>EnvelopedBodyPart</CODE> that is used for
     * decrypting data.
     */
    private EnvelopedBodyPart(String contentType)
        throws MessagingException
    {
        contentInfo = new EnvelopedDataContentInfo(contentType);
        try
        {
            this.setDataHandler(new DataHandler(contentInfo));
        }
        catch(IllegalWriteException okBecauseContentInfoIgnoresDataHandler)
        {
        }
        catch(IllegalStateException okBecauseContentInfoIgnoresTheByteStream)
        {
        }
        
        //set headers...
        this.setHeader("Content-Transfer-Encoding", "base64");
        this.setHeader("Content-Disposition", "attachment; filename=smime.p7m");
    }
    
    /**
     * Creates a raw <CODE>EnvelopedBodyPart</CODE>.  This is used for decrypting
     * data.
     * <BR><BR>
     * Uses the standard MIME type if requested, otherwise the "x-" variant.
     */
    private EnvelopedBodyPart(boolean compatibilityLevelStandard)
        throws MessagingException
    {
        this(
            compatibilityLevelStandard ?
                "application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"" :
                "application/x-pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\""
        );
    }
    
    /**
     * Creates an instance of this class from the <CODE>MimeBodyPart</CODE>
     * passed in.  This will parse this <code>BodyPart</code> into a <code>PKCS7Object</code>
     * and create a new <CODE>EnvelopedBodyPart</CODE> from that.
     */
    public EnvelopedBodyPart(MimeBodyPart mimeBodyPart)
        throws MessagingException
    {
        this(mimeBodyPart, false);
    }

    /**
     * Creates an instance of this class from the <CODE>MimeBodyPart</CODE>
     * passed in.  This will parse this <code>BodyPart</code> into a <code>PKCS7Object</code>
     * and create a new <CODE>EnvelopedBodyPart</CODE> from that.
     * <BR><BR>
     * If standard compatibility mode is specified, the MIME type will
     * be stripped <CODE>application/x-pkcs7-mime</CODE> to
     * <CODE>application/pkcs7-mime</CODE>
     */
    public EnvelopedBodyPart(MimeBodyPart mimeBodyPart, boolean compatibilityLevelStandard)
        throws MessagingException
    {
        this(compatibilityLevelStandard);
        
        /*
         * This must decode all of the headers, update the content by
         * adding the footer if it is "text/plain" or just generate
         * the bytes if it is not.
         */
        try
        {
            try
            {
                MimeUtils.updateHeaders(mimeBodyPart);
                
                String contentType = mimeBodyPart.getContentType();
                if(contentType.startsWith("text/"))
                {
                    //Update the content...
                    String content = (String)mimeBodyPart.getContent();
                    mimeBodyPart.setContent(content + new String(EnvelopedBodyPart.footer), mimeBodyPart.getContentType());
                }
            }
            catch(IOException ioe)
            {
                throw new MessagingException("Problem getting bytes from body part", ioe);
            }
            
            //Now, stuff the (CR)LF data into the contentInfo...
            contentInfo.setData(
                MimeUtils.getCrlfBytes(mimeBodyPart)
            );
            
            //Mark dirty...
            dirty = true;
            newPart = true;
        }
        catch(SMIMEException sce)
        {
            throw new MessagingException("Problem getting bytes from body part", sce);
        }
    }

    /**
     * Creates an instance of this class from the <CODE>MimeBodyPart</CODE>
     * passed in.  This will first generate the <code>MimeBodyPart</code> and then parse
     * this <code>BodyPart</code> into a <code>PKCS7Object</code>
     * and create a new <CODE>EnvelopedBodyPart</CODE> from that.
     * <BR><BR>
     * Defaults to compatibility MIME type.
     */
    public EnvelopedBodyPart(MimeMultipart mimeMultipart)
        throws MessagingException
    {
        this(mimeMultipart, false);
    }

    /**
     * Creates an instance of this class from the <CODE>MimeBodyPart</CODE>
     * passed in.  This will first generate the <code>MimeBodyPart</code> and then parse
     * this <code>BodyPart</code> into a <code>PKCS7Object</code>
     * and create a new <CODE>EnvelopedBodyPart</CODE> from that.
     * <BR><BR>
     * If standard compatibility mode is specified, the MIME type will
     * be stripped <CODE>application/x-pkcs7-mime</CODE> to
     * <CODE>application/pkcs7-mime</CODE>
     */
    public EnvelopedBodyPart(MimeMultipart mimeMultipart, boolean compatibilityLevelStandard)
        throws MessagingException
    {
        this(compatibilityLevelStandard);
            /*
             * This must decode all of the headers, update the content by
             * adding the footer if it is "text/plain" or just generate
             * the bytes if it is not.
             */
            try
            {
                //fix the bytes if necessary...
                if(!(mimeMultipart instanceof SignedMultipart))
                {
                    //Depth first - we need to fix the content and headers...
                    for(int i = 0; i < mimeMultipart.getCount(); i++)
                    {
                        MimeBodyPart bodyPart = (MimeBodyPart)mimeMultipart.getBodyPart(i);
                        MimeUtils.updateHeaders(bodyPart);
                        
                        String contentType = bodyPart.getContentType();
                        if(contentType.startsWith("text/"))
                        {
                            //Update the content...
                            String content = (String)bodyPart.getContent();
                            bodyPart.setContent(content + new String(EnvelopedBodyPart.footer), bodyPart.getContentType());
                        }
                    }
                }
            }
            catch(IOException ioe)
            {
                throw new MessagingException("Unable to translate the MimeMultipart into a MimeBodyPart", ioe);
            }

        MimeBodyPart mimeBodyPart = new MimeBodyPart();
        
        //Set the content
        mimeBodyPart.setContent(mimeMultipart, mimeMultipart.getContentType());
        
        //Now, stuff the (CR)LF data into the contentInfo...
        contentInfo.setData(
            MimeUtils.getCrlfBytes(mimeBodyPart)
        );

        //Mark dirty...
        dirty = true;
        newPart = true;
    }

    /**
     * Creates an instance of this class and decodes the given
     * DER BER data.  This BodyPart will be raw and only able to
     * perform decrypt().
     */
    public EnvelopedBodyPart(byte[] derBerData, String contentType)
        throws MessagingException
    {
        this(contentType);

        //Decode...
        decodeBytes(derBerData);
    }
    
    /**
     * Add the recipient to this EnvelopedDataContentInfo using default capabilities.
     * This can be called many times to add many different certificates.
     * @parm certificate the certificate to add
     */
    public void addRecipient(X509Certificate certificate)
    {
        addRecipient(certificate, new Capabilities());
    }

    /**
     * Add the recipient using the capabilities specified.
     * This can be called many times to add many different certificates.
     * @parm certificate the certificate to add
     * @parm capabilities the algorithms that this certificate is able to support
     */
    public void addRecipient(X509Certificate certificate, Capabilities capabilities)
    {
        //Check for new...
        if(newPart)
        {
            contentInfo.addRecipient(certificate, capabilities);
            //Mark dirty...
            dirty = true;
        }
        else
        {
            //throw exception
            throw new IllegalStateException(
                "Unable to add recipient because this instance not a new one"
            );
        }
    }

    /**
     * This will check to see whether the dirty flag has been raised.  If it
     * is dirty then this method will encrypt all of the bytes and reparse
     * the content.
     */
    public void checkDirty()
        throws SMIMEException
    {
        if(!dirty)
        {
            return;
        }

        //Reset the dirty flag
        dirty = false;

        contentInfo.encrypt();
    }

    /**
     * This will check to see whether the dirty flag has been raised.  If it
     * is dirty then this method will encrypt all of the bytes and reparse
     * the content.
     */
    public DataHandler getDataHandler()
        throws MessagingException
    {
        //Check to see if dirty
        checkDirty();
        
        return super.getDataHandler();
    }
    
    /**
     * Returns the encryption algorithm that was used in the creation of
     * the encrypted information in this PKCS #7 object.
     */
    public Algorithm getEncryptionAlgorithm()
        throws NoSuchAlgorithmException
    {
        return contentInfo.getEncryptionAlgorithm();
    }

    /**
     * Returns all of the originator certs
     */
    public Enumeration getOriginatorCertificates()
        throws SMIMEException
    {
        return contentInfo.getOriginatorCertificates();
    }

    /**
     * Returns the provider used in this content info.
     */
    public String getProvider()
    {
        return contentInfo.getProvider();
    }

    /**
     * Returns all of the recipients marked to receive this S/MIME message.
     * This is an EnvelopedData specific method.
     * <BR><BR>
     * Checks to see if it is dirty before returning.
     */
    public Enumeration getRecipients()
        throws SMIMEException
    {
        checkDirty();
        
        return contentInfo.getRecipients();
    }

    /**
     * Returns the unencrypted binary data wrapped in a MimeBody instance that
     * was contained in this object.  This will return the MimeBody that was
     * inserted into this object or created from the PKCS #7 information.
     * <BR><BR>
     * Checks to see if it is dirty before returning.
     */
    public MimeBodyPart getUnencryptedBodyPart(X509Certificate receiverCertificate, PrivateKey privateKey)
        throws MessagingException, NoSuchAlgorithmException
    {
        //Check to see if it's dirty
        checkDirty();

        try
        {
            byte[] bytes = contentInfo.decrypt(receiverCertificate, privateKey);

            return new MimeBodyPart(new ByteArrayInputStream(bytes));
        }
        catch(MessagingException e)
        {
            throw new SMIMEException("Unable to decrypt BodyPart from bytes", e);
        }
    }
    
    /**
     * Returns the unencrypted data that was contained in this object.
     * This will return the content of the body part given by
     * getUnencryptedBodyPart.
     * <BR><BR>
     * Checks to see if it is dirty before returning.
     */
    public Object getUnencryptedContent(X509Certificate receiverCertificate, PrivateKey privateKey)
        throws MessagingException, NoSuchAlgorithmException
    {
        try
        {
            return getUnencryptedBodyPart(receiverCertificate, privateKey).getContent();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            throw new SMIMEException("Problem parsing MIME content", ioe);
        }
    }

    /**
     * Decodes the bytes of this input.  This stores them into
     * contentInfo.
     */
    private void decodeBytes(byte[] derBerBytes)
        throws javax.mail.MessagingException
    {
        try
        {
            contentInfo.decode(derBerBytes);
    
            //clear the dirty flag...
            dirty = false;
        }
        catch(DecodeException de)
        {
            throw new MessagingException("Unable to ASN decode EnvelopedData", de);
        }
    }

    /**
     * Set the originator of the EnvelopedData role.  This will also add
     * it as a recipient.
     */
    public void setOriginator(X509Certificate certificate)
        throws SMIMEException
    {
        setOriginator(certificate, true);
    }
    
    /**
     * Set the originator of the EnvelopedData role.  There is an
     * option as to whether or not the originator should be added
     * as a recipient.
     */
    public void setOriginator(X509Certificate certificate, boolean addAsRecipient)
        throws SMIMEException
    {
        try
        {
            contentInfo.setOriginator(certificate);

            if(addAsRecipient)
            {
                addRecipient(certificate);
            }
        }
        catch(EncodeException ee)
        {
            throw new SMIMEException("Unable to set originator certificate", ee);
        }
        catch(DecodeException de)
        {
            throw new SMIMEException("Unable to set originator certificate", de);
        }
    }
    
    /**
     * Sets the provider to be used in this content info
     */
    public void setProvider(String provider)
    {
        contentInfo.setProvider(provider);
    }
    
    /**
     * Checks whether the given certificate and key identify a recipient.
     */
    public boolean check(X509Certificate receiverCertificate, PrivateKey privateKey)
        throws Exception
    {
        return contentInfo.check(receiverCertificate, privateKey);
    }

    /**
     * Override the original MimeBodyPart implementation...
     */
    public void writeTo(OutputStream out)
        throws IOException, MessagingException
    {
        checkDirty();

        super.writeTo(out);
    }
}
