package hu.telvilia.cryptosigno.api;

import javax.security.auth.login.LoginException;

/**
 * The exception is thrown when the supplied signing certificate is not yet valid
 * and not suitable for signature generation (creation) purposes.
 */
public class LoginDeniedCertificateNotYetValidException extends LoginException
{
	/**
	 * Constructs a LoginDeniedCertificateNotYetValidException with no detailed message.
	 */
	public LoginDeniedCertificateNotYetValidException()
	{
	}

	/**
	 * Constructs a LoginDeniedCertificateNotYetValidException with the specified detailed message.
	 *
	 * @param msg the detailed message.
	 */
	public LoginDeniedCertificateNotYetValidException(final String msg)
	{
		// Neither this nor LoginDeniedCertificateExpiredException extends the other, so each needs
		// its own catch or a shared LoginException catch.
		super(msg);
	}

	/**
	 * Constructs a LoginDeniedCertificateNotYetValidException with the specified detailed message and the specified cause.
	 *
	 * @param msg the detailed message.
	 * @param cause the cause (null means that the cause is not known).
	 */
	public LoginDeniedCertificateNotYetValidException(final String msg, final Throwable cause)
	{
		// The cause is set once here, even when null; any further initCause on this instance
		// throws IllegalStateException.
		super(msg);
		super.initCause(cause);
	}
}
