package telvilia.bale.pkcs11.crypto.gui;

import java.security.GeneralSecurityException;

/**
 * Exception thrown by operations that require authorization, when the
 * authorization fails
 * 
 */
public class InvalidPasswordException extends GeneralSecurityException {

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            message
	 */
	public InvalidPasswordException(String message) {
		// Only a message is kept and no cause is attached, so put any details into the text.
		super(message);
	}

}
