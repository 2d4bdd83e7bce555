package hu.telvilia.cryptosigno.api;

import javax.security.auth.login.LoginException;

/**
 * The exception is thrown when the supplied signing certificate is already expired
 * and not suitable for signature generation (creation) purposes.
 */
public class LoginDeniedCertificateExpiredException extends LoginException
{
	/**
	 * Constructs a LoginDeniedCertificateExpiredException with no detailed message.
	 */
	public LoginDeniedCertificateExpiredException()
	{
	}

	/**
	 * Constructs a LoginDeniedCertificateExpiredException with the specified detailed message.
	 *
	 * @param msg the detailed message.
	 */
	public LoginDeniedCertificateExpiredException(final String msg)
	{
		// Extends LoginException, so a catch for LoginException also catches it; a catch for this
		// type must come first or it will not compile.
		super(msg);
	}

	/**
	 * Constructs a LoginDeniedCertificateExpiredException with the specified detailed message and the specified cause.
	 *
	 * @param msg the detailed message.
	 * @param cause the cause (null means that the cause is not known).
	 */
	public LoginDeniedCertificateExpiredException(final String msg, final Throwable cause)
	{
		// LoginException offers no cause constructor, so the cause is attached after super(msg),
		// and only once.
		super(msg);
		super.initCause(cause);
	}
}
