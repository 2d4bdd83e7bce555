package telvilia.bale.pkcs11.crypto;

/**
 * This exception is thrown to indicate it was the last authentication input failure.
 */
public class Pkcs11UserPINLockedException extends Pkcs11AuthenticationException
{

	/**
	 * Constructor
	 */
	public Pkcs11UserPINLockedException()
	{
		// This is the terminal case, after Pkcs11NextWillBeTheFinalTryException has been
		// signalled.
		super();
	}


	/**
	 * Constructor
	 * 
	 * @param message The detail message string.
	 */
	public Pkcs11UserPINLockedException(String message)
	{
		super( message );
	}
}
