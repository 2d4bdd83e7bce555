package hu.telvilia.cryptosigno.api;

import javax.security.auth.login.LoginException;

/**
 * The exception is thrown when the supplied signing certificate's key usage flags are
 * not proper for the particular use (context).
 */
public class LoginDeniedInvalidKeyUsageInCertificateException extends LoginException
{
	/**
	 * Constructs a LoginDeniedInvalidKeyUsageInCertificateException with no detailed message.
	 */
	public LoginDeniedInvalidKeyUsageInCertificateException()
	{
	}

	/**
	 * Constructs a LoginDeniedInvalidKeyUsageInCertificateException with the specified detailed message.
	 *
	 * @param msg the detailed message.
	 */
	public LoginDeniedInvalidKeyUsageInCertificateException(final String msg)
	{
		// A sibling of the other LoginDenied exceptions rather than a subtype, so each must be
		// caught on its own.
		super(msg);
	}

	/**
	 * Constructs a LoginDeniedInvalidKeyUsageInCertificateException with the specified detailed message and the specified cause.
	 *
	 * @param msg the detailed message.
	 * @param cause the cause (null means that the cause is not known).
	 */
	public LoginDeniedInvalidKeyUsageInCertificateException(final String msg, final Throwable cause)
	{
		// initCause may run only once per instance; this is that one call, whether or not cause is
		// null.
		super(msg);
		super.initCause(cause);
	}
}
