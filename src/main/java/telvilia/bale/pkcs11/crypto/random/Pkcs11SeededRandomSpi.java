package telvilia.bale.pkcs11.crypto.random;

import java.security.GeneralSecurityException;

import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.api.PKCS11Exception;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;

/**
 * This class is the Pkcs11 seeded secure random implementation. Random bytes
 * are produced by the software delegate secure random.
 * Automatic seeding from the token is executed, if it has a built-in secure 
 * random.
 */

public class Pkcs11SeededRandomSpi extends Pkcs11RandomSpi
	{
	
	//SECTION: SpiSection constructor
	public Pkcs11SeededRandomSpi() throws Pkcs11ProviderException
		{
		}

	public Pkcs11SeededRandomSpi(TokenManager tokenManager) throws Pkcs11ProviderException
		{
		super(tokenManager);
		}
	
	//SECTION: SpiSection instance methods
	
	@Override
	protected void engineNextBytes(byte[] arraytofill)
		throws Pkcs11ProviderException
		{
		if(arraytofill == null)
			throw new NullPointerException("null arraytofill");
		
		if(!seeded)
			seedRandom();
		
		delegateRandom.nextBytes(arraytofill);
		}

	
	@Override
	protected void engineSetSeed(byte[] seed) throws Pkcs11ProviderException
		{
		if(seed == null)
			throw new NullPointerException("null seed");
		
		if(!seeded)
			seedRandom();
		
		delegateRandom.setSeed(seed);
		}

	//SECTION: protected properties
	protected boolean seeded;
	protected static final int seedSize = 128;
	
	//SECTION: protected methods
	protected int getSeedSize()
		{
		return seedSize;
		}

	/**
	 * Seeds the delegate random using the Pkcs11 token, or the delegate
	 * itself if the token has no random number generator
	 */
	protected void seedRandom()
		{	
		int seedSize;
		byte[] seed = null;
		
		seedSize = getSeedSize();
		
		if(delegateRandom == null)
			try
				{
				initDelegateRandom();
				}
			catch (GeneralSecurityException e1)
				{
				throw new Pkcs11ProviderException(
					"Could not initialize software delegate secure random: "+ e1);
				}
			
		if(delegated)
			seed = delegateRandom.generateSeed(seedSize);
		else
			{
			if(!sessionOpened)
				ensureSessionOpened();
			
			try
				{
				seed = session.generateRandom(seedSize);
				}
			catch (TokenException e)
				{
				if(!(e instanceof PKCS11Exception))
					throw new Pkcs11ProviderException(e.toString());
				
				// 257 = CKR_USER_NOT_LOGGED_IN
				if(((PKCS11Exception)e).getErrorCode() != 257L)
					throw new Pkcs11ProviderException(e.toString());
				else
					{
						/* try logging on and trying again.
						 */
					try
						{
						tokenManager.makeAuthorizedSession(session, null);
						seed = session.generateRandom(seedSize);
						}
					catch (TokenException te)
						{
						throw new Pkcs11ProviderException(e.toString());
						}
					}
				}
			finally
				{
				releaseSession();
				}
			
			}
		delegateRandom.setSeed(seed);
		
		seeded = true;
		}

	}
