package telvilia.bale.pkcs11.crypto;

import java.security.cert.CertificateException;

/**
 * This class encapsulates a PKCS#11 provider instance.
 */
public class Pkcs11Provider extends java.security.Provider
{
	// ------------------
	// Public constants
	// ------------------
	/** this is the provider name, passed to the super with the number suffix */
	public static final String PROVIDER_BASE_NAME = "PolysysPkcs11";

	/** JCE provider version */
	public final static double PROVIDER_VERSION = 2.2;

	/** Provider info text -completed dynamically- */
	public final static String PROVIDER_INFO_BASE =
		"Telvilia JCE/PKCS#11 provider on ";

	// -----------------------------
	// Private/protected variables
	// -----------------------------
	/** guard object */
	private static final Object lock = new Object();

	/** Provider instance count -used to number the providers */
	protected static int instanceCount = 0;

	/** current instance's properties */
	protected java.util.Properties properties;

	/** extra properties */
	protected java.util.Properties extraProperties;

	/** List of all loaded Provider instances */
	protected static java.util.List providerInstances =
		new java.util.LinkedList();

	/** holds properties that refer to all the providers */
	protected static java.util.Properties globalProperties = null;

	/** holds common properties to the providers */
	protected static java.util.Properties generalProperties = null;

	/** LoginManager holder */
	protected telvilia.bale.pkcs11.crypto.LoginManager loginManager;

	/** module initialization parameters */
	protected String moduleInitParameters;

	/** holds the TokenManager reference */
	protected TokenManager tokenManager;

	/** provider version in double format -from PROVIDER_VERSION- */
	protected double version;

	/** info -completed dynamically- */
	protected String info;

	/** Engine ref cache */
	protected java.util.Hashtable engineCache;

	/** Delegation manager ref */
	protected DelegationManager delegationManager;

	/** Global Delegation manager ref */
	protected static DelegationManager globalDelegationManager;

	/** User PIN holder */
	protected char[] userPin;

	// ------------------------
	// PUBLIC STATIC SECTION
	// ------------------------

	// properties loading: first the default properties then -if present-
	// the overriders; the global file applies to all the providers
	static
	{
		java.util.Properties defaults = null;
		java.net.URL internalResourceURL = null;
		java.net.URL externalResourceURL = null;
		java.io.InputStream inputStream = null;
		StringBuffer buffer = new StringBuffer();

		// load global properties
		try
		{
			// Global properties load first, since loadProviderProperties and the delegation
			// lookups read them.
			ClassLoader cl = Util.Instance().getClass().getClassLoader();
			internalResourceURL = cl.getResource(
					"telvilia/bale/pkcs11/crypto/config/default/" +
					"Pkcs11Global.properties");
			externalResourceURL = cl.getResource(
					"telvilia/bale/pkcs11/provider/config/" +
					"Pkcs11Global.properties");
			defaults = new java.util.Properties();
			if(internalResourceURL == null)
				throw new java.io.IOException("Resource not found: " +
					"telvilia/bale/pkcs11/crypto/config/default/Pkcs11Global.properties");
			inputStream = internalResourceURL.openStream();
			defaults.load(inputStream);
			inputStream.close();

			// The external file is chained on the bundled defaults, so it need only list the keys
			// it changes.
			if(externalResourceURL != null)
			{
				inputStream = externalResourceURL.openStream();
				globalProperties =
					new java.util.Properties(defaults);
				globalProperties.load(inputStream);
				inputStream.close();
			}
			else
			{
				globalProperties = defaults;
			}
		}
		catch(java.io.IOException e)
		{
			// On failure globalProperties stays null, and loadProviderProperties then uses the
			// general properties alone.
			buffer.setLength(0);
			buffer.append("Unable to load ");
			buffer.append(PROVIDER_BASE_NAME);
			buffer.append(" configuration properties for multiple instances.");
			buffer.append(Util.CRLF);
			buffer.append("Please provide the default ");
			buffer.append("telvilia/bale/pkcs11/crypto/config/default/" +
					"Pkcs11Global.properties");
			buffer.append(Util.CRLF);
			buffer.append("and optionally the current ");
			buffer.append("telvilia/bale/pkcs11/provider/config/" +
					"Pkcs11Global.properties");
			buffer.append(".");
			buffer.append(Util.CRLF);
			buffer.append(
				"Maybe the file is present but is not loadable " +
				 "by this ClassLoader: ");
			buffer.append(
				Util.Instance().getClass().getClassLoader().getClass().getName());
			Util.RunError(buffer.toString(), e);
		}

		// load general properties
		try
		{
			ClassLoader cl = Util.Instance().getClass().getClassLoader();
			internalResourceURL = cl.getResource(
					"telvilia/bale/pkcs11/crypto/config/default/" +
					"Pkcs11General.properties");
			externalResourceURL = cl.getResource(
					"telvilia/bale/pkcs11/crypto/config/" +
					"Pkcs11General.properties");
			defaults = new java.util.Properties();
			if(internalResourceURL == null)
				throw new java.io.IOException("Resource not found: " +
					"telvilia/bale/pkcs11/crypto/config/default/Pkcs11General.properties");
			inputStream = internalResourceURL.openStream();
			defaults.load(inputStream);
			inputStream.close();

			if(externalResourceURL != null)
			{
				inputStream = externalResourceURL.openStream();
				generalProperties =
					new java.util.Properties(defaults);
				generalProperties.load(inputStream);
				inputStream.close();
			}
			else
			{
				generalProperties = defaults;
			}
		}
		catch(java.io.IOException e)
		{
			buffer.setLength(0);
			buffer.append("Unable to load ");
			buffer.append(PROVIDER_BASE_NAME);
			buffer.append(" general configuration properties");
			buffer.append(Util.CRLF);
			buffer.append("Please provide the default ");
			buffer.append("telvilia/bale/pkcs11/crypto/config/default/" +
					"Pkcs11General.properties");
			buffer.append(Util.CRLF);
			buffer.append("and optionally the current ");
			buffer.append("telvilia/bale/pkcs11/crypto/config/" +
					"Pkcs11General.properties");
			buffer.append(".");
			buffer.append(Util.CRLF);
			buffer.append(
				"Maybe the file is present but not loadable " +
				 "by this ClassLoader: ");
			buffer.append(
				Util.Instance().getClass().getClassLoader().getClass().getName());
			Util.RunError(buffer.toString(), e);
		}

		// check that the installed providers can be determined
		try
		{
			// Any Throwable here, errors included, is passed to Util.RunError.
			java.security.Security.getProviders();
		}
		catch(Throwable e)
		{
			buffer.setLength(0);
			buffer.append(
				"Unable to determine statically installed JCA/JCE ");
			buffer.append("crypto providers.");
			Util.RunError(buffer.toString(), e);
		}
	}

	/** Ctor */
	public Pkcs11Provider() throws Pkcs11ProviderException
	{
		// The name is computed before the lock is taken, from the count at that moment: the first
		// provider is "TelviliaPkcs11-1", the second "TelviliaPkcs11-2". The buffer starts at 15
		// chars, the 14 of "TelviliaPkcs11-" plus one digit, and grows for longer numbers.
		super((new StringBuffer((PROVIDER_BASE_NAME + "-").length() + 1)).
				append(PROVIDER_BASE_NAME).
				append('-').
				append(instanceCount + 1).toString(),
			  PROVIDER_VERSION,
			  PROVIDER_INFO_BASE);
		synchronized (lock)
		{
			// loadProviderProperties reads instanceCount + 1, so it must run before the increment.
			// Adding to the list before incrementing keeps list index N-1 matched to name suffix
			// N. If initialize throws, neither step happens and the next provider gets the same
			// number.
			this.properties = new java.util.Properties(loadProviderProperties());
			initialize(null, null);
			providerInstances.add(this);
			instanceCount++;
		}
	}

	public Pkcs11Provider(java.util.Properties providerProperties)
		throws Pkcs11ProviderException
	{
		super((new StringBuffer((PROVIDER_BASE_NAME + "-").length() + 1)).
			append(PROVIDER_BASE_NAME).
			append('-').
			append(instanceCount + 1).toString(),
		PROVIDER_VERSION,
		PROVIDER_INFO_BASE);

		synchronized(lock)
		{
			// The caller's entries go into this table's own map and shadow the loaded ones, which
			// stay reachable as defaults.
			this.properties = new java.util.Properties(loadProviderProperties());
			this.properties.putAll(providerProperties);
			initialize(null,null);
			providerInstances.add(this);
			instanceCount++;
		}
	}

	public Pkcs11Provider(java.util.Properties providerProperties,
			String defaultProviderClassName,
			String softwareProviderClassName) throws Pkcs11ProviderException
	{
		super((new StringBuffer((PROVIDER_BASE_NAME + "-").length() + 1)).
			append(PROVIDER_BASE_NAME).
			append('-').
			append(instanceCount + 1).toString(),
		PROVIDER_VERSION,
		PROVIDER_INFO_BASE);

		synchronized(lock)
		{
			java.util.Properties defaultProperties = loadProviderProperties();
			// The overrides go into the loaded defaults before chaining, because the pass inside
			// initialize enumerates this.properties with keys(), which lists only the caller's own
			// entries and never the defaults behind them.
			applyDelegationOverrides(defaultProperties,defaultProviderClassName,softwareProviderClassName);
			this.properties = new java.util.Properties(defaultProperties);
			this.properties.putAll(providerProperties);
			initialize(defaultProviderClassName,softwareProviderClassName);
			providerInstances.add(this);
			instanceCount++;
		}
	}

	/**
	 * Loads the algorithm mappings into this provider.
	 */
	protected synchronized void loadAlgorithms(String defaultProviderClassName,
			String softwareProviderClassName)
	{
		java.io.InputStream inputStream = null;
		java.util.Properties properties = null;
		// reuse single StringBuffer
		StringBuffer buffer = new StringBuffer();
		java.net.URL internalResourceURL = null;

		buffer.setLength(0);
		buffer.append("ALGORITHM_PROPERTIES");
		try
		{
			java.util.Enumeration enumeration = null;

			ClassLoader cl = Util.Instance().getClass().getClassLoader();
			internalResourceURL =
				cl.getResource(
					this.properties.getProperty(
						"ALGORITHM_PROPERTIES",
						"telvilia/bale/pkcs11/crypto/config/default/" +
						"Pkcs11Algorithms.properties"));

			inputStream = null;
			if(internalResourceURL != null)
			{
				inputStream = internalResourceURL.openStream();
			}
			else
			{
				// A configured ALGORITHM_PROPERTIES path that matches no class-loader resource
				// falls back to the bundled default mapping.
				inputStream =
					cl.getResource(
						"telvilia/bale/pkcs11/crypto/config/default/" +
						"Pkcs11Algorithms.properties").openStream();
			}

			properties = new java.util.Properties();
			properties.load(inputStream);
			inputStream.close();

			//
			// Swap the delegated implementations if requested
			//
			applyDelegationOverrides(properties,defaultProviderClassName,softwareProviderClassName);

			// transfer all the algorithms to this provider
			for(enumeration = properties.keys();
				enumeration.hasMoreElements();
				)
			{
				String key = (String)enumeration.nextElement();

				// Each entry goes through the overridden put. With a security manager installed,
				// every key triggers the putProviderProperty check.
				this.put(key,properties.get(key));
			}
		}
		catch(java.io.IOException e)
		{
			throw new Pkcs11ProviderException(e.toString());
		}
	}

	/**
	 * Check if the caller has the security permission  in case the a
	 * security manager is present.
	 *
	 * @throws SecurityException If the SecurityManager denies access.
	 * @throws NullPointerException "operation" is null.
	 * @throws IllegalArgumentException If "operation" is the empty
	 * string.
	 */
	protected static void checkSecurityPermission(String operation)
		throws
			SecurityException, NullPointerException, IllegalArgumentException
	{
		SecurityManager sm = System.getSecurityManager();

		// Without a security manager every operation is allowed and the argument is not examined.
		// The NullPointerException and IllegalArgumentException come only from
		// checkSecurityAccess.
		if(sm != null)
		{
			sm.checkSecurityAccess(operation);
		}
	}

	/**
	 * This method clears this Provider so that it no longer contains
	 * the Provider properties.
	 *
	 * A security manager method is invoked to verify that this
	 * opertaion is permitted.  -If a security manager is present
	 * that is-.
	 *
	 * Calls to <code>checkSecurityPermission("clearProviderProperties" +
	 * "." + this.getName())</code> method
	 *
	 * @exception SecurityException if the security manager exists and
	 * its java.lang.SecurityManager.checkSecurityAccess method denies
	 * access to clear this provider's properties.
	 *
	 * @exception NullPointerException if getName() is null string.
	 *
	 * @exception IllegalArgumentException if getName() is the empty string..
	 */
	public synchronized void clear()
		throws
			SecurityException, NullPointerException, IllegalArgumentException
	{
		checkSecurityPermission("clearProviderProperties." + this.getName());
		super.clear();
	}

	/**
	 * First checks if <code>other</code> is a Pkcs11Provider,
	 * otherwise return false.  Then this
	 * method determines if the names of <code>other</code> and
	 * <code>this</code> are equal and returns true if this is true,
	 * otherwise false.
	 *
	 * @return true if <code>other</code> and <code>this</code> are
	 * equal, otherwise false.
	 */
	public synchronized boolean equals(Object object)
	{
		Pkcs11Provider other = null;
		boolean equal = false;

		if(object instanceof Pkcs11Provider)
		{
			other = (Pkcs11Provider)object;
			// Providers are equal when their names match, for example both "TelviliaPkcs11-2".
			equal = this.getName().equals(other.getName());
		}

		return equal;
	}

	/**
	 * Load provider properties from the general properties, then if
	 * present overwritten and/or expanded by the file named in the
	 * global property ProviderInstance.X, where X is the number of the
	 * instance being created.
	 *
	 * @return the provider properties
	 */
	protected static java.util.Properties loadProviderProperties()
	{
		java.util.Properties retVal = null;
		java.net.URL url = null;

		// reuse single StringBuffer
		StringBuffer buffer = new StringBuffer();
		String pconfig = null;
		java.io.InputStream inputStream = null;

		// For the second provider the key is "ProviderInstance.2". The named file is chained on
		// the general properties. When the key is absent, the resource is missing, reading fails,
		// or the global file never loaded, the general properties are used as they are.
		if(globalProperties != null)
		{
			buffer = new StringBuffer("ProviderInstance.".length() + 2);
			buffer.append("ProviderInstance.");
			buffer.append(instanceCount + 1);
			pconfig = globalProperties.getProperty(buffer.toString());

			if(pconfig != null)
			{
				try
				{
					url = Util.Instance().getClass().getClassLoader().getResource(pconfig);
					if(url != null)
					{
						inputStream = url.openStream();
						retVal = new java.util.Properties(generalProperties);
						try
						{
							retVal.load(inputStream);
						}
						finally
						{
							inputStream.close();
						}
					}
					else
					{
						buffer.setLength(0);
						buffer.append("Unable to load ");
						buffer.append(PROVIDER_BASE_NAME);
						buffer.append(
							" provider properties from ");
						buffer.append(pconfig);
						buffer.append(". Will use the defaults.");
						buffer.append(Util.CRLF);
						retVal = generalProperties;
					}
				}
				catch(java.io.IOException e)
				{
					buffer.setLength(0);
					buffer.append("Unable to load ");
					buffer.append(PROVIDER_BASE_NAME);
					buffer.append(
						" provider properties from ");
					buffer.append(pconfig);
					buffer.append(". Will use the defaults.");
					buffer.append(Util.CRLF);
					retVal = generalProperties;
				}
			}
			else
			{
				retVal = generalProperties;
			}
		}
		else
		{
			retVal = generalProperties;
		}

		return retVal;

	}

	/**
	 * set single delegation manager for all provider instances
	 */
	public
	static
	void
	SetGlobalDelegationProvider(DelegationManager provider)
	{
		globalDelegationManager = provider;
	}

	/**
	 * get single crypto delegator for all provider instances
	 */
	public
	static
	DelegationManager
	GetGlobalDelegationManager()
	{
		String providerClassName;
		if(globalDelegationManager == null)
			synchronized(lock)
			{
				// The class named by GlobalDelegationManager is created once. If it cannot be
				// loaded or instantiated, the error is reported and a DefaultDelegationManager is
				// used instead.
				if(globalDelegationManager == null)
				{
					providerClassName = globalProperties.getProperty(
						"GlobalDelegationManager",
						"telvilia.bale.pkcs11.crypto.DefaultDelegationManager");

					try
					{
						globalDelegationManager = (DelegationManager)Class.forName(
							providerClassName).newInstance();
					}
					catch(Throwable t)
					{
						Util.RunError(t);
						globalDelegationManager = new DefaultDelegationManager();
					}
				}
			}

		return globalDelegationManager;
	}

	/**
	 * get global properties
	 */
	public static java.util.Properties GetGlobalProperties()
	{
		return globalProperties;
	}

	/**
	 * Return the information about this Pkcs11Provider.
	 *
	 * @return the information about this Pkcs11Provider
	 */
	public String getInfo()
	{
		// This stays null until initialize has reached initializeInfo. The info passed to the
		// super constructor is never returned here.
		return this.info;
	}

	/**
	 * set Keystore supporting provider
	 * @param providerClassName the keystore support provider class name
	 * @use mediated indirection to properties
	 */
	public void setKeystoreSupportProvider( String providerClassName)
	{
		this.properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", providerClassName);
	}

	/**
	 * get Keystore supporting provider
	 * @use mediated indirection to properties
	 */
	public String getKeystoreSupportProvider()
	{
		return this.properties.getProperty("KEY_STORE_SUPPORT_PROVIDER");
	}

	/**
	 * Set LoginManager instance
	 * @param loginManager the LoginManager derived instance to use by
	 * the provider
	 */
	public void setLoginManager(telvilia.bale.pkcs11.crypto.LoginManager loginManager)
	{
		this.loginManager = loginManager;
	}

	/**
	 * Returns the LoginManager instance to be used by the provider
	 * @return the LoginManager
	 */
	public telvilia.bale.pkcs11.crypto.LoginManager getLoginManager()
	{
		String loginManagerClassName;
		if(this.loginManager == null)
			synchronized(this)
			{
				if(this.loginManager == null)
				{
					// The class name comes from this instance's LOGIN_MANAGER property. On any
					// failure the error is reported and DefaultLoginManager is used.
					loginManagerClassName = this.properties.getProperty("LOGIN_MANAGER", "telvilia.bale.pkcs11.crypto.DefaultLoginManager");
					try
					{
						this.loginManager = (LoginManager)Class.forName(
							loginManagerClassName).newInstance();
					}
					catch(Throwable t)
					{
						Util.RunError(t);
						this.loginManager = new telvilia.bale.pkcs11.crypto.DefaultLoginManager();
					}
				}
			}

		return this.loginManager;
	}

	/**
	 * Set module-specific initialization parameters.
	 *
	 * @param moduleInitializationParameters The module-specific
	 * initialization parameters.
	 */
	public void setModuleInitializationParameters(
		String moduleInitializationParameters)
	{
		this.moduleInitParameters = moduleInitializationParameters;
	}

	/**
	 * Get the module-specific initialization parameters.
	 *
	 * @return The module-specific initialization parameters or null if
	 * none is set.
	 */
	public String getModuleInitializationParameters()
	{
		if(this.moduleInitParameters == null)
		{
			synchronized (this)
			{
				// An absent property leaves the field null, so the lookup repeats on each call
				// until a value is set.
				if(this.moduleInitParameters == null)
				{
					this.moduleInitParameters =
						this.properties.getProperty(
								"MODULE_INITIALIZATION_PARAMETERS", null);
				}
			}
		}

		// may be NULL
		return this.moduleInitParameters;
	}

	/**
	 * Return this Pkcs11Provider's own properties.
	 * @return this Pkcs11Provider's own properties
	 */
	public java.util.Properties getProperties()
	{
		return this.properties;
	}

	/**
	 * Get the value of the property with the specified key.
	 *
	 * If mechanism checking is enabled, an engine property whose
	 * engine is not supported by the token yields null.
	 *
	 * @param key The <type>.<algorithm> combination to look up.
	 *
	 * @return the value for key or null if the mapping doesn't exist.
	 */
	public synchronized String getProperty(String key)
	{
		String className = super.getProperty(key);
		Pkcs11Engine engine = null;

		// With CHECK_MECHANISM_SUPPORTED true, an engine key with a mapped class returns null when
		// that engine reports the token cannot do it. All other keys pass through unchanged.
		if(
			this.isCheckMechanismSupported()
			&&
			isEngineProperty(key)
			&&
			key.indexOf(' ') < 0
			&&
			className != null
		)
		{
			engine = (Pkcs11Engine)this.engineCache.get(className);

			if(engine == null)
			{
				try
				{
					engine =
						(Pkcs11Engine)Class.forName(
							className).newInstance();
					this.engineCache.put(key, engine);
				}
				catch(ClassNotFoundException e)
				{
					// Pkcs11ProviderException is thrown here without a throws clause, so it is
					// unchecked and reaches whatever code asked for the property.
					throw new Pkcs11ProviderException(
						"Unable to instantiate engine class: " +
							e.toString());
				}
				catch(IllegalAccessException e)
				{
					throw new Pkcs11ProviderException(
						"Unable to instantiate engine class: " +
							e.toString());
				}
				catch(InstantiationException e)
				{
					throw new Pkcs11ProviderException(
						"Unable to instantiate engine class: " +
							e.toString());
				}
			}

			if(!engine.isSupportedBy(this.tokenManager))
			{
				className = null;
			}
		}

		return className;
	}

	/**
	 * Get the value of the property with the specified key.
	 *
	 * @param key The <type>.<algorithm> combination to look up.
	 *
	 * @param defaultValue The default value for the passed key.
	 * @return the value for key or defaut value if the mapping doesn't exist.
	 */
	public synchronized String getProperty(String key, String defaultValue)
	{
		return super.getProperty(key, defaultValue);
	}

	/**
	 * Returns the provider instance with the given 1-based number.
	 *
	 * @param id the 1-based number of the provider instance
	 *
	 * @return provider instance or null if none available.
	 */
	public static Pkcs11Provider GetProviderInstance(int id)
	{
		int size;
		Pkcs11Provider retVal = null;

		synchronized(lock)
		{
			// no provider with id zero, will return null
			size = providerInstances.size();
			// Ids are 1-based: with three providers, id 3 reads index 2, while 0, negatives and 4
			// return null.
			if(size > 0 && id > 0 && id <= size)
			{
				retVal = (Pkcs11Provider)providerInstances.get(id - 1);
			}
		}

		return retVal;
	}

	/**
	 * Called to get the number of initialized providers. Use for
	 * fetching indexes for GetProviderInstance.
	 *
	 * @return thenumber of initialized providers
	 */
	public static synchronized int GetProviderInstanceCount()
	{
		return providerInstances.size();
	}

	/**
	 * Determines the instance number from a provider name or from
	 * the text representation of the number.
	 *
	 * @param providerUniqueID a provider name or an instance number
	 * as text.
	 *
	 * @return The instance numnber or -1 if s providerUniqueID is
	 * invalid.
	 */
	public static synchronized int
		GetProviderInstanceNumber(String providerUniqueID)
	{
		String working;
		int retVal;

		// "TelviliaPkcs11-3" and "3" both yield 3, and "abc" yields -1. The number is not compared
		// with the instance count. A null argument throws NullPointerException.
		if(providerUniqueID.startsWith(PROVIDER_BASE_NAME))
		{
			working =
				providerUniqueID.substring(
					(PROVIDER_BASE_NAME + "-").length());
		}
		else
		{
			working = providerUniqueID;
		}

		try
		{
			retVal = Integer.parseInt(working);
		}
		catch(NumberFormatException exception)
		{
			retVal = -1;
		}

		return retVal;
	}

	/**
	 * set SessionPool Max Size
	 */
	public synchronized void setSessionPoolMaxSize(int value)
	{
		// at least 1
		value = Math.max(value, 1);
		// setSessionPoolMaxSize(0) stores "1".
		this.properties.setProperty("SESSION_POOL_MAX_SIZE",
				String.valueOf(value));
	}

	/**
	 * get SessionPool Max Size
	 */
	public synchronized int getSessionPoolMaxSize()
	{
		int retVal = 100;

		try
		{
			// The default is 100. A non-numeric value leaves 100, since the failed parse never
			// assigns. "-5" and "0" become 1.
			retVal =
				Integer.parseInt(
						this.properties.getProperty("SESSION_POOL_MAX_SIZE", "100"));
			retVal = Math.max(retVal, 1);
		}
		catch(NumberFormatException e)
		{
		}

		return retVal;
	}

	/**
	 * @return the TokenManager reference
	 */
	public TokenManager getTokenManager()
	{
		// may be NULL
		return this.tokenManager;
	}

	/**
	 * Sets User PIN
	 */
	public void setUserPIN(char[] userPIN)
	{
		// The array is stored as given, not copied.
		this.userPin = userPIN;
	}

	/**
	 * get User PIN or null if none found
	 */
	public char[] getUserPIN()
	{
		String pin;

		if(this.userPin == null)
			synchronized (this)
			{
				// The field itself is returned, so a caller that zeroes the array zeroes the
				// cached PIN, and it is not re-read because the field is no longer null. When
				// USER_PIN is absent the field stays null and the property is looked up again on
				// every call.
				if(this.userPin == null)
				{
					pin = this.properties.getProperty("USER_PIN", null);

					if(pin != null)
					{
						this.userPin = pin.toCharArray();
					}
				}
			}

		// may be null if could not find in properties
		// or if no pin is required
		return this.userPin;
	}

	/**
	 * Returns the JCE/PKCS#11 implementation version.
	 * @return the JCE/PKCS#11 implementation version.
	 */
	public double getVersion()
	{
		return this.version;
	}


	private void applyDelegationOverrides(java.util.Properties properties,
			String defaultProviderClassName,
			String softwareProviderClassName)
	{
		// Overrides apply only when both class names are given. Only keys already present are
		// rewritten, never added, so the table's structure does not change during the enumeration.
		if(defaultProviderClassName != null && softwareProviderClassName != null)
		{
			java.util.Enumeration enumeration = properties.keys();
			while(enumeration.hasMoreElements())
			{
				String key = (String)enumeration.nextElement();
				String value = properties.getProperty(key);

				// Global properties swapping
				if(key.equals("SoftwareCryptoProvider"))
				{
					setAndLogProperty(properties,key,softwareProviderClassName);
				}
				else
				// General properties swapping
				if( key.equals("KEY_STORE_SUPPORT_PROVIDER"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				if( key.equals("FALLBACK_SOFTWARE_PROVIDER"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				// Algorithms properties swapping
				if(key.equals("MESSAGE_DIGEST_DELEGATION"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				if(key.equals("CIPHER_DELEGATION"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				if(key.equals("KEY_AGREEMENT_DELEGATION"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				if(key.equals("KEY_FACTORY_DELEGATION"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				if(key.equals("MAC_DELEGATION"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				if(key.equals("SECRET_KEY_FACTORY_DELEGATION"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				if(key.equals("SECURE_RANDOM_DELEGATION"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
				else
				if(key.equals("SIGNATURE_DELEGATION"))
				{
					setAndLogProperty(properties,key,defaultProviderClassName);
				}
			}
		}
	}

	private void setAndLogProperty(java.util.Properties properties, String key, String className)
	{
		properties.setProperty(key,className);

		StringBuffer buffer = new StringBuffer();

		// getName works here because the super constructor has already set the name. The message
		// goes to standard output.
		buffer.append(getName());
		buffer.append(" properties update at initialization with [");
		buffer.append(key);
		buffer.append('=');
		buffer.append(className);
		buffer.append(']');

		System.out.println(buffer.toString());
	}

	/**
	 * Initialize provider
	 */
	public synchronized void initialize(String defaultProviderClassName,
		String softwareProviderClassName)
		throws Pkcs11ProviderException
	{
		// On re-initialization the previous token manager's session pool is cleared before a new
		// TokenManager replaces it.
		if(this.tokenManager != null)
		{
			this.tokenManager.clearSessionPool(false);
		}

		// Properties.keys() yields own entries only, so for a chained table this rewrites just the
		// keys the caller supplied; inherited defaults stay as loaded.
		applyDelegationOverrides(this.properties,defaultProviderClassName,softwareProviderClassName);

		// Algorithm entries are put over the current table without clearing it. On
		// re-initialization a key missing from the new mapping keeps its old value.
		loadAlgorithms(defaultProviderClassName,softwareProviderClassName);

		try
		{
			// The TokenManager receives this provider after the properties and algorithm mappings
			// are in place, but before version, info and engineCache are set.
			this.tokenManager = new TokenManager(this);
		}
		catch(java.io.IOException e)
		{
			throw new Pkcs11ProviderException(e.toString());
		}
		catch(telvilia.bale.pkcs11.bridge.TokenException e)
		{
			throw new Pkcs11ProviderException(e.toString());
		}

		initVersion();
		initializeInfo();
		// A fresh cache drops engines created while the previous token manager was in use.
		this.engineCache = new java.util.Hashtable();

	}

	/**
	 * Inserts the specified provider to the position requested for JDK 1.4
	 *
	 * This method temporarily replaces the provider's properties with a
	 * Null Cipher mapping, inserts the provider at the requested
	 * position, requests the null Cipher from it and then restores the
	 * original properties.<br>
	 *
	 * The position is the preference order in which providers are
	 * searched for requested algorithms. The position is 1-based, that
	 * is, 1 is most preferred, followed by 2, and so on.<br>
	 *
	 * @param provider the provider to be added.
	 *
	 * @param position the preference position that the specified
	 * provider should have, where 1 means most preferred, 2 means
	 * next, and so on.
	 *
	 * @exception SecurityException if a security manager exists and
	 * its java.lang.SecurityManager.checkSecurityAccess method denies
	 * access to add a new provider.
	 *
	 * @exception NullPointerException if provider is null.
	 *
	 * @see java.security.Provider
	 * @see java.security.SecurityManager#checkSecurityAccess
	 */
	public static void InsertProviderAtForJDK14(java.security.Provider provider,
		int position)
	{
		if(provider == null)
		{
			throw new NullPointerException("null provider");
		}

		java.util.Hashtable hashTable = new java.util.Hashtable(provider.size());

		hashTable.putAll((java.util.Map)provider);

		provider.clear();

		// Add null Cipher provider
		provider.put("cipher.null", "telvilia.bale.pkcs11.crypto.NullCipher");
		// Between clear and putAll the provider holds only the null cipher mapping; the original
		// entries live solely in hashTable.
		java.security.Security.insertProviderAt(provider,position);

		try
		{
			// The request is made only for its effect on how the JCE framework handles this
			// provider. The Cipher is discarded and any exception ignored.
			javax.crypto.Cipher.getInstance("null",provider.getName());
		}
		catch(Exception e)
		{
			// ignored
		}

		provider.remove("cipher.null");

		provider.putAll(hashTable);
	}


	/**
	 * Returns if a property key is a Engine property
	 *
	 * @param key the Engine property key
	 */
	protected boolean isEngineProperty(String key)
	{
		boolean retVal = false;
		String mappedKey = null;

		if(key != null)
		{
			mappedKey = key.toLowerCase();
			// The key is lowercased first, so "Cipher.AES" and "Cipher.AES SupportedModes" both
			// match. Alias keys such as "Alg.Alias.Cipher.X" do not.
			retVal =
				(mappedKey.startsWith("signature.") ||
				 mappedKey.startsWith("cipher.") ||
				 mappedKey.startsWith("keygenerator.") ||
				 mappedKey.startsWith("keypairgenerator.") ||
				 mappedKey.startsWith("messagedigest.") ||
				 mappedKey.startsWith("mac.") ||
				 mappedKey.startsWith("keyagreement.") ||
				 mappedKey.startsWith("keystore.") ||
				 mappedKey.startsWith("keyfactory.") ||
				 mappedKey.startsWith("secretkeyfactory.") ||
				 mappedKey.startsWith("securerandom."));
		}

		return retVal;
	}

	public static boolean IsPkcs11Provider(java.security.Provider provider)
	{
		return provider instanceof Pkcs11Provider;
	}

	/**
	 * Sets On Demand option for Login Keystore Session management
	 */
	public void setLoginKeystoreOnDemand(boolean onDemand)
	{
		this.properties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", String.valueOf(onDemand));
	}

	/**
	 * Is Login Keystore On Demand
	 */
	public boolean isLoginKeystoreOnDemand()
	{
		// Boolean.valueOf gives true only for "true" in any case, so a value such as "yes" reads
		// as false. The default is false.
		return Boolean.valueOf(this.properties.getProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND","false")).booleanValue();
	}

	/**
	 * set multi thread init
	 */
	public void setMultiThreadInit(boolean multiThreadInit)
	{
		this.properties.setProperty("MULTI_THREAD_INIT", String.valueOf(multiThreadInit));
	}

	/**
	 * get multi thread init
	 */
	public boolean isMultiThreadInit()
	{
		// The default is true when unset.
		return Boolean.valueOf(this.properties.getProperty("MULTI_THREAD_INIT", "true")).booleanValue();
	}

	/**
	 * Reads a property list (key and element pairs) from the input
	 * stream.
	 *
	 * A security manager method is invoked to verify that this
	 * opertaion is permitted.  -If a security manager is present
	 * that is-.
	 *
	 * Calls to <code>checkSecurityPermission("loadProviderProperties" +
	 * "." + this.getName())</code> method
	 *
	 * @exception SecurityException if the security manager exists and
	 * its java.lang.SecurityManager.checkSecurityAccess method denies
	 * access to load this provider's properties.
	 *
	 * @exception NullPointerException if getName() is null string.
	 *
	 * @exception IllegalArgumentException if getName() is the empty string.
	 */
	public synchronized void load(java.io.InputStream inputStream) throws java.io.IOException
	{
		checkSecurityPermission("loadProviderProperties." + this.getName());
		super.load(inputStream);
	}

	/**
	 * Sets the property key to have the specified value.
	 *
	 * A security manager method is invoked to verify that this
	 * opertaion is permitted.  -If a security manager is present
	 * that is-.
	 *
	 * Calls to <code>checkSecurityPermission("putProviderProperty" +
	 * "." + this.getName())</code> method
	 *
	 * @exception SecurityException if the security manager exists and
	 * its java.lang.SecurityManager.checkSecurityAccess method denies
	 * access to put this provider's property.
	 *
	 * @exception NullPointerException if getName() is null string.
	 *
	 * @exception IllegalArgumentException if getName() is the empty string.
	 */
	public synchronized Object put(Object key, Object value)
	{
		checkSecurityPermission("putProviderProperty." + this.getName());
		return super.put(key, value);
	}

	/**
	 * Copies all of the mappings from the specified Map to this
	 * Provider.  These mappings will replace any properties that this
	 * Provider had for any of the keys currently in the specified Map.
	 *
	 * A security manager method is invoked to verify that this
	 * opertaion is permitted.  -If a security manager is present
	 * that is-.
	 *
	 * Calls to <code>checkSecurityPermission("putAllProviderProperties" +
	 * "." + this.getName())</code> method
	 *
	 * @exception SecurityException if the security manager exists and
	 * its java.lang.SecurityManager.checkSecurityAccess method denies
	 * access to put this provider's properties.
	 *
	 * @exception NullPointerException if getName() is null string.
	 *
	 * @exception IllegalArgumentException if getName() is the empty string.
	 */
	public synchronized void putAll(java.util.Map map)
	{
		checkSecurityPermission("putAllProviderProperties." + this.getName());
		super.putAll(map);
	}

	/**
	 * Removes the property for this key if it is present.
	 *
	 * A security manager method is invoked to verify that this
	 * opertaion is permitted.  -If a security manager is present
	 * that is-.
	 *
	 * Calls to <code>checkSecurityPermission("removeProviderProperty" +
	 * "." + this.getName())</code> method
	 *
	 * @exception SecurityException if the security manager exists and
	 * its java.lang.SecurityManager.checkSecurityAccess method denies
	 * access to remove this provider's property.
	 *
	 * @exception NullPointerException if getName() is null string.
	 *
	 * @exception IllegalArgumentException if getName() is the empty string.
	 */
	public synchronized Object remove(Object key)
	{
		checkSecurityPermission("removeProviderProperty." + this.getName());
		return super.remove(key);
	}

	/**
	 * Set if the token's support of an engine's mechanism is checked.
	 *
	 * @param check Check Mechanism Supported
	 */
	public void setCheckMechanismSupported(boolean check)
	{
		this.properties.setProperty("CHECK_MECHANISM_SUPPORTED", String.valueOf(check));
	}


	/**
	 * Is the token's support of an engine's mechanism checked.
	 *
	 * @return is Check Mechanism Supported
	 */
	public boolean isCheckMechanismSupported()
	{
		return Boolean.valueOf(this.properties.getProperty("CHECK_MECHANISM_SUPPORTED","false")).booleanValue();
	}

	/**
	 * Set Delegation Manager
	 *
	 * @param delegationManager the delegation manager reference to use
	 */
	public void setDelegationManager(DelegationManager delegationManager)
	{
		this.delegationManager = delegationManager;
	}

	/**
	 * Get Delegation Manager
	 *
	 * @return the delegation manager reference to use
	 */
	public DelegationManager getDelegationManager()
	{
		String delegationManagerClassName;

		if(this.delegationManager == null)
			synchronized (this)
			{
				if(this.delegationManager == null)
				{
					// Unlike the login manager, the class name comes from the global properties.
					// All instances use the same configured class, though each gets its own
					// object.
					delegationManagerClassName =
						globalProperties.getProperty("DELEGATION_MANAGER",
									 "telvilia.bale.pkcs11.crypto.DefaultDelegationManager");
					try
					{
						this.delegationManager =
							(DelegationManager)Class.forName(
								delegationManagerClassName).newInstance();
					}
					catch(Throwable t)
					{
						Util.RunError(t);
						this.delegationManager =
							new DefaultDelegationManager();
					}
				}
			}

		return this.delegationManager;
	}

	/**
	 * Set whether delegation to the software crypto provider is enabled.<br>
	 * @param enabled shall native failover to software be enabled
	 */
	public static void SetSoftwareDelegationEnabled(boolean enabled)
	{
		// This writes to the shared global properties, so the switch affects every provider
		// instance.
		globalProperties.setProperty("EnableSoftwareDelegation",
						 String.valueOf(enabled));
	}

	/**
	 * Is delegation to the software crypto provider enabled.<br>
	 * @return true if native failover to software is enabled, otherwise false
	 */
	public static boolean IsSoftwareDelegationEnabled()
	{
		// Delegation is enabled when the property is unset.
		return Boolean.valueOf(globalProperties.getProperty("EnableSoftwareDelegation","true")).booleanValue();
	}

	/**
	 * Get known software Provider defined in the global properties
	 *
	 * @return java.securtiy.Provider the software Provider
	 * @throws Pkcs11ProviderException if some Throwable is caught or if the SoftwareCryptoProvider
	 * is not declared properly in the global properties
	 */
	public static java.security.Provider GetSoftwareCryptoProvider()
		throws Pkcs11ProviderException
	{
		String className = "<unknown>";
		java.security.Provider provider = null;
		StringBuffer buffer = new StringBuffer();
		java.security.Provider[] allProviders = null;
		boolean found = false;
		int i = 0;

		// provider has to exist
		className = globalProperties.getProperty("SoftwareCryptoProvider");
		if(className == null)
		{
			buffer.append("SoftwareCryptoProvider");
			buffer.append(" is not configured properly");
			throw new Pkcs11ProviderException(buffer.toString());
		}
		className = globalProperties.getProperty("SoftwareCryptoProvider");
		allProviders = java.security.Security.getProviders();

		// Installed providers are matched by exact class name, not by provider name. The first
		// match in preference order wins.
		for(i = 0; i < allProviders.length; i++)
		{
			if(allProviders[i].getClass().getName().equals(className))
			{
				found = true;
				provider = allProviders[i];
				break;
			}
		}

		// add provider
		if(!found)
		{
			try
			{
				// A provider not yet installed is created and appended at the lowest preference
				// position.
				provider = (java.security.Provider)Class.forName(className).newInstance();
				java.security.Security.addProvider(provider);
			}
			catch(Throwable t)
			{
				buffer.setLength(0);
				buffer.append("Unable to load ");
				buffer.append("SoftwareCryptoProvider");
				buffer.append(": ");
				buffer.append(className);
				buffer.append(t.toString());
				throw new Pkcs11ProviderException(buffer.toString());
			}
		}

		return provider;
	}

	/**
	 * Get the KeyFactory associated with the default Software Crypto Provider
	 * @param keyAlgName the key algorithm name
	 * @return java.security.KeyFactory the key factory
	 * @throws Pkcs11ProviderException if the key factory cannot be created
	 * @see java.security.KeyFactory
	 */
	public static java.security.KeyFactory GetSoftwareKeyFactory(String keyAlgName)
		throws telvilia.bale.pkcs11.crypto.Pkcs11ProviderException
	{
		java.security.KeyFactory retVal = null;
		try
		{
			// The cause goes only to Util.RunError; the thrown exception carries the message
			// alone.
			retVal = java.security.KeyFactory.getInstance(keyAlgName,GetSoftwareCryptoProvider());
		}
		catch(Exception e)
		{
			Util.RunError("Unable to create KeyFactory for algorithm: " + keyAlgName,e);
			throw new Pkcs11ProviderException("Unable to create KeyFactory for algorithm: " + keyAlgName);
		}
		return retVal;
	}

	/**
	 * initialize this provider's info
	 */
	protected synchronized void initializeInfo()
	{
		String libraryDescription = "", slotDescription = "";

		try
		{
			// Falls back to the module path when the module info cannot be read, and to the
			// numeric slot ID for the slot. The result reads: Telvilia JCE/PKCS#11 provider on slot
			// "S" of module "M" from PKCS#11 library "P".
			libraryDescription =
				tokenManager.getModule().getInfo().getLibraryDescription();
		}
		catch(telvilia.bale.pkcs11.bridge.TokenException e)
		{
			libraryDescription = tokenManager.getModulePath();
		}

		try
		{
			slotDescription =
				tokenManager.getSlot().getSlotInfo().getSlotDescription();
		}
		catch(telvilia.bale.pkcs11.bridge.TokenException e)
		{
			slotDescription =
				String.valueOf(tokenManager.getSlot().getSlotID());
		}

		StringBuffer buffer = new StringBuffer();

		buffer.append(Pkcs11Provider.PROVIDER_INFO_BASE);
		buffer.append("slot \"");
		buffer.append(slotDescription.trim());
		buffer.append("\" of module \"");
		buffer.append(libraryDescription.trim());
		buffer.append('"');
		buffer.append(" from PKCS#11 library \"");
		buffer.append(tokenManager.getModulePath());
		buffer.append('"');

		this.info = buffer.toString();
	}

	/**
	 * initialize this provider's version
	 */
	protected void initVersion()
	{
		// This is the same value passed to the super constructor.
		version = Pkcs11Provider.PROVIDER_VERSION;
	}

	/**
	 * Returns a hash code value for this Pkcs11Provider represented by
	 * this Object whose value is the Pkcs11Provider's System based
	 * hashCode value computed by the base Object class
	 */
	public synchronized int hashCode()
	{
		// The identity hash replaces the Hashtable content hash, which would change whenever
		// entries are put or removed.
		return System.identityHashCode(this);
	}

	/**
	 * returns the String representation of this Pkcs11Provider.
	 *
	 * This is the Provider's name, its version number and its info.
	 */
	public String toString()
	{
        StringBuffer buffer = new StringBuffer();

		buffer.append(this.getName());
		buffer.append(", version: ");
		buffer.append(this.getVersion());
		buffer.append(", info: ");
		buffer.append(this.getInfo());

		return buffer.toString();
	}

	/**
	 * Convert a certificate chain composed of java.security.cert.Certificate[]
	 * to its java.security.cert.X509Certificate[] equivalent
	 *
	 * @param certificateChain the certificate chain to be converted
	 * @return java.security.cert.X509Certificate[] array of X509Certificate equivalent,
	 * ( may be null )
	 * @use simple casting to X509Certificate
	 */
	public static java.security.cert.X509Certificate[] ConvertCertificateChainToX509(
		java.security.cert.Certificate[] certificateChain)
	{
		java.security.cert.X509Certificate[] x509CertificateChain = null;
		int i = 0;

		if(certificateChain != null)
		{
			// A null chain yields null. A null element stays null, and any non-X.509 element
			// throws ClassCastException.
			x509CertificateChain = new java.security.cert.X509Certificate[certificateChain.length];
			for(i = 0; i < certificateChain.length; i++)
			{
				x509CertificateChain[i] =
					(java.security.cert.X509Certificate)certificateChain[i];
			}
		}

		return x509CertificateChain;
	}

	/**
	 * Arrange certificate chain; the chain is currently returned
	 * unchanged.
	 *
	 * @param certificateChain Array of X509Certificate to be arranged
	 * @param leafFirst True to have leaf first and rect last, otherwise leaf last
	 * and root first
	 * @return array of X509Certificate, ( may be null )
	 */
	public static java.security.cert.X509Certificate[] ArrangeCertificateChain(
		java.security.cert.X509Certificate[] certificateChain,
		boolean leafFirst)
	{
		return certificateChain;
	}

	/**
	 * Encode X509 certificate to BER encoded bytes
	 *
	 * @param x509Cert the X509 certificate to be encoded
	 * @return byte[] the BER encoded bytes
	 * @throws CertificateException if an encoding error occurs.
	 */
	public static byte[] X509CertificateToBERencodedBytes(java.security.cert.X509Certificate x509Cert)
		throws CertificateException
	{
		return x509Cert.getEncoded();
	}

	/**
	 * Decode BER encoded bytes to X509 certificate
	 *
	 * @param berEncodedBytes the BER encoded bytes
	 * @return the X509 certificate
	 * @exception java.security.cert.CertificateException if an error occurs during decoding.
	 * @use the software crypto provider's X509 factory
	 */
	public static java.security.cert.X509Certificate BERencodedBytesToX509Certificate(
		byte[] berEncodedBytes)
		throws CertificateException
	{
		java.security.cert.CertificateFactory certFactory = null;
		java.security.cert.Certificate certificate = null;
		java.security.cert.X509Certificate x509Certificate = null;

		// Decoding depends on the configured software provider. A missing or unloadable
		// SoftwareCryptoProvider surfaces here as an unchecked Pkcs11ProviderException, not a
		// CertificateException.
		certFactory =
			java.security.cert.CertificateFactory.getInstance("X.509",GetSoftwareCryptoProvider());
		certificate =
			certFactory.generateCertificate(new java.io.ByteArrayInputStream(berEncodedBytes));
		if(certificate instanceof java.security.cert.X509Certificate)
		{
			x509Certificate = (java.security.cert.X509Certificate)certificate;
		}
		else
		{
			throw new CertificateException("Unable to decode X509 certificate from BER encoded bytes");
		}

		return x509Certificate;
	}

	public boolean isTokenPresent()
	{
		boolean retVal = false;
		// Any exception, including a missing token manager, reads as no token present.
		try
		{
			retVal = getTokenManager().getSlot().getSlotInfo().isTokenPresent();
		}
		catch(Exception e)
		{
		}

		return retVal;
	}

	public Pkcs11TokenKeyStore getKeyStore()
	{
		return getTokenManager().getKeyStore();
	}
}
