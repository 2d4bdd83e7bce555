/*
 * Takes one unprocessed message from INBOX: the first message that is neither DELETED nor FLAGGED
 * and that isAdequate accepts is marked FLAGGED on the server and returned as a MailMessage, so a
 * later run moves on to the next one. perform returns null when no message qualifies. Two counters
 * are kept for the caller to read after perform: the INBOX size and the number of qualifying
 * messages left. Both stay -1 until perform reaches the point that sets them.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.FetchProfile;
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

public class FetchMailOperation extends AbstractOperation {

    protected static Log LOGGER = LogFactory.getLog( FetchMailOperation.class.getName() );

    protected FetchMailData MailData;
    protected Authenticator Authenticator;
    protected int FolderMessageCount;
    protected int MessageCountInInboxAfterOperation;

    public FetchMailOperation( OperationCallback callback, Authenticator authenticator ) {
        super( callback );
        if ( authenticator == null ) {
            throw new NullPointerException( "null authenticator" );
        }
        Authenticator = authenticator;
        // -1 means the count was not reached; perform resets both to -1 at its start so values
        // from an earlier run are not reported after a failed one.
        FolderMessageCount = -1;
        MessageCountInInboxAfterOperation = -1;
    }

    public void setMailData( FetchMailData maildata ) {
        MailData = maildata;
    }

    public FetchMailData getMailData() {
        return MailData;
    }

    /**
     * Called twice for each message that is neither deleted nor flagged, once while counting and
     * once while choosing, so an override should answer the same both times or the remaining count
     * will be off.
     */
    protected boolean isAdequate( Message message ) {
        //can be overridden to filter the messages
        return true;
    }

    public void checkParameters() throws BadApiUsageException {
        if ( MailData == null ) {
            // getMailData() is null
            throw new BadApiUsageException( "getMailData() is null" );
        }
        MailData.check();
    }

    @Override
    protected Object perform() throws IOException, MessagingException, AddressException {
        FolderMessageCount = -1;
        MessageCountInInboxAfterOperation = -1;
        boolean withgui = withGUI();
        String message = null;
        StringBuffer recipientsb = new StringBuffer();
        Message javaxmailmessage = null;
        MailMessage mailmessage = null;
        String errormessage = null;
        AppAssistant assistant = null;
        if ( withgui ) {
            ModalDialog.setProgressBarIndeterminate( true );
            assistant = ModalDialog.getAssistant();
            ModalDialog.setTitle( assistant.translateIt( "E-mail" ) );
            //"Kapcsolódás ..."
            ModalDialog.setMessage( assistant.translateIt( "Kapcsolódás ..." ) );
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
            ModalDialog.setTitle( assistant.translateIt( "E-mail" ) );
            //"E-mail olvasása ..."
            ModalDialog.setMessage( assistant.translateIt( "E-mail olvasása ..." ) );
        }
        int messagecount = 0;
        try {
            errormessage = "No default folder";
            folder = folder.getFolder( "INBOX" );
            errormessage = "No INBOX folder";
            folder.open( Folder.READ_WRITE );
            messagecount = folder.getMessageCount();
            FolderMessageCount = messagecount;
        } catch ( NullPointerException e ) {
            throw new MessagingException( errormessage );
        }

        // Envelope, flags and the X-Mailer header are requested for all messages up front, so the
        // isSet checks below work on prefetched data.
        Message[] messages = folder.getMessages();
        FetchProfile fetchprofile = new FetchProfile();
        fetchprofile.add( FetchProfile.Item.ENVELOPE );
        fetchprofile.add( FetchProfile.Item.FLAGS );
        fetchprofile.add( "X-Mailer" );
        UIDFolder uidfolder = ( UIDFolder ) folder;
        folder.fetch( messages, fetchprofile );

        //exclude flagged and deleted
        int n = messages.length;

        // Counts every qualifying message, including the one about to be taken; the decrement
        // after flagging turns this into the number left, e.g. 5 messages with 1 deleted and 1
        // flagged give 3, then 2 after the pick.
        MessageCountInInboxAfterOperation = 0;
        for ( int i = 0; i < n; i++ ) {
            if ( !messages[i].isSet( Flags.Flag.DELETED )
                    && !messages[i].isSet( Flags.Flag.FLAGGED ) ) {
                if ( isAdequate( messages[i] ) ) {
                    MessageCountInInboxAfterOperation++;
                }
            }
        }

        //choose first qualifying message
        for ( int i = 0; i < n; i++ ) {
            if ( !messages[i].isSet( Flags.Flag.DELETED )
                    && !messages[i].isSet( Flags.Flag.FLAGGED ) ) {
                if ( isAdequate( messages[i] ) ) {
                    javaxmailmessage = messages[i];

                    //record the UID before flagging it
                    MailMessage tempmailmessage = new MailMessage( javaxmailmessage );
                    String messageid = tempmailmessage.getMessageID();
                    long uid = tempmailmessage.getMessageUID();
                    //flag the exactly chosen message
                    Message[] seenmessages = {javaxmailmessage};
                    folder.setFlags( seenmessages, new Flags( Flags.Flag.FLAGGED ), true );
                    //retrieve the flagged message again
                    javaxmailmessage = uidfolder.getMessageByUID( uid );
                    mailmessage = new MailMessage( MailMessage.Clone( javaxmailmessage ), messageid, uid );
                    MessageCountInInboxAfterOperation--;
                    break;
                }
            }
        }

        // In every outcome the finally block closes the folder without expunging and then closes
        // the store, even when closing the folder throws.
        return mailmessage;
        } finally {
            try {
                if ( folder != null && folder.isOpen() ) {
                    folder.close( false );
                }
            } finally {
                store.close();
            }
        }
    }

    public void cleanUp( boolean ok ) {
    }

    public String getOperationName() {
        return "FetchMailOperation";
    }

    /**
     * INBOX message count at open time, or -1 if perform did not get that far.
     */
    public int getFolderMessageCount() {
        return FolderMessageCount;
    }

    public int getMessageCountInInboxAfterOperation() {
        return MessageCountInInboxAfterOperation;
    }
}
