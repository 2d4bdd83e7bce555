/*
 * Builds one MIME e-mail from a SendMailData, then optionally saves and sends it, updating the
 * inherited ModalDialog when withGUI() is true. perform() sets sender, recipients, subject, date
 * and headers, then either wraps the body and the files named in FileNamesVector, resolved in
 * WorkingFolder, into a mixed multipart, or uses a multipart supplied in advance. It writes the
 * message to OutputFileName in WorkingFolder when SaveSentMailToFile is on and passes it to
 * Transport.send when ReallySendMail is on. cleanUp(ok) tidies the disk afterwards: after failure
 * it deletes the saved message file, after success the attached files.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.cert.CERT_;
import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

/**
 * Level:
 * Application Framework > Common Operations > E-mail küldése
 * 
 * "Programosan" hívható elemi e-mail küldő.
 * 
 */
public class SendMailOperation extends AbstractOperation
{
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.mail.SendMailOperation");

	/**
	 * Holds String file names, each resolved against WorkingFolder both when attaching and when
	 * cleanUp(true) deletes them; the empty default means nothing is attached unless set.
	 */
	protected Vector FileNamesVector = new Vector();
	
	protected File WorkingFolder = null;
	/**
	 * Left empty, perform() fills it with the current time in milliseconds plus ".eml", e.g.
	 * "1234.eml"; cleanUp(false) looks for the saved file under the same name.
	 */
	protected String OutputFileName = null;
	protected SendMailData MailData;
	protected Authenticator Authenticator;
	/**
	 * When non-null, perform() sends this content as given and does not attach FileNamesVector.
	 */
	protected MimeMultipart MailMimeMultipart = null;
	protected boolean SaveSentMailToFile = true;
	/**
	 * There is no setter here; only subclasses or code in this package can turn off the actual
	 * send, leaving the saved file and the returned message.
	 */
	protected boolean ReallySendMail = true;
	
	/**
	 * Egyszerű konstruktor.
	 */
	public SendMailOperation(OperationCallback callback)
	{
		super(callback);
	}

	/**
	 * Konstruktor authenticator objektummal.
	 * 
	 * @param authenticator
	 */
	public SendMailOperation(OperationCallback callback, Authenticator authenticator)
	{
		this(callback);
		Authenticator = authenticator;
	}

	/**
	 * Konstruktor authenticator objektummal
	 * és előre generált tartalommal.
	 * 
	 * Ebben az esetben az e-mail nem kerül fájlba mentésre.
	 * 
	 * @param authenticator
	 * @param mailmimemultipart
	 */
	public SendMailOperation(OperationCallback callback, Authenticator authenticator, MimeMultipart mailmimemultipart)
	{
		this(callback, authenticator);
		this.MailMimeMultipart = mailmimemultipart;
		this.SaveSentMailToFile = false;
	}
	
	/**
	 * Munkamappa állítása.
	 * 
	 * @param workingfolder
	 */
	public void setWorkingFolder(File workingfolder)
	{
		this.WorkingFolder = workingfolder;
	}
	/**
	 * Munkamappa elkérése.
	 * 
	 * @return File
	 */
	public File getWorkingFolder()
	{
		return this.WorkingFolder;
	}
	
	/**
	 * Csatolandó fájlok állítása.
	 */
	public void setFileNames(Vector filenames)
	{
		// Elements must be Strings, since perform() and cleanUp() cast each one.
		this.FileNamesVector = filenames;
	}
	/**
	 * Csatolandó fájlok elkérése.
	 * 
	 * @return Vector
	 */
	public Vector getFileNames()
	{
		return this.FileNamesVector;
	}
	
	/**
	 * A munkamappában elmentendő
	 * e-mail fájl neve.
	 * @param outputfilename
	 */
	public void setOutputFileName(String outputfilename)
	{
		this.OutputFileName = outputfilename;
	}
	/**
	 * A munkamappában elmentendő
	 * e-mail fájl neve elkérése.
	 * 
	 * return String
	 */
	public String getOutputFileName()
	{
		return this.OutputFileName;
	}
	
	/**
	 * Levél adatainak állítása.
	 * @param maildata
	 */
	public void setMailData(SendMailData maildata)
	{
		this.MailData = maildata;
	}
	/**
	 * Levél adatainak elkérése.
	 * @return
	 */
	public SendMailData getMailData()
	{
		return this.MailData;
	}
	
	/**
	 * E-mail ("attachmentekkel") generálásának
	 * kikapcsolása miatt.
	 * @param mailmimemultipart
	 */
	public void setMailMimeMultipart(MimeMultipart mailmimemultipart)
	{
		// Unlike the three-argument constructor, setting the multipart here leaves
		// SaveSentMailToFile unchanged.
		this.MailMimeMultipart = mailmimemultipart;
	}
	/**
	 * E-mail ("attachmentekkel") generálásának
	 * kikapcsolása miatt.
	 * 
	 * @return MimeMultipart
	 */
	public MimeMultipart getMailMimeMultipart()
	{
		return this.MailMimeMultipart;
	}
	
	/**
	 * Elmentett emailt bekérő beállítás.
	 * 
	 * @param save if we want to save the email to file
	 */
	public void setSave(boolean save)
	{
		this.SaveSentMailToFile = save;
	}
	/**
	 * Elmentett emailt bekérő beállítás.
	 * 
	 * @return true if we want to save the email to file
	 */
	public boolean getSave()
	{
		return this.SaveSentMailToFile;
	}
	
  	/**
  	 * Művelet belépési pontjának paramétereit ellenőrző
  	 * implementációt végző metódus.
  	 */
  	public void checkParameters() throws BadApiUsageException
  	{
  		// With a preset multipart, attachments and a working folder are not required, so only the
  		// MailData content is checked; MailData itself must still be set, as its check() runs in
  		// both cases.
  		if (this.MailMimeMultipart == null)
  		{
  			if (FileNamesVector == null)
  	    	{
  	    		throw new BadApiUsageException("getFileNames() is null");
  	    	}
  			
  			if (WorkingFolder == null)
  	    	{
  	    		throw new BadApiUsageException("getWorkingFolder() is null");
  	    	}
  			
  			if (MailData == null)
  	    	{
  	    		throw new BadApiUsageException("getMailData() is null");
  	    	}
  		}
  		
  		this.MailData.check();
  	}		
  	
	/**
	 * E-mail generálás mellékletekkel.
	 */
	protected Object perform() throws IOException, MessagingException, AddressException
    {
    	// withgui guards every dialog update below, and assistant is fetched only in that case, so
    	// each translateIt call sits behind the same flag.
    	boolean withgui = withGUI();
    	String message = null;
    	StringBuffer sb = new StringBuffer();
    	AppAssistant assistant = null;
    	if (withgui)
		{
    		// Progress Bar futtatása
    		ModalDialog.setProgressBarIndeterminate(true);
			assistant = ModalDialog.getAssistant();
    		ModalDialog.setTitle(assistant.translateIt("E-mail"));
			ModalDialog.setMessage(assistant.translateIt("Üzenet készítése ..."));
		}
    	
		// The default name is filled early, e.g. time 1234 ms gives "1234.eml", so that
		// cleanUp(false) after a later failure builds a valid path and simply finds no file if
		// saving was never reached.
		if (UTIL_.Empty(this.OutputFileName))
		{
			sb.setLength(0);
			sb.append(new Date().getTime());
			sb.append(".eml");
			this.OutputFileName = new String(sb.toString());
		}		
		
    	/*
    	 * Feltöltés Properties objektumba
    	 */
		Properties mailprops = this.MailData.createPropertiesForSession(this.Authenticator);
    	
		/**
		 * E-mail küldő Session
		 */
		Session session = Session.getInstance(mailprops, this.Authenticator);

		/**
		 * Üzenet létrehozása
		 */
		MimeMessage mimemessage = new MimeMessage(session);
		
		/**
		 * Feladó
		 */
		if (!UTIL_.Empty(this.MailData.SenderName))
		{
			// The two-argument constructor can encode a non-ASCII display name and may throw
			// UnsupportedEncodingException, an IOException that perform() declares.
			mimemessage.setFrom(new InternetAddress(this.MailData.Sender, this.MailData.SenderName));
		}
		else
		{
			mimemessage.setFrom(new InternetAddress(this.MailData.Sender));
		}
		
		/**
		 * Címzettek
		 */
		Vector v = CERT_.ParseEmailAddresses(this.MailData.Recipients);
		// Each parsed entry becomes its own TO address; InternetAddress rejects a malformed one
		// with AddressException, which ends perform() before anything is saved or sent.
		if (v != null)
		{
			int n = v.size();
			String recipient = null;
			for (int i = 0; i < n; i++)
			{
				recipient = (String) v.elementAt(i);
				InternetAddress mailto = new InternetAddress(recipient);
				mimemessage.addRecipient(Message.RecipientType.TO, mailto);
			}
		}
		
		// CC and BCC strings are parsed the same way, but only when non-empty.
		if (!UTIL_.Empty(this.MailData.CCRecipients))
		{
			v = CERT_.ParseEmailAddresses(this.MailData.CCRecipients);
			int n = v.size();
			String recipient = null;
			for (int i = 0; i < n; i++)
			{
				recipient = (String) v.elementAt(i);
				InternetAddress mailcc = new InternetAddress(recipient);
				mimemessage.addRecipient(Message.RecipientType.CC, mailcc);
			}
		}
		
		if (!UTIL_.Empty(this.MailData.BCCRecipients))
		{
			v = CERT_.ParseEmailAddresses(this.MailData.BCCRecipients);
			int n = v.size();
			String recipient = null;
			for (int i = 0; i < n; i++)
			{
				recipient = (String) v.elementAt(i);
				InternetAddress mailbcc = new InternetAddress(recipient);
				mimemessage.addRecipient(Message.RecipientType.BCC, mailbcc);
			}
		}

		/**
		 * Témakör
		 */
		if (!UTIL_.Empty(this.MailData.Subject))
		{
			// With CharSet set, a subject holding non-ASCII text is encoded in that charset;
			// otherwise JavaMail picks the charset.
			if (UTIL_.Empty(this.MailData.CharSet))
			{
				mimemessage.setSubject(this.MailData.Subject);
			}
			else
			{
				mimemessage.setSubject(this.MailData.Subject, this.MailData.CharSet);
			}
		}

		/**
		 * Dátumozás.
		 */
		mimemessage.setSentDate(new Date());
		
		/**
		 * X-Mailer.
		 */
		if (!UTIL_.Empty(this.MailData.XMailer))
		{
			mimemessage.setHeader("X-Mailer", this.MailData.XMailer);
		}
		

		MimeBodyPart bodypart = new MimeBodyPart();

		// Content-type tartalom beállítása
		String contenttype = MailData.ContentType;
		// For ContentType "text/html" and CharSet "UTF-8" the part's type becomes "text/html;
		// charset=UTF-8"; the text comes from getBodyTextByContentType(), so HTML bodies are
		// converted first.
		if (!UTIL_.Empty(this.MailData.CharSet))
		{
			contenttype += "; charset=" + this.MailData.CharSet;
		}
		String bodytext = this.MailData.getBodyTextByContentType();
		bodypart.setContent(bodytext, contenttype);
		
		// The body and the listed files are assembled only when no preset multipart exists.
		if (MailMimeMultipart == null)
		{
			/**
			 * Előállítja a multipart objektumot.
			 */
			MimeMultipart multipart = new MimeMultipart("mixed");

			/**
			 * Hozzáadja az e-mail üzenetet.
			 */
			multipart.addBodyPart(bodypart);

			/**
			 * Hozzáadja a mellékelt fájlokat.
			 */
			String filename = null;
			int n = this.FileNamesVector.size();
			if (withgui)
			{
				ModalDialog.setTitle(assistant.translateIt("Fájlok csatolása"));
				message = assistant.translateIt("fájl csatolása ...");
			}
			for (int i = 0; i < n; i++)
			{
				filename = (String) this.FileNamesVector.elementAt(i);
				// FileDataSource reads the file only when the message is written or sent, so a
				// missing file fails there rather than here; the attachment is named by
				// file.getName(), the last path part.
				File file = new File (this.WorkingFolder, filename);
				
				if (withgui)
				{
					ModalDialog.setMessage(file.getName() + " " + message);
				}

				MimeBodyPart mimebodypart = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(file);
				mimebodypart.setDataHandler(new DataHandler(fds));
				mimebodypart.setFileName(file.getName());
				multipart.addBodyPart(mimebodypart);
			}
			
			/**
			 * Beállítja a tartalmat.
			 */
			mimemessage.setContent(multipart);
		}
		else
		{
			if (withgui)
			{
				ModalDialog.setTitle(assistant.translateIt("Tartalom csatolása"));
				message = assistant.translateIt("tartalom csatolása ...");
			}

			mimemessage.setContent(MailMimeMultipart);
		}
		
		// Saving comes before sending, so a failed send still leaves the .eml file, which
		// cleanUp(false) deletes.
		if (this.SaveSentMailToFile)
		{
			if (withgui)
			{
				ModalDialog.setTitle(assistant.translateIt("E-mail"));
				ModalDialog.setMessage(assistant.translateIt("E-mail mentése fájlba ..."));
			}
	
			// Opening the stream creates or truncates the file; the nested finally closes bos and
			// then fos even if closing bos throws.
			File file = new File(WorkingFolder, this.OutputFileName);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			try
			{
				mimemessage.writeTo(bos);
				bos.flush();
			}
			finally
			{
				try
				{
					bos.close();
				}
				finally
				{
					fos.close();
				}
			}
		}
		
		// Transport.send saves the message's changes and connects with its session's properties
		// and authenticator.
		if (this.ReallySendMail)
		{
			if (withgui)
			{
				ModalDialog.setTitle(assistant.translateIt("E-mail"));
	    		ModalDialog.setMessage(assistant.translateIt("E-mail küldése ..."));
			}

			/**
			 * E-mail küldése
			 */
			Transport.send(mimemessage);
		}
		
		// The built message is returned whether or not it was saved or sent.
		return mimemessage;
	}

	/**
	 * Takarítás a művelet után: hiba esetén a mentett e-mail fájl,
	 * siker esetén a csatolt fájlok törlése.
	 */
	public void cleanUp(boolean ok)
	{
		// Both branches catch and log any Throwable, so cleanup never throws.
		AppAssistant assistant = null;
		String message = null;
		
		boolean withgui = withGUI();
		String filename;
	    boolean deleted = false;

		if (!ok)
		{
			/**
			 * Létrehozott e-mail törlése, ha volt mentés.
			 */
			try
			{
				// If OutputFileName is still null, the File constructor throws
				// NullPointerException, which the catch below logs.
				File outputfile = new File(WorkingFolder, this.OutputFileName);
				if (outputfile.exists())
				{
					LOGGER.debug("Clean up e-mail file ...");

					if (withgui)
					{
						assistant = ModalDialog.getAssistant();
						ModalDialog.setTitle(assistant.translateIt("E-mail fájl törlése"));
						message = assistant.translateIt("fájl törlése ...");
	    	    		
	    	    		// Progress bar indítása
	    	    		ModalDialog.setProgressBarIndeterminate(true);
	    	    		ModalDialog.setMessage(outputfile.getName() + " " + message);
					}
	    	    	
					deleted =  outputfile.delete();
	    	
					if (deleted)
					{
						LOGGER.debug("File deleted: " + outputfile);
					}
					else
					{
						LOGGER.debug("Unable to delete file: " + outputfile);
					}
				}
			}
			catch (Throwable t)
			{
				LOGGER.error("Unable to clean", t);
			}
		}
		else
		{
			/**
			 * Fájlok törlése a munkamappából.
			 */
			try
			{
				LOGGER.debug("Clean up working folder " + WorkingFolder + " ...");

				if (withgui)
				{
					assistant = ModalDialog.getAssistant();
					ModalDialog.setTitle(assistant.translateIt("Fájlok törlése"));
					message = assistant.translateIt("fájl törlése ...");
		    		
		    		// Progress bar indítása
		    		ModalDialog.setProgressBarIndeterminate(true);
				}
				
				// On success the attached source files are deleted from WorkingFolder while the
				// saved .eml stays; a file that cannot be deleted is only logged and the loop goes
				// on.
				int n = this.FileNamesVector.size();
				for (int i = 0; i < n; i++)
				{
					filename = (String) this.FileNamesVector.elementAt(i);
					File file = new File(WorkingFolder, filename);
					
					if (withgui)
					{
						ModalDialog.setMessage(file.getName() + " " + message);
					}

					deleted = file.delete();
	
					if (deleted)
					{
						LOGGER.debug("File deleted: " + file);
					}
					else
					{
						LOGGER.debug("Unable to delete file: " + file);
					}
				}
			}
			catch (Throwable t)
			{
				LOGGER.error("Unable to clean", t);
			}
		}
	}

	public String getOperationName()
	{
		return "SendMailOperation";
	}
}
