package telvilia.bale.pkcs11.crypto.random;

import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;

/**
 * This class is the Pkcs11 not seeded secure random implementation. 
 * Replacement of the Pkcs11 secure random has to be implemented in derivatives 
 * of this class.
 */

public class Pkcs11RandomNotSeededSpi extends Pkcs11RandomSpi
	{
	
	//SECTION: SpiSection constructor
	public Pkcs11RandomNotSeededSpi() throws Pkcs11ProviderException
		{
		}

	public Pkcs11RandomNotSeededSpi(TokenManager tokenManager) throws Pkcs11ProviderException
		{
		super(tokenManager);
		}
	
	@Override
	protected void engineSetSeed(byte[] seedBytes) throws Pkcs11ProviderException
		{
		if(seedBytes == null)
			throw new NullPointerException("null seedBytes");
		
		if(delegated)
			delegateRandom.setSeed(seedBytes);
		}
	}
