/*
 * Sets or clears one flag on every INBOX message that isAdequate accepts and returns wrapped
 * copies of just those messages. The flag and direction come from the constructor or the setters,
 * and the three-argument constructor clears the flag. perform connects through the FetchMailData
 * session and Authenticator, fetches envelopes and flags, and changes each accepted message
 * individually. It closes the folder and store itself and returns the collected wrappers as an
 * array.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;

public class FlagsAllMailsOperation extends AbstractOperation {

    protected static Log LOGGER = LogFactory.getLog( FlagsAllMailsOperation.class.getName() );

	protected FetchMailData MailData;
	protected Authenticator Authenticator;
	/**
	 * Used to build a new Flags for each message; the constructor rejects null.
	 */
	protected Flags.Flag Flag;
	protected boolean SetOrUnset;

	public FlagsAllMailsOperation( OperationCallback callback, Authenticator authenticator, Flags.Flag flag)
			throws NullPointerException {
		// false here means the flag is cleared, not set.
		this( callback, authenticator, flag, false );
	}

	public FlagsAllMailsOperation( OperationCallback callback, Authenticator authenticator, Flags.Flag flag,
			boolean setorunset ) throws NullPointerException {
		super( callback );
		if ( authenticator == null ) {
			throw new NullPointerException( "null authenticator" );
		}
		if ( flag == null ) {
			throw new NullPointerException( "null flag" );
		}
		Flag = flag;
		Authenticator = authenticator;
		SetOrUnset = setorunset;
	}

	public void setMailData( FetchMailData maildata ) {
		MailData = maildata;
	}

	public FetchMailData getMailData() {
		return MailData;
	}

	public void setFlag( Flags.Flag flag ) {
		Flag = flag;
	}

	public Flags.Flag getFlag() {
		return Flag;
	}

	public boolean isSetOrUnset() {
		return SetOrUnset;
	}

	public void setSetOrUnset( boolean setorunset ) {
		SetOrUnset = setorunset;
	}

	/**
	 * The default accepts every message, so without an override the flag changes on the whole
	 * INBOX.
	 */
	protected boolean isAdequate( Message message ) {
		//can be overridden and customized
		return true;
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
			//"Jelzés állítása ..."
			ModalDialog.setMessage( assistant.translateIt("Jelzés állítása ...") );
		}
		int messagecount = 0;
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
		FetchProfile fetchprofile = new FetchProfile();
		fetchprofile.add( FetchProfile.Item.ENVELOPE );
		fetchprofile.add( FetchProfile.Item.FLAGS );
		fetchprofile.add( "X-Mailer" );
		folder.fetch( messages, fetchprofile );
		// create container for a list of mailmessages
		List mailmessageslist = new ArrayList();
		//loop through the messages
		int n = messages.length;
		// Each accepted message gets its own setFlags call, with SetOrUnset true setting the flag
		// and false clearing it; rejected messages are left unchanged and do not appear in the
		// result.
		for ( int i = 0; i < n; i++ ) {
			if ( isAdequate( messages[i] ) ) {
				Message javaxmailmessage = messages[i];
				//set or unset the flag on exactly this message
				Message[] singlemessage = {javaxmailmessage};
				folder.setFlags( singlemessage, new Flags( Flag ), SetOrUnset );
				// The wrapper is built from the same Message object after the change, without the
				// lookup by UID that the delete and single-fetch operations do.
				MailMessage tempmailmessage = new MailMessage( javaxmailmessage );
				String messageid = tempmailmessage.getMessageID();
				long uid = tempmailmessage.getMessageUID();
				MailMessage mailmessage = new MailMessage( MailMessage.Clone( javaxmailmessage ), messageid, uid );
				mailmessageslist.add( mailmessage );
			}
		}
		// Closed without expunge, so setting DELETED here does not remove messages.
		folder.close( false );
		store.close();
		n = mailmessageslist.size();
		// create container for a list of mailmessages which qualified;
		MailMessage[] mailmessages = new MailMessage[n];
		// The array is sized to the list, so toArray fills it in place; with no accepted messages
		// the result is an empty array.
		mailmessages = ( MailMessage[] ) mailmessageslist.toArray( mailmessages );
		return mailmessages;
		}
		finally {
			try {
				// isOpen and isConnected keep the normal path from closing twice, while an
				// exception earlier in the try still leads to both being closed.
				if ( folder != null && folder.isOpen() ) {
					folder.close( false );
				}
			}
			catch ( MessagingException e ) {
				// Close failures are only logged, so they neither hide an exception already in
				// flight nor discard the array being returned.
				LOGGER.warn( "Could not close folder", e );
			}
			try {
				if ( store.isConnected() ) {
					store.close();
				}
			}
			catch ( MessagingException e ) {
				LOGGER.warn( "Could not close store", e );
			}
		}
	}

	public void cleanUp( boolean ok ) {
	}

	public String getOperationName() {
		return "FlagsAllMailsOperation";
	}

}
