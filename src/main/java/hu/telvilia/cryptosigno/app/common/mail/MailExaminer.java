/*
 * Inspects one wrapped mail message for a JAR or ZIP attachment, either listing the archive's
 * entry names or copying its bytes to a stream. Each lookup scans only the top-level parts of a
 * multipart message and takes the first part whose file name ends in ".jar" or ".zip", ignoring
 * case. The entry-listing methods swallow every error and return what they collected, while the
 * write methods throw.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.Examiner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Wraps one MailMessage and gives attachment access and a text dump; the wrapped message is used
 * as given.
 */
public class MailExaminer implements Examiner
{
  protected MailMessage mailMessage;
  
  public MailExaminer(MailMessage mailmessage)
  {
    mailMessage = mailmessage;
  }
  
  public MailMessage getMailMessage()
  { return mailMessage; }
  
  /**
   * Delegates to MailMessage.Info, so a failure while reading the message appears as a stack trace
   * in the returned text rather than as an exception.
   */
  public String info()
  { 
    return MailMessage.Info(mailMessage.getMessage(), 
                            mailMessage.getMessageID(),
                            mailMessage.getMessageUID());
  }
  
 /**
  * A kapott javax.mail.Message-ből kiolvassa a csatolt JAR fájlokat.
  *
  * @return MimeBodyPart referencia, ami az első talált JAR-ra mutat
  */
  public MimeBodyPart getJarAttachment()
  throws IOException, MessagingException
  {
    Message         message       = mailMessage.getMessage();
    MimeBodyPart    jarattachment = null;
    // A message whose content is not a MimeMultipart makes this cast throw ClassCastException.
    MimeMultipart   mimemultipart = (MimeMultipart)message.getContent();
    MimeBodyPart    bodypart      = null;
    for (int i = 0, n = mimemultipart.getCount(); i < n; i++)
    {
      bodypart = (MimeBodyPart)mimemultipart.getBodyPart(i);
      // Only the file name decides the match: "App.JAR" matches after lower-casing, while a JAR
      // sent under another name is not found.
      if (bodypart.getFileName() != null &&
          bodypart.getFileName().toLowerCase().endsWith(".jar"))
      {
        jarattachment = bodypart;    
        break;
      }
    }
    // Null means no part qualified; parts nested inside inner multiparts are not searched.
    return jarattachment;
  }

  /**
   * A kapott javax.mail.Message-ből kiolvassa a csatolt ZIP fájlokat.
  *
  * @return MimeBodyPart referencia, ami az első talált ZIP-re mutat
  */
  public MimeBodyPart getZipAttachment()
  throws IOException, MessagingException
  {
    Message         message       = mailMessage.getMessage();
    MimeBodyPart    zipattachment = null;
    MimeMultipart   mimemultipart = (MimeMultipart)message.getContent();
    MimeBodyPart    bodypart      = null;
    for (int i = 0, n = mimemultipart.getCount(); i < n; i++)
    {
      bodypart = (MimeBodyPart)mimemultipart.getBodyPart(i);
      if (bodypart.getFileName() != null &&
          bodypart.getFileName().toLowerCase().endsWith(".zip"))
      {
        zipattachment = bodypart;    
        break;
      }
    }
    return zipattachment;
  }


  
 /**
  * A csatolt JAR fájlban található bejegyzések (fájlok, könyvtárak)
  * neveit Vector-ban adja vissza.
  *
  * @return Vector, mely a bejegyzések neveit tartalmazza
  */
  public Vector getEntryNamesFromJar()
  {
    InputStream      is               = null;
    JarInputStream   jis              = null;
    Vector           v               = new Vector();
    MimeBodyPart     jarattachment   = null;
    try
    {
      // When no JAR part exists the next line throws on the null reference, the catch below
      // swallows it, and an empty Vector is returned.
      jarattachment = getJarAttachment();
      is            = jarattachment.getInputStream();
      jis           = new JarInputStream(is); 
      // JarInputStream reads a leading manifest itself, so that manifest is not returned as an
      // entry.
      for (JarEntry je = jis.getNextJarEntry(); je != null; 
           je = jis.getNextJarEntry())
      { 
        String name = je.getName();
        v.addElement(name);
      }
    }
    catch (Exception ex)
    {
      /* nem kell foglalkozni vele */
    }
    finally
    {
      // is stays null if the attachment lookup failed, and the catch absorbs that case too.
      try { is.close(); } catch (Exception ex) {}
    }
    // Names gathered before an error are kept, so a damaged archive gives a partial list rather
    // than an exception.
    return v;
  }  

  /**
   * A csatolt ZIP fájlban található bejegyzések (fájlok, könyvtárak)
   * neveit Vector-ban adja vissza.
   *
   * @return Vector, mely a bejegyzések neveit tartalmazza
   */
  public Vector getEntryNamesFromZip()
  {
    Vector           v            = new Vector();
    MimeBodyPart     zipattachment    = null;
    InputStream      is           = null;
    ZipInputStream   zis          = null;
    try
    {
      // Same pattern as the JAR listing: a missing ZIP part or a read error yields whatever names
      // were collected, possibly none.
      zipattachment = getZipAttachment();
      is          = zipattachment.getInputStream();
      zis         = new ZipInputStream(is); 
      for (ZipEntry ze = zis.getNextEntry(); ze != null; 
           ze = zis.getNextEntry())
      { 
        String name = ze.getName();
        v.addElement(name);
      }
    }
    catch (Exception ex)
    {
      /* nem kell foglalkozni vele */
    }
    finally
    {
      try { is.close(); } catch (Exception ex) {}
    }
    return v;
  }  


  /**
  * A csatolt JAR fájlt írja ki a megadott OutputStreambe.
  *
  */
  public void writeJarTo(OutputStream os) 
  throws MessagingException, IOException, BadApiUsageException
  {
    // The caller's stream is wrapped but never closed here; it stays owned by the caller, and
    // flush pushes the buffered bytes into it.
    BufferedOutputStream bos           = new BufferedOutputStream(os);
    InputStream          is            = null;
    try
    {
      MimeBodyPart jarattachment = getJarAttachment();
      if (jarattachment == null)
        throw new BadApiUsageException("No JAR attachment found in this e-mail");
      is = jarattachment.getInputStream();
      int bytesread = 0;
      byte[] buffer = AbstractOperation.CreateMaxSizeBuffer();
      // Copies until read returns -1 at end of stream, writing only the bytesread bytes filled in
      // each pass.
      while ((bytesread = is.read(buffer)) != -1)
        bos.write(buffer, 0, bytesread);
      bos.flush();
      is.close();
    }
    finally
    {
      // Repeats the close for exception paths; if no attachment was found is is null and the
      // resulting exception is ignored.
      try { is.close(); } catch (Exception ex) { }
    }
  }

  /**
   * A csatolt ZIP fájlt írja ki a megadott OutputStreambe.
   *
   */
  public void writeZipTo(OutputStream os) 
  throws MessagingException, IOException, BadApiUsageException
  {
    // Buffers the caller's stream without closing it; bytes reach os only through the flush below.
    BufferedOutputStream bos           = new BufferedOutputStream(os);
    InputStream          is            = null;
    try
    {
      MimeBodyPart zipattachment = getZipAttachment();
      if (zipattachment == null)
        throw new BadApiUsageException("No ZIP attachment found in this e-mail");
      is = zipattachment.getInputStream();
      int bytesread = 0;
      byte[] buffer = AbstractOperation.CreateMaxSizeBuffer();
      while ((bytesread = is.read(buffer)) != -1)
        bos.write(buffer, 0, bytesread);
      bos.flush();
      is.close();
    }
    finally
    {
      try { is.close(); } catch (Exception ex) { }
    }
  }

}
