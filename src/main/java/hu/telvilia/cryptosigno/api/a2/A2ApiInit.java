/*
 * Coordinates one-time, process-wide startup through static state guarded by a single lock object.
 * Every Init and InitForUsageInServer variant first stores its flags and then runs
 * Init(userKeystore, rootCertKeystore). That method claims the start by moving initStatus from -1
 * or below to 0 and hands the startup sequence to an A2ApiStartup object. IsInitialized polls
 * initStatus every 100 ms until it is -1 or lower, and a status of -99 reports not initialized and
 * blocks any further start. ResetInitialization waits for a running startup, clears the shared
 * state and sets the status back to -1. Certificate helpers then read the stored certificate
 * vectors.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.a2.xas.XasResetter;

import java.awt.Frame;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//==============================
abstract public class A2ApiInit
{
// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2ApiInit");

// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
protected static Frame rootFrame = null;

//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
protected static boolean initialized = false;

/**
 * getIssuingCaCertificates casts each element to X509Certificate, so storing anything else here
 * makes that method throw ClassCastException.
 */
protected static Vector certificates = new Vector();
protected static Vector altCertificates = new Vector();

/**
 * At -1 a start is allowed, and values above -1 make IsInitialized keep waiting. At -99 Init never
 * starts and IsInitialized returns false.
 */
protected static int initStatus = -1; 

/**
 * Guards the flags and the status. Several readers, such as OnServerSide and ResetInitialization,
 * still touch fields without holding it.
 */
protected static Object lock = new Object();

protected static int caseCount;

//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
protected static boolean onlyCrypto = false;

/**
 * Only the InitForUsageInServer variants set this to true; ResetInitialization clears it.
 */
protected static boolean serverSide = false;

// Information holders -
//------------------------------
protected static StringBuffer errorMessage = new StringBuffer();

/**
 * These are selected by usage case in isCertificateAllowed. A null vector there means no
 * certificate is allowed, and an empty one means any certificate is allowed.
 */
protected static Vector type5Certificates = null;
protected static Vector type1Certificates = null;
protected static Vector defaultCertificates = null;

protected static SortedMap sortedCache = new TreeMap();

//---------------------------------------------------------------------------
protected A2ApiInit()
{
}

//---------------------------------------------------------------------------
public static void SetRootFrame(Frame frame)
{
	// Written under the lock so the frame is seen consistently by other threads holding the same
	// lock.
	synchronized(lock)
	{
		rootFrame = frame;
	}
}

//---------------------------------------------------------------------------
public static final boolean CheckJAR(Class A2ApiKeyStoreJavaAPIClass)
{
	return A2ApiStartup.isTrustedClass(A2ApiKeyStoreJavaAPIClass);
}

//---------------------------------------------------------------------------
public static final void Init()
{
	// Runs with no keystores at all, since both streams end up null.
	Init((InputStream)null); 
}

//---------------------------------------------------------------------------
public static final void Init(boolean onlyCryptoFlag)
{
	// The flag is stored before Init runs, so a startup begun by this call sees it. If another
	// startup is already running, the flag changes but no second start happens.
	synchronized(lock)
	{
		onlyCrypto = onlyCryptoFlag;
	}

	Init((InputStream)null); 
}

//---------------------------------------------------------------------------
public static final void InitForUsageInServer(boolean onlyCryptoFlag, InputStream a2Keystore)
{
	synchronized(lock)
	{
		onlyCrypto = onlyCryptoFlag;
		serverSide = true;
	}

	//--------------------------------
	Init(a2Keystore); 
}

//---------------------------------------------------------------------------
public static final void InitForUsageInServer(boolean onlyCryptoFlag, InputStream userKeystore, InputStream rootCertKeystore)
{
	synchronized(lock)
	{
		onlyCrypto = onlyCryptoFlag;
		serverSide = true;
	}

	//--------------------------------
	Init(userKeystore, rootCertKeystore); 
}

//---------------------------------------------------------------------------
public static final void Init(InputStream a2Keystore)
{
	Init(a2Keystore, null); 
}

//---------------------------------------------------------------------------
public static final void Init(InputStream userKeystore, InputStream rootCertKeystore)
{
	// IsInitialized blocks while another startup is in progress. A completed startup therefore
	// makes this a no-op.
	if (IsInitialized()) {return;}

	boolean start;
	synchronized(lock)
	{
		int theInitStatus = initStatus;
		// Traced: status -1 starts and sets 0; status 0 or higher means a start is already
		// running, so nothing happens; -99 never starts; any other value below -1 starts.
		start = (theInitStatus <= -1 && theInitStatus != -99);
		// Claiming under the lock ensures that when two threads arrive together, only one builds
		// an A2ApiStartup.
		if (start) {initStatus = 0;}
	}
	if (start)
	{
		A2ApiStartup init = new A2ApiStartup(userKeystore, rootCertKeystore);

		// Hands the startup sequence to the startup object to run
		init.runInitialization
		(
			new Runnable() 
			{public void run() {init.runStartupSequence();}}
		);
	}
}

//---------------------------------------------------------------------------
public static final void ResetInitialization()
{
	// Waits out a running startup so its results are not overwritten halfway. The fields below are
	// then written without the lock.
	IsInitialized();  // Blocking...

	onlyCrypto = false;
	serverSide = false;

	// Initialization Errors -
	errorMessage.setLength(0);
	// After a reset the error text is non-empty, so takeErrorMessage returns false until this
	// buffer is cleared again.
	errorMessage.append("A2-API should be initialized for usage in server with the A2ApiInit.InitForUsageInServer method");

	XasResetter.reset();

	sortedCache = new TreeMap();

	setInitialized(false);
	// Returning to -1 lets the next Init call claim a fresh start.
	setInitStatus(-1); // status had not been initialized 

	initialized = false;
}

//---------------------------------------------------------------------------
public static final boolean OnlyCrypto()
{
	synchronized(lock)
	{
		return onlyCrypto;
	}
}

//---------------------------------------------------------------------------
static final Vector copyCertificates()
{
	// Builds a new Vector holding the same certificate references, so callers can add or remove
	// elements without changing the shared list.
	Vector cc = new Vector();

	for (int i=0, ni=certificates.size(); i<ni; i++) {cc.addElement(certificates.elementAt(i));}

	return cc;
}

//---------------------------------------------------------------------------
static final Vector getIssuingCaCertificates()
{
	Vector apiRootOfficialVector = new Vector();

	for (int i=0, ni=certificates.size(); i<ni; i++) 
	{
		X509Certificate x509 = (X509Certificate)(certificates.elementAt(i));
		// Matching is a prefix test on the X500Principal string form, with the accented characters
		// written as Unicode escapes. Only subjects starting with one of the two listed CN values
		// are returned.
		String certDN = x509.getSubjectX500Principal().toString();
		if 
		(
			certDN.startsWith("CN=Examplesoft Crypto (Class CR) Tan\u00fas\u00edtv\u00e1nykiad\u00f3") ||
			certDN.startsWith("CN=Examplesoft Expressz (Class EX) Tan\u00fas\u00edtv\u00e1nykiad\u00f3")
		) 
		{apiRootOfficialVector.addElement(x509);}
	}

	return apiRootOfficialVector;
}

//---------------------------------------------------------------------------
protected final static void setInitialized(boolean i)
{
	synchronized(lock)
	{
		initialized = i;
	}
}

//---------------------------------------------------------------------------
public static final boolean IsInitialized()
{
	int theInitStatus = -1;
	// There is no timeout here. If status stays at 0, this thread checks every 100 ms until
	// startup sets the status to -1 or below.
	while ((theInitStatus = getInitStatus()) > -1)
	{
		sleepMillis(100); // Waits while an initialization is in progress
	}

	// -99 short-circuits before the initialized flag is read, so a failed state reports false even
	// if the flag is still true.
	if (theInitStatus == -99) {return false;}

	synchronized(lock)
	{
		return initialized;
	}
}

// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
public static final boolean OnServerSide()
{
	// Waits for startup before reading serverSide, so a running server-side init is not reported
	// as client side.
	IsInitialized();
	return serverSide;
}

// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
public static final boolean OnClientSide()
{
	IsInitialized();
	return !serverSide;
}

// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
private static void sleepMillis(int millis)
{
	try
	{
		// An interrupt ends the sleep early and is discarded, so the polling loop simply checks
		// the status again.
		Thread.sleep(millis);
	}
	catch (InterruptedException ie) {}
}

//---------------------------------------------------------------------------
protected final static void setInitStatus(int i)
{
	synchronized (lock)
	{
		initStatus = i;
	}
}

//---------------------------------------------------------------------------
protected final static int getInitStatus()
{
	synchronized(lock)
	{
		return initStatus;
	}
}

//---------------------------------------------------------------------------
public static final boolean CS()
{
	// Delegates the release-build check to A2ApiStartup.
	return A2ApiStartup.isReleaseBuild();
}

//---------------------------------------------------------------------------
static final boolean takeErrorMessage(StringBuffer sb)
{
	sb.append(errorMessage);
	// Appends the stored text to the caller's buffer. It returns true only when there is no stored
	// error text.
	return (errorMessage.length() == 0);
}

//----------------------------------------------------------------------------------------
static final boolean isCertificateAllowed(int usageCase, X509Certificate x509Certificate) throws BadApiUsageException
{
	Vector allowedVector = null;
	// Case 5 uses type5Certificates, case 1 uses type1Certificates, and any other value, including
	// 0, uses defaultCertificates.
	if (usageCase == 5) {allowedVector = type5Certificates;}
	else if (usageCase == 1) {allowedVector = type1Certificates;}
	else {allowedVector = defaultCertificates;}

	if (allowedVector == null) {return false;}
	else
	{
		// Example: with an empty vector every certificate passes. With one listed certificate, a
		// different certificate throws BadApiUsageException instead of returning false.
		if (allowedVector.size() == 0) {return true;}
		else
		{
			if (allowedVector.contains(x509Certificate) == true) {return true;}
			else {throw new BadApiUsageException("Invalid certificate");}
		}
	}
}

}
//==============================
