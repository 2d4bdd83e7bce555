package hu.telvilia.cryptosigno.api;

import javax.security.auth.login.LoginException;

/**
 * The exception is thrown when the login operation is cancelled, i.e. the login process
 * is interrupted by the user (e.g. by clicking on the cancel button of the login GUI).
 */
public class LoginCancelledException extends LoginException
{
	/**
	 * Constructs a LoginCancelledException with no detailed message.
	 */
	public LoginCancelledException()
	{
	}

	/**
	 * Constructs a LoginCancelledException with the specified detailed message.
	 *
	 * @param msg the detailed message.
	 */
	public LoginCancelledException(final String msg)
	{
		// A LoginException subtype, so a LoginException handler also catches cancellation; test
		// for this type first to tell a user cancel from a denial.
		super(msg);
	}

	/**
	 * Constructs a LoginCancelledException with the specified detailed message and the specified cause.
	 *
	 * @param msg the detailed message.
	 * @param cause the cause (null means that the cause is not known).
	 */
	public LoginCancelledException(final String msg, final Throwable cause)
	{
		// LoginException has no constructor taking a cause, so the cause is attached with
		// initCause below.
		super(msg);
		// A null cause means unknown, yet it still fixes the cause so later initCause calls throw
		// IllegalStateException.
		super.initCause(cause);
	}
}
