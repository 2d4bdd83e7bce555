/*
 * Produces random bytes, seeds and reseeding either through the token's generator via a PKCS#11
 * session or through a software SecureRandom obtained from the DelegationManager. Each constructor
 * fixes tokenManager and then calls initRandomSource, which sets the delegated flag and, when
 * delegated, creates delegateRandom. The token paths of engineGenerateSeed, engineNextBytes and
 * engineSetSeed share one pattern: call ensureSessionOpened, run the token call, retry once after
 * makeAuthorizedSession when the token reports the error code named in the comments, and release
 * the session. Subclasses reuse the protected fields and helpers to change seeding behaviour.
 */
package telvilia.bale.pkcs11.crypto.random;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.api.PKCS11Exception;
import telvilia.bale.pkcs11.crypto.DelegationManager;
import telvilia.bale.pkcs11.crypto.Pkcs11Engine;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;

/**
 * This class is the Pkcs11 secure random implementation. If the token has no
 * random number generator, a software delegate secure random is used.
 */

public class Pkcs11RandomSpi
	extends SecureRandomSpi
	implements Pkcs11Engine
	{
	
	//SECTION: SpiSection constructor
	public Pkcs11RandomSpi() throws Pkcs11ProviderException
		{
		// Uses the provider instance registered under index 1, but only after checking that at
		// least one instance exists; otherwise construction fails.
		if(Pkcs11Provider.GetProviderInstanceCount() > 0)
			{
			tokenManager = Pkcs11Provider.GetProviderInstance(1)
				.getTokenManager();
			}
		else
			throw new Pkcs11ProviderException(
				"No instance of Pkcs11Provider available.");
		// Must run after tokenManager is assigned, because it queries that manager's token to
		// choose between token and delegate.
		initRandomSource();
		}

	public Pkcs11RandomSpi(TokenManager tokenManager) throws Pkcs11ProviderException
		{
		if(tokenManager == null)
			throw new NullPointerException("null TokenManager");
			
		this.tokenManager = tokenManager;
		
		// Fails here rather than later if the token cannot be queried or no delegate can be
		// obtained.
		initRandomSource();
		}
	
	//SECTION: SpiSection instance methods
	@Override
	protected byte[] engineGenerateSeed(int numBytes)
		{
		byte[] result;

		// Negative sizes are rejected before either source is touched.
		if(numBytes < 0)
			throw new IllegalArgumentException(
				"numBytes must be greater than or equal to zero");
		
		// The delegated flag is fixed at construction, so the branch taken does not change between
		// calls.
		if(delegated)
			result = delegateRandom.generateSeed(numBytes);
		else
			{
			// Rechecks that the token has a generator and obtains a session, setting
			// sessionOpened.
			if(!sessionOpened)
				ensureSessionOpened();
			
			try
				{
				result = session.generateRandom(numBytes);
				}
			catch (TokenException e)
				{
				// Only PKCS11Exception carries an error code, so other token errors are wrapped at
				// once with no retry.
				if(!(e instanceof PKCS11Exception))
					throw new Pkcs11ProviderException(e.toString());
				
				// 257 = CKR_USER_NOT_LOGGED_IN
				if(((PKCS11Exception)e).getErrorCode() != 257L)
					throw new Pkcs11ProviderException(e.toString());
				else
					{
					try
						{
						// Authorizes the same session with a null second argument and repeats the
						// request once; a second failure is wrapped and thrown.
						tokenManager.makeAuthorizedSession(session, null);
						result = session.generateRandom(numBytes);
						}
					catch (TokenException te)
						{
						throw new Pkcs11ProviderException(te.toString());
						}
					}
				}
			finally
				{
				// Runs on success and failure alike, so the next call obtains a fresh session
				// through ensureSessionOpened.
				releaseSession();
				}
			}
		
		return result;
		}

	@Override
	protected void engineNextBytes(byte[] arraytofill)
		throws Pkcs11ProviderException
		{
		if(arraytofill == null)
			throw new NullPointerException("null arraytofill");
		if(delegated)
			delegateRandom.nextBytes(arraytofill);
		else
			{
			byte[] temp;
			int len = arraytofill.length;
			
			if(!sessionOpened)
				ensureSessionOpened();
			
			// An empty array needs no token call and is left as is.
			if(len > 0)
				{	/* call C_GenerateRandom on the token
					 */
				try
					{
					// The token returns a new array of len bytes, which is copied into the
					// caller's array because the SPI contract fills the array it is given.
					temp = session.generateRandom(len);
					}
				catch (TokenException e)
					{
					if(!(e instanceof PKCS11Exception))
						throw new Pkcs11ProviderException(
							e.toString());
					// 257 = CKR_USER_NOT_LOGGED_IN
					if(((PKCS11Exception)e).getErrorCode()
						!= 257L)
						throw new Pkcs11ProviderException(
							e.toString());
					else
						{
							/* try logging on and trying again.
							 */
						try
							{
							tokenManager.makeAuthorizedSession(
								session, null);
							temp = session.generateRandom(len);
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
					/* if the operation was successful temp will
					 * be a byte[] holding random bytes
					*/
				
				System.arraycopy(temp, 0, arraytofill, 0, len);
				}
			}
		}

	@Override
	protected void engineSetSeed(byte[] seed) throws Pkcs11ProviderException
		{
		if(seed == null)
			throw new NullPointerException("null seed");
		if(delegated)
			delegateRandom.setSeed(seed);
		else
			{
			// Seed bytes are passed to the token's generator, not to delegateRandom.
			if(!sessionOpened)
				ensureSessionOpened();
			
			try
				{
				session.seedRandom(seed);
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
						session.seedRandom(seed);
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
		}

	/**
	 * Disposes a session that is still held when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable
		{
		if(session != null)
			tokenManager.disposeSession(session);
		super.finalize();
		}
	
	//SECTION: protected properties
	protected TokenManager tokenManager;

	protected Session session;
	/**
	 * Cleared by releaseSession together with session.
	 */
	protected boolean sessionOpened;
	
	/** True if the token has no random number generator and the software delegate is used */
	protected boolean delegated;
	/**
	 * Set only by initDelegateRandom; it stays null in this class when the token has a generator.
	 */
	protected SecureRandom delegateRandom;
	/**
	 * Returned by getAlgorithmName, which subclasses may override to request another delegate
	 * algorithm.
	 */
	protected static final String algorithmName = "SHA1PRNG";
	
	//SECTION: protected methods
	protected void releaseSession ()
		{
		// Clearing the flag and nulling session lets openSession obtain a new session on the next
		// call.
		sessionOpened = false;
		tokenManager.disposeSession(session);
		session = null;
		}

	protected String getAlgorithmName()
		{
		return algorithmName;
		}
	
	protected void initRandomSource()
		{
		try
			{
			Token currentToken = tokenManager.getToken();
			// A missing token counts as having no generator, which selects the delegate.
			boolean hasRandomNumberGenerator = currentToken != null
					&& currentToken.getTokenInfo().hasRandomNumberGenerator();
			
			if(!hasRandomNumberGenerator)
				{
					// token does not have a random number generator
					// create software secure random
				delegated = true;
				initDelegateRandom();
				}
			else
				delegated = false;
			}
		catch (TokenException e)
			{
			// Pkcs11ProviderException is thrown from methods that do not declare it, so it is
			// unchecked.
			throw new Pkcs11ProviderException(
					"Could not get token info: "+e);
			}
		catch(GeneralSecurityException g)
			{
			throw new Pkcs11ProviderException(
					"Could not instantiate delegate secure random: "+g);
			}
		}

	protected void ensureSessionOpened()
		{
		try
			{
			// Refuses to open a session when the token reports no generator.
			if(!tokenManager.getToken().getTokenInfo().hasRandomNumberGenerator())
				throw new Pkcs11ProviderException(
					"The PKCS#11 token does not have a random number generator.");
			}
		catch (TokenException e)
			{
			throw new Pkcs11ProviderException(e.toString());
			}
		
		openSession();
		sessionOpened = true;
		}

	protected void openSession()
		{
		try
			{
			// Keeps an existing session, so repeated calls before a release do not obtain a second
			// one.
			if (session == null )
				session = tokenManager.getSession(false);
			}
		catch (TokenException e)
			{
			throw new Pkcs11ProviderException(e.toString());
			}
		}

	protected void initDelegateRandom ()
		throws GeneralSecurityException
		{
		DelegationManager delegationManager;
		
		// Takes the delegation manager of the token manager's provider, falling back to the global
		// one when there is no token manager.
		if(tokenManager != null)
			delegationManager = tokenManager.getProvider().getDelegationManager();
		else
			delegationManager = Pkcs11Provider.GetGlobalDelegationManager();
		
		String algorithmName = getAlgorithmName();
		
		delegateRandom = delegationManager.getSecureRandom(algorithmName);
		// A null result is turned into an exception so later delegateRandom calls never see null.
		if(delegateRandom == null)
			throw new Pkcs11ProviderException(
				"Could not get delegate secure random engine for "
				+algorithmName);
		}
	
	//SECTION: implementation of Pkcs11Engine interface
	public boolean isSupportedBy(TokenManager target)
		{
		Token currentToken;
		try
			{
			currentToken = target.getToken();
			// True only when the target has a token that reports a random number generator; token
			// errors give false instead of propagating.
			return currentToken != null
			         && currentToken.getTokenInfo().hasRandomNumberGenerator();
			}
		catch (TokenException e)
			{
			return false;
			}
		}
	}
