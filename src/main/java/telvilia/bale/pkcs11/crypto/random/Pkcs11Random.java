package telvilia.bale.pkcs11.crypto.random;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

/**
 * PKCS#11 Random number generator implementation for Java. This class should
 * be instantiated through the Pkcs11Provider.
 * 
 * @see telvilia.bale.pkcs11.crypto.Pkcs11Provider
 */

class Pkcs11Random extends SecureRandom
	{
	
	//SECTION: constructors
	/**
	 * Constructor for default initialization (using the provider instance
	 * registered for token slot 1).
	 * 
	 * @throws Pkcs11ProviderException
	 */

	public Pkcs11Random() throws Pkcs11ProviderException
		{
		super(
			new Pkcs11RandomSpi(),
			Pkcs11Provider.GetProviderInstance(1));
		}

	/**
	 * Constructor specifying a provider and which in turn specifies the token
	 * slot.
	 * 
	 * @param provider Pkcs11Provider to perform this operation.
	 * @throws Pkcs11ProviderException
	 */

	public Pkcs11Random(Pkcs11Provider provider) throws Pkcs11ProviderException
		{
		super(
			new Pkcs11RandomSpi(provider.getTokenManager()),
			provider);
		}

	/**
	 * The passed spi is ignored; a new Pkcs11RandomSpi is created for the
	 * provider's token manager.
	 */
	public Pkcs11Random(SecureRandomSpi spi, Pkcs11Provider provider)
		throws Pkcs11ProviderException
		{
		super(new Pkcs11RandomSpi(provider.getTokenManager()), provider);
		}
	}
