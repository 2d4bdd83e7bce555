package hu.telvilia.cryptosigno.api;

import javax.security.auth.login.LoginException;

/**
 * The exception is thrown when the supplied signing certificate and the corresponding private key
 * does not form a proper signing key (key-pair) for valid electronic signature purposes.
 */
public class LoginDeniedNotKeyPairException extends LoginException
{
	/**
	 * Constructs a LoginDeniedNotKeyPairException with no detailed message.
	 */
	public LoginDeniedNotKeyPairException()
	{
	}

	/**
	 * Constructs a LoginDeniedNotKeyPairException with the specified detailed message.
	 *
	 * @param msg the detailed message.
	 */
	public LoginDeniedNotKeyPairException(final String msg)
	{
		// Extends LoginException, not LoginDeniedNotProperCertificateException, so a handler for
		// that type misses this one.
		super(msg);
	}

	/**
	 * Constructs a LoginDeniedNotKeyPairException with the specified detailed message and the specified cause.
	 *
	 * @param msg the detailed message.
	 * @param cause the cause (null means that the cause is not known).
	 */
	public LoginDeniedNotKeyPairException(final String msg, final Throwable cause)
	{
		// The cause is attached after super(msg) because LoginException has no cause constructor;
		// it cannot be replaced afterwards.
		super(msg);
		super.initCause(cause);
	}
}
