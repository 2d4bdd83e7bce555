package telvilia.bale.pkcs11.crypto;

import java.security.ProviderException;

/**
 * This exception is thrown to indicate various reasons of failure of the PKCS11 provider
 * e.g. missing configuration parameter, failed initialization etc.
 */
public class Pkcs11ProviderException extends ProviderException
{

	/**
	 * Constructor
	 */
	public Pkcs11ProviderException()
	{
		// ProviderException is unchecked, so this and its subclasses propagate without a throws
		// clause.
		super();
	}


	/**
	 * Constructor
	 * 
	 * @param message The detail message string.
	 */
	public Pkcs11ProviderException(String message)
	{
		super( message );
	}
}
