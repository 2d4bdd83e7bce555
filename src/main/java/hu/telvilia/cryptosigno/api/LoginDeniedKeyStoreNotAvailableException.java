package hu.telvilia.cryptosigno.api;

import javax.security.auth.login.LoginException;

/**
 * The exception is thrown when the target keystore was not found, or it could not be reached.
 */
public class LoginDeniedKeyStoreNotAvailableException extends LoginException
{
	/**
	 * Constructs a LoginDeniedKeyStoreNotAvailableException with no detailed message.
	 */
	public LoginDeniedKeyStoreNotAvailableException()
	{
	}

	/**
	 * Constructs a LoginDeniedKeyStoreNotAvailableException with the specified detailed message.
	 *
	 * @param msg the detailed message.
	 */
	public LoginDeniedKeyStoreNotAvailableException(final String msg)
	{
		// Extends LoginException directly, so only a handler for this type or for LoginException
		// catches it.
		super(msg);
	}

	/**
	 * Constructs a LoginDeniedKeyStoreNotAvailableException with the specified detailed message and the specified cause.
	 *
	 * @param msg the detailed message.
	 * @param cause the cause (null means that the cause is not known).
	 */
	public LoginDeniedKeyStoreNotAvailableException(final String msg, final Throwable cause)
	{
		// Passing this exception as its own cause makes initCause throw IllegalArgumentException
		// instead of building the exception.
		super(msg);
		super.initCause(cause);
	}
}
