/*
 * Reads every message in INBOX and returns them as an array of MailMessage wrappers, in folder
 * order and without filtering on flags, so deleted and flagged messages are included. The session
 * comes from the FetchMailData and Authenticator, and checkParameters requires the data before
 * perform. The folder and store are closed in a finally block whether the read succeeds or not.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;

public class FetchMailsOperation extends AbstractOperation {

    protected static Log LOGGER = LogFactory.getLog( FetchMailsOperation.class.getName() );

	protected FetchMailData MailData;
	protected Authenticator Authenticator;

	public FetchMailsOperation( OperationCallback callback, Authenticator authenticator ) {
		super( callback );
		if ( authenticator == null ) {
			throw new NullPointerException( "null authenticator" );
		}
		Authenticator = authenticator;
	}

	public void setMailData( FetchMailData maildata ) {
		MailData = maildata;
	}

	public FetchMailData getMailData() {
		return MailData;
	}

	public void checkParameters() throws BadApiUsageException {
		if ( MailData == null ) {
			//getMailData() is null
			throw new BadApiUsageException( "getMailData() is null" );
		}
		MailData.check();
	}

	@Override
	protected Object perform() throws IOException, MessagingException, AddressException {
		boolean withgui = withGUI();
		String message = null;
		StringBuffer recipientsb = new StringBuffer();
		String errormessage = null;
		AppAssistant assistant = null;
		if ( withgui ) {
			ModalDialog.setProgressBarIndeterminate( true );
			assistant = ModalDialog.getAssistant();
			//"E-mail"
			ModalDialog.setTitle( assistant.translateIt("E-mail") );
			//"Kapcsolódás ..."
			ModalDialog.setMessage( assistant.translateIt("Kapcsolódás ...") );
		}
		Properties mailprops = MailData.createPropertiesForSession();
		Session session = Session.getInstance( mailprops, Authenticator );
		Store store = session.getStore();
		store.connect();
		Folder folder = null;
		try {
		folder = store.getDefaultFolder();
		//display progressmessage
		if ( withgui ) {
			//"E-mail"
			ModalDialog.setTitle( assistant.translateIt("E-mail") );
			//"E-mail olvasása ..."
			ModalDialog.setMessage( assistant.translateIt("E-mail olvasása ...") );
		}
		int messagecount = 0;
		// errormessage names the step that failed: a null default folder surfaces as No default
		// folder and a null INBOX as No INBOX folder, both wrapped in MessagingException.
		try {
			errormessage = "No default folder";
			folder = folder.getFolder("INBOX");
			errormessage = "No INBOX folder";
			folder.open( Folder.READ_WRITE );
			messagecount = folder.getMessageCount();
		}
		catch (NullPointerException e) {
			throw new MessagingException( errormessage );
		}
		Message[] messages = null;
		messages = folder.getMessages();
		// Envelope, flags and the X-Mailer header are requested for all messages at once before
		// each one is wrapped.
		FetchProfile fetchprofile = new FetchProfile();
		fetchprofile.add( FetchProfile.Item.ENVELOPE );
		fetchprofile.add( FetchProfile.Item.FLAGS );
		fetchprofile.add( "X-Mailer" );
		folder.fetch( messages, fetchprofile );
		// create container for a list of mailmessages
		MailMessage[] mailmessages = new MailMessage[messages.length];
		//loop through the messages
		int n = messages.length;
		// An empty INBOX yields an empty array, never null; otherwise index i of the result
		// corresponds to message i of the folder.
		for ( int i = 0; i < n; i++ ) {
			Message javaxmailmessage = messages[i];
			// The temporary wrapper only supplies the message ID and UID that the returned wrapper
			// is built with.
			MailMessage tempmailmessage = new MailMessage( javaxmailmessage );
			String messageid = tempmailmessage.getMessageID();
			long uid = tempmailmessage.getMessageUID();
			MailMessage mailmessage = new MailMessage( MailMessage.Clone( javaxmailmessage ), messageid, uid );
			mailmessages[i] = mailmessage;
		}
		return mailmessages;
		}
		finally {
			// The folder is closed without expunge, so reading never removes messages; the store
			// is closed even if closing the folder fails.
			try {
				if ( folder != null && folder.isOpen() ) {
					folder.close( false );
				}
			}
			finally {
				store.close();
			}
		}
	}

	public void cleanUp( boolean ok ) {
	}

	public String getOperationName() {
		return "FetchMailsOperation";
	}

}
