package hu.telvilia.cryptosigno.api;

import javax.security.auth.login.LoginException;

/**
 * The exception is thrown when the supplied signing certificate is not suitable
 * for signature generation (creation) purposes.
 */
public class LoginDeniedNotProperCertificateException extends LoginException
{
	/**
	 * Constructs a LoginDeniedNotProperCertificateException with no detailed message.
	 */
	public LoginDeniedNotProperCertificateException()
	{
	}

	/**
	 * Constructs a LoginDeniedNotProperCertificateException with the specified detailed message.
	 *
	 * @param msg the detailed message.
	 */
	public LoginDeniedNotProperCertificateException(final String msg)
	{
		// The more specific LoginDenied exceptions do not extend this one, so catching it does not
		// catch expired, not yet valid, key usage or key pair denials.
		super(msg);
	}

	/**
	 * Constructs a LoginDeniedNotProperCertificateException with the specified detailed message and the specified cause.
	 *
	 * @param msg the detailed message.
	 * @param cause the cause (null means that the cause is not known).
	 */
	public LoginDeniedNotProperCertificateException(final String msg, final Throwable cause)
	{
		// The cause is set here once; a later initCause call on this instance throws
		// IllegalStateException.
		super(msg);
		super.initCause(cause);
	}
}
