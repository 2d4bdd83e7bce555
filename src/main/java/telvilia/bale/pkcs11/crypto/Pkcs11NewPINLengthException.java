package telvilia.bale.pkcs11.crypto;

/**
 * This exception is thrown when an authentication input failure occurred because of the new
 * supplied PIN length.
 */
public class Pkcs11NewPINLengthException extends Pkcs11AuthenticationException
{

	/**
	 * Constructor
	 */
	public Pkcs11NewPINLengthException()
	{
		// This is a subtype of Pkcs11AuthenticationException, so handlers for that type also catch
		// length failures.
		super();
	}


	/**
	 * Constructor
	 * 
	 * @param message The detail message string.
	 */
	public Pkcs11NewPINLengthException(String message)
	{
		super(message);
	}
}
