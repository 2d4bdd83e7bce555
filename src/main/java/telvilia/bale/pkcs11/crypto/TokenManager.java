package telvilia.bale.pkcs11.crypto;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import telvilia.bale.pkcs11.bridge.DefaultInitializeArgs;
import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Module;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.SessionInfo;
import telvilia.bale.pkcs11.bridge.Slot;
import telvilia.bale.pkcs11.bridge.State;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;

/**
 * The class responsible for managing all PKCS11 interface related resources. It
 * encapsulates all points of interest: module specific constraints, slot
 * allocation, session pools, user authentication etc.
 */
public class TokenManager
{

	/**
	 * Lock guarding the static module tables.
	 */
	protected static final Object moduleLock = new Object();


	/**
	 * Holds the loaded module.
	 */
	protected static final HashMap loadedModules = new HashMap( 4 );


	/**
	 * Holds the loaded modules according to their system paths.
	 */
	protected static final HashMap modulesByName = new HashMap( 4 );


	/**
	 * The native module initialization count.
	 */
	protected static final HashMap moduleUseCounts = new HashMap( 4 );


	/**
	 * The used slots per module.
	 */
	protected static final HashMap slotsInUse = new HashMap( 4 );


	/**
	 * The Provider holding the configuration.
	 */
	protected Pkcs11Provider provider;


	/**
	 * Path of the native PKCS11 module.
	 */
	protected String modulePath;


	/**
	 * The Module used.
	 */
	protected Module module;


	/**
	 * The slot to work with.
	 */
	protected Slot slot;


	/**
	 * The session pool.
	 */
	protected LinkedList sessionPool;


	/**
	 * The Read-Write session pool.
	 */
	protected LinkedList rwSessionPool;


	/**
	 * Max capacity of the session pool.
	 */
	protected int sessionPoolMaxSize;


	/**
	 * Number of opened active sessions.
	 */
	protected int openSessionCount;


	/**
	 * Number of pooled sessions.
	 */
	protected int pooledSessionCount;


	/**
	 * Number of sessions opened during the whole lifetime.
	 */
	protected int totalSessionsOpened;


	/**
	 * Close lock counts per session.
	 */
	protected Map sessionCloseCounts;


	/**
	 * A Set of sessions to be closed once their close lock is released.
	 */
	protected Set pendingCloseSessions;


	/**
	 * Lock guarding the session counters.
	 */
	private final Object sessionCountLock = new Object();


	/**
	 * Constructor.
	 * 
	 * @param provider the Pkcs11Provider to use
	 */
	public TokenManager(Pkcs11Provider provider) throws IOException, TokenException,
			Pkcs11ProviderException
	{
		// A null provider is rejected before any static module or slot table is touched.
		if ( provider == null )
		{
			throw new NullPointerException( "null Pkcs11Provider" );
		}

		StringBuffer sbProps = new StringBuffer();

		sessionCloseCounts = new HashMap( 4 );
		pendingCloseSessions = new HashSet( 4 );

		this.provider = provider;

		Properties prop = provider.getProperties();

		String modulePath = prop.getProperty( "PKCS11_NATIVE_MODULE" );
		// A null or empty SLOT_ID selects a free slot automatically; any other value must name an
		// existing slot.
		String slotIDString = prop.getProperty( "SLOT_ID" );

		Module module = Module.GetInstance( modulePath );

		synchronized (moduleLock)
		{
			// An equal module already registered replaces the fresh instance, so all managers of a
			// module share one object and one use count.
			Module usedModule = (Module) loadedModules.get( module );
			if ( usedModule != null )
			{
				module = usedModule;
			}
			else
			{
				loadedModules.put( module, module );
				modulesByName.put( modulePath, module );
			}

			// Only the first user initializes the native module; later users only increment the
			// count, which finalize decrements again.
			Integer count = (Integer) moduleUseCounts.get( module );
			if ( count == null )
			{
				String reserved = this.provider.getModuleInitializationParameters();
				if ( reserved == null )
				{
					if ( this.provider.isMultiThreadInit() )
					{
						// create initializearg with multi-thread
						module.initialize( new DefaultInitializeArgs( null, false, true ) );
					}
					else
					{
						// null is ok
						module.initialize( null );
					}
				}
				else
				{
					DefaultInitializeArgs args = new DefaultInitializeArgs();
					byte[] reservedBytes = reserved.getBytes( "UTF-8" );
					// The reserved buffer is the UTF-8 parameter string followed by 9 zero bytes,
					// e.g. "ab" gives 2 + 9 = 11 bytes.
					byte[] newReservedBytes = new byte[9 + reservedBytes.length];
					System.arraycopy( reservedBytes, 0, newReservedBytes, 0, reservedBytes.length );
					args.setReserved( newReservedBytes );
					module.initialize( args );
				}

				count = new Integer( 1 );
				moduleUseCounts.put( module, count );
			}
			else
			{
				count = new Integer( count.intValue() + 1 );
				moduleUseCounts.put( module, count );
			}
		}
		this.module = module;

		// Slot bookkeeping is guarded by the slotsInUse map itself, not by moduleLock.
		synchronized (slotsInUse)
		{
			Set useSlots = (Set) slotsInUse.get( module );
			if ( useSlots == null )
			{
				useSlots = new HashSet();
				slotsInUse.put( module, useSlots );
			}

			// if no slot ID specified, take the first free slot with a
			// present token

			// otherwise any free slot will do, token present or not
			if ( slotIDString == null || slotIDString.equals( "" ) )
			{
				Slot[] sl = module.getSlotList( true );
				if ( sl.length > 0 )
				{
					for ( int g = 0; g < sl.length; g++ )
					{
						if ( !useSlots.contains( sl[g] ) )
						{
							slot = sl[g];
							break;
						}
					}
				}
				if ( slot == null )
				{
					sl = module.getSlotList( false );
					if ( sl.length > 0 )
					{
						for ( int g = 0; g < sl.length; g++ )
						{
							if ( !useSlots.contains( sl[g] ) )
							{
								slot = sl[g];
								break;
							}
						}
					}
				}
				if ( slot == null )
				{
					// Either no slot exists, or every listed slot is already taken by another
					// manager of this module.
					throw new Pkcs11ProviderException( "No slot found for module: " + module );
				}
			}
			else
			// find the slot specified by ID
			{
				// A non-numeric SLOT_ID fails here with NumberFormatException.
				long slotID = Long.parseLong( slotIDString );
				// if slot was already taken, then use it anyway to allow
				// sharing
				for ( Iterator iter = useSlots.iterator(); iter.hasNext(); )
				{
					Slot s = (Slot) iter.next();
					if ( s.getSlotID() == slotID )
					{
						// Reusing the same Slot object also shares its monitor, which serializes
						// logins across the managers using it.
						slot = s;
						break;
					}
				}
				if ( slot == null )
				{
					Slot[] sl = module.getSlotList( false );
					for ( int g = 0; g < sl.length; g++ )
					{
						if ( sl[g].getSlotID() == slotID )
						{
							slot = sl[g];
							break;
						}
					}
				}
				if ( slot == null )
				{
					sbProps.setLength( 0 );
					sbProps.append( "Slot with the configured ID " );
					sbProps.append( slotID );
					sbProps.append( " not found !" );
					throw new Pkcs11ProviderException( sbProps.toString() );
				}
			}

			// The set holds each slot once, however many managers share it.
			useSlots.add( slot );
		}

		this.modulePath = modulePath;
		this.module = module;

		sessionPool = new LinkedList();
		rwSessionPool = new LinkedList();
		// The limit applies to the read-only and read-write pools together; see disposeSession.
		sessionPoolMaxSize = this.provider.getSessionPoolMaxSize();
	}

	// ///////////////////////////////////////////////
	// Methods for session lock and close mechanism
	// ///////////////////////////////////////////////

	public void acquireSessionCloseLock(Session session)
	{
		synchronized (sessionCloseCounts)
		{
			// Locks are counted, so every acquire needs a matching release before the session can
			// be closed.
			Integer countObject = (Integer) sessionCloseCounts.get( session );
			int count;
			if ( countObject == null )
			{
				count = 1;
			}
			else
			{
				count = countObject.intValue() + 1;
			}
			countObject = new Integer( count );
			sessionCloseCounts.put( session, countObject );
		}
	}


	public void releaseSessionCloseLock(Session session)
	{
		synchronized (sessionCloseCounts)
		{
			Integer countObject = (Integer) sessionCloseCounts.get( session );
			// Releasing a session that holds no lock does nothing.
			if ( countObject != null )
			{
				int count = countObject.intValue();
				// The last release removes the entry, and a close requested while locked is
				// carried out now.
				if ( count <= 1 )
				{
					sessionCloseCounts.remove( session );
					if ( isPendingClose( session ) )
					{
						closeSessionNow( session );
					}
				}
				else
				{
					// put decreased number back
					sessionCloseCounts.put( session, new Integer( --count ) );
				}
			}
		}
	}


	public void clearSessionPool(boolean closeSession)
	{
		synchronized (sessionPool)
		{
			synchronized (rwSessionPool)
			{
				// With false, pooled sessions are only dropped from the pools, not closed.
				if ( closeSession )
				{
					for ( Iterator iter = sessionPool.iterator(); iter.hasNext(); )
					{
						Session sess = (Session) iter.next();
						closeSession( sess );
					}
					for ( Iterator iter = rwSessionPool.iterator(); iter.hasNext(); )
					{
						Session sess = (Session) iter.next();
						closeSession( sess );
					}
				}
				sessionPool.clear();
				rwSessionPool.clear();
				pooledSessionCount = 0;
			}
		}
	}


	public Session getSession(boolean readWrite) throws TokenException,
			Pkcs11TokenUnavailableException
	{
		Token token = slot.getToken();
		if ( token != null )
		{
			Session session;
			do
			{
				if ( !readWrite )
				{
					// read-only session
					synchronized (sessionPool)
					{
						// Pooled sessions are reused oldest first; a new one is opened only when
						// the matching pool is empty.
						if ( sessionPool.size() > 0 )
						{
							session = (Session) sessionPool.removeFirst();
							synchronized (sessionCountLock)
							{
								pooledSessionCount--;
							}
						}
						else
						{
							// A TokenException from openSession propagates; the retry loop only
							// covers failed liveness checks.
							session = token.openSession( true, readWrite, null, null );
							synchronized (sessionCountLock)
							{
								openSessionCount++;
								totalSessionsOpened++;
							}
						}
					}
				}
				else
				// read-write session
				{
					synchronized (rwSessionPool)
					{
						if ( rwSessionPool.size() > 0 )
						{
							session = (Session) rwSessionPool.removeFirst();
							synchronized (sessionCountLock)
							{
								pooledSessionCount--;
							}
						}
						else
						{
							session = token.openSession( true, readWrite, null, null );
							synchronized (sessionCountLock)
							{
								openSessionCount++;
								totalSessionsOpened++;
							}
						}
					}
				}
				try
				{
					// test the session for liveness
					session.getSessionInfo();
				}
				catch (TokenException tokEx)
				{
					// session contains expired handle, so let's get rid of it
					// and try to open another
					clearSessionPool( true );
					// A null session makes the loop retry, and since both pools were just emptied,
					// the next pass opens a new session.
					session = null;
				}
			}
			while ( session == null );
			return session;
		}
		else
		{
			// Without a token, pooled handles are discarded without trying to close them.
			clearSessionPool( false );
			throw new Pkcs11TokenUnavailableException( "Token unavailable" );
		}
	}


	public void closeSession(Session session)
	{
		if ( session == null )
		{
			return;
		}
		// A locked session is only marked here; releaseSessionCloseLock closes it when the last
		// lock goes.
		if ( isSessionCloseLocked( session ) )
		{
			markPendingClose( session );
		}
		else
		{
			closeSessionNow( session );
		}
	}


	protected void closeSessionNow(Session session)
	{
		if ( session == null )
		{
			return;
		}
		synchronized (pendingCloseSessions)
		{
			pendingCloseSessions.remove( session );
		}
		try
		{
			session.closeSession();
			// The open count drops only when the close succeeds; a failed close is ignored.
			synchronized (sessionCountLock)
			{
				openSessionCount--;
			}
		}
		catch (TokenException tokEx)
		{
		}
	}


	public void disposeSession(Session session)
	{
		if ( session == null )
		{
			return;
		}
		try
		{
			// A session whose info cannot be read is closed instead of pooled.
			SessionInfo sessInfo = session.getSessionInfo();
			synchronized (sessionPool)
			{
				synchronized (rwSessionPool)
				{
					// Both pools share one limit; with a maximum of 0, every disposed session is
					// closed.
					if ( sessionPool.size() + rwSessionPool.size() < sessionPoolMaxSize )
					{
						if ( sessInfo.isRwSession() )
						{
							rwSessionPool.addLast( session );
							pooledSessionCount++;
						}
						else
						{
							sessionPool.addLast( session );
							pooledSessionCount++;
						}
					}
					else
					{
						closeSession( session );
					}
				}
			}
		}
		catch (TokenException tokEx)
		{
			closeSession( session );
		}
	}


	public boolean isSessionCloseLocked(Session session)
	{
		boolean locked;
		synchronized (sessionCloseCounts)
		{
			locked = (sessionCloseCounts.get( session ) != null);
		}
		return locked;
	}


	protected boolean isPendingClose(Session session)
	{
		boolean pending = false;
		if ( session != null )
		{
			synchronized (pendingCloseSessions)
			{
				pending = pendingCloseSessions.contains( session );
			}
		}
		return pending;
	}


	protected void markPendingClose(Session session)
	{
		if ( session != null )
		{
			synchronized (pendingCloseSessions)
			{
				pendingCloseSessions.add( session );
			}
		}
	}

	// ////////////////////////////////////////////////////////
	// END of methods for session lock and close mechanism
	// ////////////////////////////////////////////////////////

	public void finalize() throws Throwable
	{
		// Each manager gives up one use of its module; the last one removes it from both tables
		// and finalizes the native module.
		synchronized (moduleLock)
		{
			Integer count = (Integer) moduleUseCounts.get( module );
			if ( count != null )
			{
				int countInt = count.intValue();
				if ( countInt > 1 )
				{
					moduleUseCounts.put( module, new Integer( --countInt ) );
				}
				else
				{
					moduleUseCounts.remove( module );
					loadedModules.remove( module );
					modulesByName.remove( module.getNativeLibPath() );
					module.finalize( null );
				}
			}
			else
			{
				loadedModules.remove( module );
				modulesByName.remove( module.getNativeLibPath() );
				module.finalize( null );
			}
		}
		super.finalize();
	}


	/**
	 * Creates and returns a new instance of Pkcs11TokenKeyStore referring back
	 * to this TokenManager.
	 * 
	 * @return the new Pkcs11TokenKeyStore instance
	 */
	public Pkcs11TokenKeyStore getKeyStore()
	{
		Pkcs11TokenKeyStoreSpi spi = new Pkcs11TokenKeyStoreSpi( this );
		return new Pkcs11TokenKeyStore( spi, provider, "Pkcs11TokenKeyStoreSpi" );
	}


	/**
	 * Gets the module instance.
	 * 
	 * @return the module.
	 * @see telvilia.bale.pkcs11.bridge.Module
	 */
	public Module getModule()
	{
		return module;
	}


	/**
	 * Gets the file system path pointer to the physical native PKCS#11 library.
	 * This data is necessary to identify it on the system.
	 * 
	 * @return a String containing the system path of the native library.
	 */
	public String getModulePath()
	{
		return modulePath;
	}


	/**
	 * Gets the provider of this manager.
	 * 
	 * @return the provider instance.
	 */
	public Pkcs11Provider getProvider()
	{
		return provider;
	}


	/**
	 * Gets the slot assigned to this session manager.
	 * 
	 * @return a Slot instance representing the slot assigned to this session
	 *         manager.
	 */
	public Slot getSlot()
	{
		return slot;
	}


	/**
	 * Gets the module's token. Used as an entry point for almost all
	 * information concerning the token specific objects and data of the module
	 * assigned to this manager.
	 * 
	 * @return a Token instance retrieved from the module's slot it was assigned
	 *         to.
	 * @throws TokenException if an error occurs while accessing the Token.
	 */
	public Token getToken() throws TokenException
	{
		return slot.getToken();
	}


	/**
	 * Tests if this TokenManager accepts a specific Mechanism with a defined
	 * MechanismInfo instance describing the minimum requirements.
	 * 
	 * @param mechanism the Mechanism instance to test
	 * @param mnInfo the MechanismInfo describing the minimum requirements you
	 *        know about the Mechanism tested or null if you don't care
	 * @return a boolean, true if the mechanism is accepted by the underlying
	 *         module, false otherwise.
	 * @throws TokenException if an error occurs during the test.
	 */
	public boolean isMechanismFeatureSupported(Mechanism mechanism, MechanismInfo mnInfo)
			throws TokenException
	{
		if ( mechanism == null )
		{
			throw new NullPointerException( "null Mechanism" );
		}

		Token token = getToken();

		boolean retVal = false;

		if ( token != null )
		{
			Mechanism[] mechanisms = token.getMechanismList();

			for ( int g = 0; g < mechanisms.length; g++ )
			{
				if ( mechanism.equals( mechanisms[g] ) )
				{
					// get info
					MechanismInfo myMnInfo = token.getMechanismInfo( mechanisms[g] );

					// reset certain properties
					if ( myMnInfo.isDigest() || mechanisms[g].isDigestMechanism() )
					{
						// Key sizes are zeroed for digests so that a key-size requirement in
						// mnInfo cannot reject them.
						myMnInfo.setMaxKeySize( 0 );
						myMnInfo.setMinKeySize( 0 );
					}

					// A null requirement accepts the mechanism as soon as the token lists it.
					if ( mnInfo != null )
					{
						if ( myMnInfo.supports( mnInfo ) )
						{
							retVal = true;
							break;
						}
					}
					else
					{
						retVal = true;
						break;
					}
				}
			}
		}

		return retVal;
	}


	/**
	 * Tests if the module assigned to this manager accepts at least a single
	 * pair of specified Mechanism and MechanismInfo associating feature
	 * descriptors.
	 * 
	 * @param mechanism the Mechanism instances list
	 * @param mnInfo the MechanismInfo lists associated with the Mechanism
	 *        instances list, or null if not care
	 * @return a boolean, true if the module accepts at least one of the
	 *         provided mechanism with any of the associated mechanism info
	 *         instances
	 * @throws TokenException if an error occurs during the test.
	 */
	public boolean isMechanismFeatureSupported(Mechanism[] mechanism, MechanismInfo[][] mnInfo)
			throws TokenException
	{
		if ( mechanism == null )
		{
			throw new NullPointerException( "null mechanism" );
		}
		if ( mnInfo == null )
		{
			throw new NullPointerException( "null mechanisminfos" );
		}
		// Each mechanism needs its list of acceptable infos at the same index.
		if ( mechanism.length != mnInfo.length )
		{
			throw new NullPointerException( "array arguments must be the same size" );
		}

		Token token = getToken();
		if ( token == null )
		{
			return false;
		}

		try
		{
			// An empty mechanism array yields true, and a TokenException during the check yields
			// false.
			if ( mechanism.length > 0 )
			{
				// get mechanism list
				Mechanism[] mechanisms = token.getMechanismList();

				// A set allows a direct lookup for each requested mechanism instead of scanning
				// the token list each time.
				HashSet mnAL = new HashSet( mechanisms.length );

				mnAL.addAll( Arrays.asList( mechanisms ) );

				for ( int g = 0; g < mechanism.length; g++ )
				{
					if ( mnAL.contains( mechanism[g] ) )
					{
						// found, let's check infos
						for ( int h = 0; h < mnInfo[g].length; h++ )
						{
							// An empty info list never accepts its mechanism, even when the token
							// lists it; digest key sizes are zeroed as in the single check.
							MechanismInfo myMnInfo = token.getMechanismInfo( mechanism[g] );

							// reset certain properties
							if ( myMnInfo.isDigest() || mechanism[g].isDigestMechanism() )
							{
								myMnInfo.setMaxKeySize( 0 );
								myMnInfo.setMinKeySize( 0 );
							}

							if ( mnInfo[g][h] != null )
							{
								if ( myMnInfo.supports( mnInfo[g][h] ) )
								{
									return true;
								}
							}
							else
							{
								return true;
							}
						}
					}
				}
				return false;
			}
		}
		catch (TokenException tEx)
		{
			return false;
		}
		return true;
	}


	/**
	 * Tests if a token is present or not.
	 * 
	 * @return a boolean, true if a token is present and ready now, false
	 *         otherwise.
	 * @throws TokenException if the slot is not accessible or any other
	 *         error occurs.
	 */
	public boolean isTokenPresent() throws TokenException
	{
		return slot.getSlotInfo().isTokenPresent();
	}


	/**
	 * Blocking call to wait for the next event on this manager's slot.
	 * 
	 * @throws TokenException if any error occurs while waiting for the event
	 *         (e.g. InternalError).
	 */
	public void waitForSlotEvent() throws TokenException
	{
		// poll until the call fails, then wait for an event on this slot
		try
		{
			// This loop ends only through the exception, so if the non-blocking call keeps
			// succeeding, the method never returns.
			while ( true )
			{
				module.waitForSlotEvent( true, null );
			}
		}
		catch (TokenException tokenExc)
		{
			while ( true )
			{
				Slot waitSlot = module.waitForSlotEvent( false, null );
				// Events on other slots of the module are consumed and ignored.
				if ( waitSlot.equals( slot ) )
				{
					return;
				}
			}
		}

	}


	/**
	 * Blocking call to wait for the next event on this manager's slot.
	 * 
	 * @param checkInterval milliseconds to sleep between polls
	 * @throws TokenException if any error occurs while waiting for the event
	 *         (e.g. InternalError).
	 */
	public void waitForSlotEvent(int checkInterval) throws TokenException
	{
		// poll until the call fails, then wait for an event on this slot
		try
		{
			while ( true )
			{
				module.waitForSlotEvent( true, null );
				try
				{
					// Interrupts are swallowed and polling continues.
					Thread.sleep( checkInterval );
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		catch (TokenException tokenExc)
		{
			while ( true )
			{
				Slot waitSlot = module.waitForSlotEvent( false, null );
				if ( waitSlot.equals( slot ) )
				{
					return;
				}
			}
		}

	}


	public boolean loginUser(Session session, char[] userPIN) throws TokenException,
			Pkcs11AuthenticationCancelledException, Pkcs11AuthenticationException
	{
		boolean hasSessionBeenLoggedIn = false;

		// Synchronizing on the Slot serializes logins and PIN changes of all managers sharing it.
		synchronized (slot)
		{
			LoginManager loginManager = getProvider().getLoginManager();

			if ( session != null )
			{
				// A session already in a user-functions state needs no login; a null session
				// always leads to one.
				State sessState = session.getSessionInfo().getState();
				if ( !(sessState.equals( State.RO_USER_FUNCTIONS ) || sessState
						.equals( State.RW_USER_FUNCTIONS )) )
				{
					// we have to log in
					hasSessionBeenLoggedIn = true;
				}
			}
			else
			{
				// we have to log in
				hasSessionBeenLoggedIn = true;
			}

			if ( hasSessionBeenLoggedIn )
			{
				if ( userPIN == null )
				{
					// A null PIN falls back to the PIN configured in the provider.
					userPIN = getProvider().getUserPIN();
				}
				loginManager.loginUser( this, session, userPIN );
			}
		}
		// True means a login was attempted here, not that the session had been logged in before.
		return hasSessionBeenLoggedIn;
	}


	public void logout(Session session) throws TokenException
	{
		if ( session == null )
		{
			throw new NullPointerException( "null Session" );
		}

		synchronized (slot)
		{
			LoginManager loginManger = getProvider().getLoginManager();
			loginManger.logout( this, session );
		}
	}


	/**
	 * Function used to acquire a Session with User privileges. It will log in
	 * only if needed.
	 * 
	 * @param session the Session to get the authentication for.
	 * @param userPIN char array containing the User PIN
	 * @return a boolean indicating if User has been logged in or not.
	 */
	public boolean makeAuthorizedSession(Session session, char[] userPIN) throws TokenException,
			Pkcs11TokenUnavailableException, Pkcs11AuthenticationException
	{
		if ( session == null )
		{
			throw new NullPointerException( "null Session" );
		}
		boolean loggedInUser = false;

		Token token = slot.getToken();
		if ( token != null )
		{
			// If the token requires no login, this returns false without any login attempt.
			if ( slot.getToken().getTokenInfo().isLoginRequired() )
			{
				loggedInUser = loginUser( session, userPIN );
			}
		}
		else
		{
			throw new Pkcs11TokenUnavailableException( "Token is not available." );
		}
		return loggedInUser;
	}


	public void setUserPIN(Session session, char[] oldPIN, char[] newPIN) throws TokenException,
			Pkcs11AuthenticationCancelledException, Pkcs11AuthenticationException
	{
		synchronized (slot)
		{
			// A null old PIN falls back to the PIN configured in the provider.
			if ( oldPIN == null )
			{
				oldPIN = getProvider().getUserPIN();
			}
			getProvider().getLoginManager().setUserPIN( this, session, oldPIN, newPIN );
		}
	}


	public static boolean IsModuleLoaded(String moduleName)
	{
		boolean loaded = false;
		synchronized (moduleLock)
		{
			// The key is the configured path string as given, so a different spelling of the same
			// path is not found.
			loaded = modulesByName.containsKey( moduleName );
		}
		return loaded;
	}


	public static Module GetModuleByName(String moduleName)
	{
		Module loadedModule = null;
		synchronized (moduleLock)
		{
			loadedModule = (Module) modulesByName.get( moduleName );
		}
		return loadedModule;
	}


	public String toString()
	{
		StringBuffer sbString = new StringBuffer( 256 );
		sbString.append( slot );
		sbString.append( Constants.LINE_SEPARATOR );
		sbString.append( "open sessions in session pool: " );
		sbString.append( openSessionCount );
		sbString.append( Constants.LINE_SEPARATOR );
		sbString.append( "sessions opened in total: " );
		sbString.append( totalSessionsOpened );
		return sbString.toString();
	}

}
