/*
 * Marks INBOX messages, chosen by UID, as deleted on a mail store and returns a wrapped copy of
 * each marked message. The caller sets a FetchMailData and fills the UID list with Long values;
 * checkParameters enforces both before perform connects through the session built from that data
 * and the given Authenticator. perform opens INBOX read-write and sets the DELETED flag for each
 * UID. It then closes the folder with the Expunge setting, so the messages are removed from the
 * server only when Expunge is true.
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

public class DeleteMailsOperation extends AbstractOperation {

    protected static Log LOGGER = LogFactory.getLog( DeleteMailsOperation.class.getName() );
	
	protected FetchMailData MailData;
	protected Authenticator Authenticator;
	protected ArrayList UIDList;
	protected boolean Expunge;

	/**
	 * Starts with an empty list that checkParameters rejects, so the caller must add UIDs through
	 * the list returned by getUIDList before the operation runs.
	 */
	public DeleteMailsOperation( OperationCallback callback, Authenticator authenticator) throws NullPointerException {
		this( callback, authenticator, new ArrayList(), /*delete only*/ false );
	}

	public DeleteMailsOperation( OperationCallback callback, Authenticator authenticator,
			ArrayList uidlist, boolean expunge ) throws NullPointerException {
		super( callback );
		if ( authenticator == null ) {
			throw new NullPointerException( "null authenticator" );
		}
		if ( uidlist == null ) {
			throw new NullPointerException( "null uidlist" );
		}
		Authenticator = authenticator;
		UIDList = uidlist;
		Expunge = expunge;
	}

	public void setMailData( FetchMailData maildata ) {
		MailData = maildata;
	}

	public FetchMailData getMailData() {
		return MailData;
	}

	/**
	 * Returns the held list itself, so additions made through it are seen by checkParameters and
	 * perform.
	 */
	public ArrayList getUIDList() {
		return UIDList;
	}

	public boolean isExpunge() {
		return Expunge;
	}

	public void setExpunge( boolean expunge ) {
		Expunge = expunge;
	}

	public void checkParameters() throws BadApiUsageException {
		if ( MailData == null ) {
			throw new BadApiUsageException( "getMailData() is null" );
		}
		if ( UIDList.size() == 0 ) {
			throw new BadApiUsageException( "empty getUIDList()" );
		}
		// Every element must be a Long; a null entry fails the instanceof test and is reported as
		// null with its index, e.g. a String at index 2 gives "Element at index 2 is not a
		// java.lang.Long but java.lang.String".
		int n = UIDList.size();
		for ( int i = 0; i < n; i++ ) {
			Object element = UIDList.get( i );
			if ( !( element instanceof java.lang.Long ) ) {
				StringBuffer sb = new StringBuffer();
				sb.append( "Element at index " );
				sb.append( i );
				sb.append( " is not a java.lang.Long but " );
				if ( element != null ) {
					sb.append( element.getClass().getName() );
				}
				else {
					sb.append( "null" );
				}
				throw new BadApiUsageException( sb.toString() );
			}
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
			//"E-mail törlése ..."
			ModalDialog.setMessage( assistant.translateIt("E-mail törlése ...") );
		}
		int messagecount = 0;
		// errormessage is set before each step, so a null default folder makes getFolder throw and
		// is reported as No default folder, and a null INBOX makes open throw and is reported as
		// No INBOX folder.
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
		// getMessageByUID needs a folder that implements UIDFolder; a store whose folders do not
		// fails here with ClassCastException.
		UIDFolder uidfolder = ( UIDFolder ) folder;
		//create container for return values
		int n = UIDList.size();
		// One result per UID, in the same order as UIDList; null for a UID no longer in INBOX.
		MailMessage[] mailmessages = new MailMessage[n];
		//flag the message of each UID for deletion
		for ( int i = 0; i < n; i++ ) {
			long uid = ( ( Long ) UIDList.get( i ) ).longValue();
			Message javaxmailmessage = uidfolder.getMessageByUID( uid );
			// already gone from INBOX: nothing to flag
			if ( javaxmailmessage == null ) {
				continue;
			}
			Message[] deletedmessages = { javaxmailmessage };
			folder.setFlags( deletedmessages, new Flags( Flags.Flag.DELETED ), true );
			//retrieve flagged deleted message again
			javaxmailmessage = uidfolder.getMessageByUID( uid );
			MailMessage tempmailmessage = new MailMessage( javaxmailmessage );
			String messageid = tempmailmessage.getMessageID();
			uid = tempmailmessage.getMessageUID();
			MailMessage mailmessage = new MailMessage( MailMessage.Clone( javaxmailmessage ), messageid, uid );
			mailmessages[i] = mailmessage;
		}
		// Closing with true expunges the flagged messages; the finally block then sees a closed
		// folder and only closes the store.
		folder.close( Expunge );
		return mailmessages;
		}
		finally {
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
		return "DeleteMailsOperation";
	}

}
