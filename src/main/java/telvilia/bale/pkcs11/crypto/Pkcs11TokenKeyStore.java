package telvilia.bale.pkcs11.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * This class extends the standard JDK KeyStore class and let the Pkcs11Provider
 * be used as a key store. After constructing the object it will be
 * automatically initialized for empty key store.
 */
public class Pkcs11TokenKeyStore extends KeyStore
{

	public static final String KEYSTORE_TYPE = "Pkcs11KeyStore";

	protected Pkcs11TokenKeyStoreSpi spi;


	/**
	 * Constructor
	 * 
	 * @param spi the SPI (Service Provider Interface) class
	 * @param provider the Pkcs11Provider provider
	 * @param type the name of the KeyStore type.
	 */
	public Pkcs11TokenKeyStore(Pkcs11TokenKeyStoreSpi spi, Pkcs11Provider provider, String type)
	{
		super( spi, provider, type );
		// load(null, null) works through the SPI handed to super, so it can run before the spi
		// field below is set.
		loadEmptyStore();
		this.spi = spi;
	}


	public boolean isReadProtectedKeyOnDemand()
	{
		return spi.isNotLoginOnDemand();
	}


	public void setReadProtectedKeyOnDemand(boolean onDemand)
	{
		spi.setLoginOnDemand( onDemand );
	}


	public TokenManager getTokenManager()
	{
		return spi.getTokenManager();
	}


	protected void loadEmptyStore()
	{
		try
		{
			load( null, null );
		}
		catch (IOException ie)
		{
			// Loading an empty store is not expected to fail; checked errors are rethrown
			// unchecked, keeping only their message.
			throw new Pkcs11ProviderException( "Unexpected error: " + ie.getMessage() );
		}
		catch (GeneralSecurityException gse)
		{
			throw new Pkcs11ProviderException( "Unexpected error: " + gse.getMessage() );
		}
	}


	/**
	 * Log out from the token and close the sessions.
	 */
	public void logout()
	{
		spi.logoutSession();
		spi.releaseSessions();
		spi.clearSessionPool();
	}

}
