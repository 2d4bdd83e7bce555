/*
 * Pairs a javax.mail Message with its Message-ID and folder UID, and offers static helpers to
 * parse, clone and describe messages. The single-argument constructor reads the ID and UID itself,
 * opening the store and folder only if needed and closing only what it opened. Clone round-trips a
 * message through bytes into a standalone MimeMessage carrying the original flags, which
 * FlagsMailsOperation uses to return messages that outlive their folder. Info renders a message's
 * headers, flags and parts as text for display.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import telvilia.util.UTIL_;

public class MailMessage
{
  protected Message message;
  /**
   * -1 means no UID could be read; any value given to the three-argument constructor is stored as
   * is.
   */
  protected long    UID;
  protected String  MessageID;
  
  /**
   * Failures never escape this constructor: a message that is not a MimeMessage keeps the initial
   * Message-ID, and one without a folder or UID keeps UID -1.
   */
  public MailMessage(Message message)
  { 
    this.message   = message;
    UID            = -1;
    MessageID      = ""; 
    Store          store           = null;
    boolean        storeconnected  = false;
    Folder         folder          = null;
    boolean        folderopened    = false;
    UIDFolder      uidfolder       = null;
    try
    {
      try
      {
        MessageID      = ((MimeMessage)message).getMessageID(); 
      }
      catch (Exception ex)
      { /* ha valami miatt nem sikerult a MessageID-t lekerni,
           akkor nem csinal semmit, mert majd a tobbi 
           kodresz rajon, hogy mivan */
      }
      folder          = message.getFolder();
      store           = folder.getStore();
      storeconnected  = store.isConnected();
      // The connected and open states are recorded first, so the finally block closes only what
      // this constructor opened and leaves a caller's open folder and connected store untouched.
      if (!storeconnected) store.connect();
      folderopened    = folder.isOpen();
      // Read-only is enough because only the UID is fetched.
      if (!folderopened) folder.open(Folder.READ_ONLY);
      uidfolder       = (UIDFolder)folder;
      UID             = uidfolder.getUID(message);
    }
    catch (Exception ex)
    {}
    finally
    {
      try
      {
        // If the message had no folder, folder is null here and the resulting exception is
        // ignored, as is store below.
        if (!folderopened) 
          folder.close(false);
      }
      catch (Exception ee)
      {}
      try
      {
        if (!storeconnected)
          store.close();
      }
      catch (Exception ee)
      {}
    }
  }

  /**
   * Takes the ID and UID as given without touching any folder, so no connection is needed.
   */
  public MailMessage(Message message,
                     String  messageid,
                     long    uid)
  { 
    this.message   = message;
    UID            = uid;
    MessageID      = messageid; 
  }
  
  public MailMessage(InputStream is) 
  throws MessagingException
  {
    // The stream is parsed and then closed by ReadMimeMessageFrom, and the resulting message has
    // no folder, so its UID stays -1.
    this(ReadMimeMessageFrom(is));
  }
  
  public Message getMessage()
  { return message; }
  
  public long getMessageUID()
  { return UID; }
  
  public String getMessageID()
  { return MessageID; }
   
  /**
   * Closing the BufferedInputStream also closes the caller's stream, even when parsing fails.
   */
  public static MimeMessage ReadMimeMessageFrom(InputStream is)
  throws MessagingException
  {
    BufferedInputStream bis = new BufferedInputStream(is);
    MimeMessage message = null;
    try
    { 
      // getDefaultInstance returns the shared default session, so these empty properties apply
      // only if that session has not been created yet.
      Session session = Session.getDefaultInstance(new Properties());
      message         = new MimeMessage(session, bis);
    }
    finally
    { 
      try { bis.close(); } catch (Exception ex) {} 
    }
    return message;
  }

  /**
   * A kapott javax.mail.Message MimeClonejat adja vissza. Egyuttal a listajelzokbol
   * is minden azonosat atmasol  a klonba.
   */
  public static MimeMessage Clone(Message message)
  throws MessagingException, IOException
  {
    // Serialising the whole message and parsing it back produces a copy with no tie to the source
    // folder or store.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    message.writeTo(baos);
    ByteArrayInputStream bais  = new ByteArrayInputStream(baos.toByteArray());
    MimeMessage clonedmessage  = ReadMimeMessageFrom(bais);

    // Flags are not part of the serialised bytes, so they are copied onto the clone separately.
    Flags origflags = message.getFlags();
    Flags clonedflags = (Flags)origflags.clone();
    clonedmessage.setFlags(clonedflags, true);
    
    return clonedmessage;
  }
  
  /**
   * Infot sztringkent azokrol a dolgokrol, amit getMessage-ken keresztul kaphat.
   */
  public static String Info(Message message,
                            String  messageid,
                            long    uid)
  {
    // Any exception, for example from a message with no From address or no TO recipients, stops
    // the dump at that point and appends the stack trace; the end marker is still appended.
    StringBuffer sb = new StringBuffer();
    sb.append("------------------------- start of javax.mail.Message -------------------------");
    try
    { 
      sb.append("\n            "   + message.getClass().getName());
      sb.append("\nMessageID: " + messageid); 
      sb.append("\nUID:       " + uid); 
      sb.append("\n\tFROM:      " + message.getFrom()[0]); 
      sb.append("\n\tTO:        " + 
                    message.getRecipients(Message.RecipientType.TO)[0]);
      sb.append("\n\tSUBJECT:   " + message.getSubject());
      sb.append("\n\tSendDate:  ");
      if (message.getSentDate() != null)
        sb.append(Util.FormatDate(message.getSentDate()));
      else
        sb.append(message.getSentDate());

      sb.append("\n\tFlags:    ");
      Flags flags = message.getFlags();
      // Only system flags are listed, and flags outside the six named ones are skipped; two set
      // flags print as two backslash tokens separated by a single space.
      Flags.Flag[] systemflags = flags.getSystemFlags();
      String s = null;
      boolean first = true;
      for (int i = 0, n = systemflags.length; i < n; i++)
      {
        if (systemflags[i] == Flags.Flag.ANSWERED)
          s = "\\ANSWERED";
        else if (systemflags[i] == Flags.Flag.DELETED)
          s = "\\DELETED";
        else if (systemflags[i] == Flags.Flag.DRAFT)
          s = "\\DRAFT";
        else if (systemflags[i] == Flags.Flag.FLAGGED)
          s = "\\FLAGGED";
        else if (systemflags[i] == Flags.Flag.RECENT)
          s = "\\RECENT";
        else if (systemflags[i] == Flags.Flag.SEEN)
          s = "\\SEEN";
        else
          continue;
        if (first)
          first = false;
        else
          sb.append(" ");
        sb.append(s);
      }
      
      String[] headers = message.getHeader("X-Mailer");
      // Only the first X-Mailer header value is shown.
      if (headers != null)
      {
        sb.append("\n\tX-Mailer: ");
        sb.append(headers[0]);
      }
      
      // getContent is called again on the next line, so a multipart message's content is read
      // twice.
      if (message.getContent() instanceof MimeMultipart)
      {
        MimeMultipart    mimemultipart = (MimeMultipart)message.getContent();
        MimeBodyPart     bodypart       = null;
        for (int i = 0, n = mimemultipart.getCount(); i < n; i++)
        {
          bodypart = (MimeBodyPart)mimemultipart.getBodyPart(i);
          sb.append("\n_");
          sb.append("__");
          sb.append(" BodyPart [");
          sb.append(i);
          sb.append("]");
          sb.append(" ContentType: ");
          sb.append(bodypart.getContentType());
          sb.append(" ");
          // Each part prints its content type, the Java class of its content, then the content's
          // string form, file name and size.
          sb.append(bodypart.getContent().getClass().getName());
          sb.append("\n");
          sb.append(bodypart.getContent());
          sb.append("\nFileName: " + bodypart.getFileName() +
                    ", Size: " + bodypart.getSize());
        }
      }
      else
      {
        sb.append("\n");
        sb.append(message.getContent());
      }
    }
    catch (Exception ex)
    { sb.append(UTIL_.FullStackTrace(ex)); }
    sb.append("\n-------------------------  end of javax.mail.Message  -------------------------");
    return sb.toString();
  }
  
}
