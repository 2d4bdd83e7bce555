/*
 * Sets or clears one IMAP-style flag on a chosen set of INBOX messages, addressed by UID, and
 * returns detached copies of those messages. A caller builds the operation with an authenticator
 * and a flag, supplies FetchMailData and fills the UID list, and checkParameters validates that
 * state before perform does the mail work. perform builds a mail Session from the FetchMailData
 * properties, opens INBOX read-write, flags each message, re-reads it, and wraps an in-memory
 * clone in a MailMessage so the result stays usable after the folder and store are closed. When
 * withGUI() is true, progress text is shown on ModalDialog.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.AddressException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;

public class FlagsMailsOperation extends AbstractOperation
{
  protected static Log LOGGER = 
            LogFactory.getLog(FlagsMailsOperation.class.getName());

  protected FetchMailData MailData;
  protected Authenticator Authenticator;
  protected ArrayList     UIDList;
  protected Flags.Flag    Flag;
  protected boolean       SetOrUnset;
  
  public FlagsMailsOperation(OperationCallback callback,
                             Authenticator     authenticator, 
                             Flags.Flag        flag) 
  throws NullPointerException
  {
    // Starts with an empty, caller-owned list and setorunset true, so the UIDs must be added
    // through getUIDList() before checkParameters, which rejects an empty list.
    this(callback, authenticator, flag, new ArrayList(), true);
  }          

  public FlagsMailsOperation(OperationCallback callback,
                             Authenticator     authenticator, 
                             Flags.Flag        flag,
                             ArrayList         uidlist,
                             boolean           setorunset) 
  throws NullPointerException
  {
    super(callback);
    if (authenticator == null)
      throw new NullPointerException("null authenticator");
    if (flag == null)
      throw new NullPointerException("null flag");
    if (uidlist == null)
      throw new NullPointerException("null uidlist");
    // The list is stored, not copied, so later changes made through the caller's reference are
    // what perform sees.
    Flag          = flag;
    Authenticator = authenticator;
    UIDList       = uidlist;
    SetOrUnset    = setorunset;
  }          
  
  public void setMailData(FetchMailData maildata) 
  { MailData = maildata; }
  
  public FetchMailData getMailData()
  { return MailData; }
  
  public void setFlag(Flags.Flag flag)
  { Flag = flag; }
  
  public Flags.Flag getFlag()
  { return Flag; }

  public ArrayList getUIDList() 
  { return UIDList; }

  public boolean isSetOrUnset()
  { return SetOrUnset; }

  public void setSetOrUnset(boolean setorunset)
  { SetOrUnset = setorunset; }
  
  /**
   * Each UID must be a Long because perform casts every element to Long; for example an Integer at
   * index 2 is reported as "Element at index 2 is not a java.lang.Long but java.lang.Integer". The
   * mail settings are checked last, by MailData.check().
   */
  public void checkParameters() throws BadApiUsageException
  {
    if (MailData == null)
      throw new BadApiUsageException("getMailData() is null");
    if (UIDList.size() == 0)
      throw new BadApiUsageException("empty getUIDList()");
    Object obj = null;
    for (int i = 0, n = UIDList.size(); i < n; i++)
    {
      obj = UIDList.get(i); 
      if (obj instanceof java.lang.Long == false)
      {
        StringBuffer sb = new StringBuffer();
        sb.append("Element at index ");
        sb.append(i);
        sb.append(" is not a java.lang.Long but ");
        if (obj != null)
          sb.append(obj.getClass().getName());
        else
          sb.append("null");
        throw new BadApiUsageException(sb.toString());
      }
    }
    MailData.check();
  }
  
  protected Object perform() 
  throws IOException, MessagingException, AddressException   
  {
    boolean        withgui         = withGUI();
    Store          store           = null;
    Folder         folder          = null;
    int            messagecount    = 0;
    Message        message         = null;
    String         messageid       = null; 
    long           messageuid      = 0;
    UIDFolder      uidfolder       = null;
    String         errormessage    = null;
    StringBuffer   sb              = new StringBuffer();
    Properties     mailprops       = null;
    AppAssistant   assistant       = null;
    
    if (withgui)
    {
      ModalDialog.setProgressBarIndeterminate(true);
      assistant = ModalDialog.getAssistant();
      ModalDialog.setTitle(assistant.translateIt("E-mail"));
      ModalDialog.setMessage(assistant.translateIt("Kapcsolódás ..."));
    }

    // Connection settings come from the FetchMailData, while credentials come from the
    // Authenticator given to the constructor.
    mailprops   = MailData.createPropertiesForSession();
    Session session = 
           Session.getInstance(mailprops, Authenticator);
    store           = session.getStore();
    // From here on the store may be connected, so the finally block below closes the folder and
    // store on every exit path.
    try
    {
    store.connect();
    folder = store.getDefaultFolder();

    if (withgui)
    {
      ModalDialog.setTitle(assistant.translateIt("E-mail"));
      ModalDialog.setMessage(assistant.translateIt("Jelzés állítása ..."));
    }

    try
    {
      // errormessage is set just before each step, so a NullPointerException maps to the step that
      // met a null folder: a null default folder fails at getFolder, a null INBOX fails at open.
      errormessage = "No default folder";
      folder = folder.getFolder("INBOX");
      errormessage = "No INBOX folder";
      folder.open(Folder.READ_WRITE);
      messagecount = folder.getMessageCount();
    }
    catch (NullPointerException npe)
    { throw new javax.mail.MessagingException(errormessage); }
    
    Message msg                = null;
    Message mimemessage        = null;
    // The cast succeeds only for store providers whose folders implement UIDFolder; any other
    // provider ends the call with a ClassCastException.
    uidfolder = (UIDFolder)folder;
    long uidl = 0;
    // The result array is as long as the UID list, so result index i always matches UID index i.
    int n = UIDList.size();
    MailMessage mailmessage    = null;
    MailMessage tempmailmessage = null; 
    MailMessage[] mailmessages = new MailMessage[n];
    for (int i = 0; i < n; i++)
    {
      uidl           = ((Long)UIDList.get(i)).longValue();
      message     = uidfolder.getMessageByUID(uidl);
      // already gone from INBOX: nothing to flag, its entry stays null
      if (message == null) continue;
      msg         = message;
      Message[] messages = new Message[1];
      messages[0] = msg;  
      // A one-element array is passed because Folder.setFlags works on message arrays; SetOrUnset
      // true adds the flag, false removes it.
      folder.setFlags(messages, new Flags(Flag), SetOrUnset);
      // The message is fetched again by UID so the copy below carries the flags as they are after
      // the change.
      message       = uidfolder.getMessageByUID(uidl);
      // This wrapper reads the Message-ID and UID while the folder is still open and the store
      // connected, so that constructor leaves both open.
      tempmailmessage = new MailMessage(message);
      messageid     = tempmailmessage.getMessageID();
      messageuid    = tempmailmessage.getMessageUID();
      // The clone lives in memory and keeps its flags, so it stays readable after the folder is
      // closed.
      mimemessage   = MailMessage.Clone(message);     
      mailmessage   = new MailMessage(mimemessage, messageid, messageuid); 
      mailmessages[i] = mailmessage;
    }

    // Closing with false does not expunge, so messages marked DELETED by this call remain in the
    // folder.
    folder.close(false);
    store.close();

    return mailmessages;
    }
    finally
    {
      // On success the folder and store are already closed here, and these checks skip a second
      // close.
      if (folder != null && folder.isOpen())
        folder.close(false);
      if (store.isConnected())
        store.close();
    }
  }
  
  public void cleanUp(boolean ok) 
  {}
  
  public String getOperationName()
  { return "FlagsMailsOperation"; }
  
}
