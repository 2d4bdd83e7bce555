/*
 * Helpers for the S/MIME code: serialising a body part with CRLF line endings after its headers
 * are refreshed, reading a part's decoded content without headers, deriving the ASN logging switch
 * from develop mode, and registering S/MIME content handlers in the default mailcap.
 */
package telvilia.sig.smime;

import com.sun.mail.util.CRLFOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.internet.MailHeadersUtils;
import javax.mail.internet.MimeBodyPart;

import telvilia.sig.asn.AbstractAsnObject;
import telvilia.util.UTIL_;

public class MimeUtils
{
   /**
    * Headers are updated first so writeTo emits their current values; CRLFOutputStream normalises
    * line endings, giving stable bytes for signing.
    */
   protected static byte[] getCrlfBytes(MimeBodyPart mimeMessage) throws MessagingException
   {
      updateHeaders(mimeMessage);
      try
      {
         ByteArrayOutputStream bout = new ByteArrayOutputStream();
         CRLFOutputStream os=new CRLFOutputStream(bout);
         mimeMessage.writeTo(os);
         os.close();
         bout.close();
         return bout.toByteArray();        
      }
      catch(IOException ex)
      {
         throw new MessagingException("Problem getting content of the message as bytes", ex);
      }
   }
   
   protected static byte[] getRawBytes(MimeBodyPart mimeMessage) throws MessagingException
   {
      try
      {
         // The data handler yields the content after transfer decoding and without headers, read
         // one byte at a time.
         InputStream cin = mimeMessage.getDataHandler().getInputStream();
         ByteArrayOutputStream bout = new ByteArrayOutputStream();
         try
         {
            for(int c;(c=cin.read())!=-1;)
               bout.write((byte)c);
         }
         finally
         {
            cin.close();
         }
         byte[] ret = bout.toByteArray();
         bout.close();
         return ret;
      }
      catch(IOException ex)
      {
         throw new MessagingException("Unable to get bytes from MimeBodyPart without headers", ex);
      }
   }
   
   protected static boolean setLogFromDevelop()
   {
      // Sets the global ASN logging switch and returns the same flag so callers can pass it on.
      boolean loggingEnabled=UTIL_.IsUnderDevelop();
      AbstractAsnObject.SetLogEnabled(loggingEnabled);
      return loggingEnabled;
   }

   static void updateHeaders(MimeBodyPart mp) throws MessagingException
   {
      MailHeadersUtils.UpdateHeadersIn(mp);
   }
   
    public static void InstallSMIMECapability()
    {
        // Assumes the default command map is a MailcapCommandMap; registers handlers for both the
        // x-prefixed and standard PKCS#7 types, and must run before such content is read.
        MailcapCommandMap mailcap = (MailcapCommandMap)(CommandMap.getDefaultCommandMap());
        mailcap.addMailcap("application/x-pkcs7-mime; ; x-java-content-handler=telvilia.sig.smime.activation.EnvelopedBodyPartDataContentHandler");
        mailcap.addMailcap("application/pkcs7-mime; ; x-java-content-handler=telvilia.sig.smime.activation.EnvelopedBodyPartDataContentHandler");
        mailcap.addMailcap("multipart/signed; ; x-java-content-handler=telvilia.sig.smime.activation.SignedMultipartDataContentHandler");
        mailcap.addMailcap("application/x-pkcs7-signature; ; x-java-content-handler=telvilia.sig.smime.activation.SignedBodyPartDataContentHandler");
        mailcap.addMailcap("application/pkcs7-signature; ; x-java-content-handler=telvilia.sig.smime.activation.SignedBodyPartDataContentHandler");
    }

}
