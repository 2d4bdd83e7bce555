package telvilia.bale.pkcs11.crypto;

/**
 * This exception is thrown to indicate that the next PIN input failure will be the last allowed.
 */
public class Pkcs11NextWillBeTheFinalTryException extends Pkcs11AuthenticationException
{

	/**
	 * Constructor
	 */
	public Pkcs11NextWillBeTheFinalTryException()
	{
		// This differs from Pkcs11UserPINLockedException, which signals the failure that used up
		// the last try.
		super();
	}


	/**
	 * Constructor
	 * 
	 * @param message The detail message string.
	 */
	public Pkcs11NextWillBeTheFinalTryException(String message)
	{
		super(message);
	}
}
