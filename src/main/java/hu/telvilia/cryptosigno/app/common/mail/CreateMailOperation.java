/*
 * Configures the inherited send-mail operation so its perform step runs with ReallySendMail
 * cleared and SaveSentMailToFile set, and relaxes the parameter check when a prepared
 * MailMimeMultipart is already present.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateMailOperation extends SendMailOperation {

    protected static Log LOGGER = LogFactory.getLog( CreateMailOperation.class.getName() );

	public CreateMailOperation( OperationCallback callback ) {
		super( callback );
		setSave( true );
		ReallySendMail = false;
	}

	/**
	 * FileNamesVector and WorkingFolder are required only when no MailMimeMultipart was supplied;
	 * MailData is checked in every case.
	 */
	public void checkParameters() throws BadApiUsageException {
		if ( MailMimeMultipart == null ) {
			if ( FileNamesVector == null ) {
				throw new BadApiUsageException("getFileNames() is null");
			}
			if ( WorkingFolder == null ) {
				throw new BadApiUsageException("getWorkingFolder() is null");
			}
		}
		MailData.check();
	}

	@Override
	protected Object perform() throws IOException, MessagingException, AddressException {
		// Set here as well as in the constructor, so values changed after construction are
		// overridden before the inherited perform runs.
		ReallySendMail = false;
		SaveSentMailToFile = true;
		return super.perform();
	}

	public String getOperationName() {
		return "CreateMailOperation";
	}

}
