package telvilia.bale.pkcs11.crypto;

/**
 * This exception is thrown when token is removed from its slot or token slot is not available.
 */
public class Pkcs11TokenUnavailableException extends Pkcs11ProviderException
{

	/**
	 * Constructor
	 */
	public Pkcs11TokenUnavailableException()
	{
		// As a Pkcs11ProviderException this is unchecked and is caught by handlers for provider
		// failures.
		super();
	}


	/**
	 * Constructor
	 * 
	 * @param message The detail message string.
	 */
	public Pkcs11TokenUnavailableException(String message)
	{
		super( message );
	}
}
