package telvilia.bale.pkcs11.crypto;

/**
 * This exception is thrown when a non terminal authentication input failure
 * occurred because of an invalid (new) PIN input. 
 */
public class Pkcs11InvalidNewPINException extends Pkcs11AuthenticationException
{

	/**
	 * Constructor
	 */
	public Pkcs11InvalidNewPINException()
	{
		// No detail message is set; handlers for Pkcs11AuthenticationException also catch this
		// type.
		super();
	}


	/**
	 * Constructor
	 * 
	 * @param message The detail message string.
	 */
	public Pkcs11InvalidNewPINException(String message)
	{
		super(message);
	}
}
