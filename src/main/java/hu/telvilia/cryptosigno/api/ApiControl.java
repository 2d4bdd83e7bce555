package hu.telvilia.cryptosigno.api;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * <b>GENERIC API!!!</b><br/><br/>
 * Constructors/Factory methods of an API control instance or subclass are typically 
 * <code>protected</code> or <code>package scope</code>.
 * These APIs instance factory methods must check that the calling application
 * possesses the required permission.
 * <p>The application grabs an access to an API instance using its proper
 * factory method call.
 * </p><br/><br/><b>OPERATIONAL USE:</b><br/><br/>
 * Creates a control instance, which takes care on the login and logout operation, too.
 * Working with subfunctions/sub-applications to be built into an application is very easy and transparent.
 * <br/><br/>An API control instance lives as long as an application or a 
 * subfunction instance lives and they refer a common API control instance. 
 * No API instance should be accessed from other calling applications (because
 * they could spoil it!). Mutual use of information is acceptable.
 * <br/><br/>The control instance itself handles the control information, but the 
 * secret protected data will be accessed only via API instances based on the control instance.
 * <br/><br/>The creation of the API control object instance and the instance 
 * support operations require proper right, those can be granted, only.
 *
 */
public abstract class ApiControl {
	/**
	 * -1 means no login is running. While login runs it holds the 1-based attempt number, and it
	 * is reset to -1 afterwards.
	 */
	private int authAttemptNO		= -1;
	private boolean loggedIn		= false;
	private int numberOfSuccessfulLogins = 0;

	protected ApiControl() {}

	/**
	 * <b>GENERIC API!!!</b>
	 * <br/><br/>
	 * Log in to underlying security layer providing its service(s) to the API.
	 * If the login is successful, this function MUST NOT return with exception.
	 * <br/><br/>
	 * The function cannot initiate its normal termination until a successful
	 * login becomes true. In case of unsuccessful login, the number of retries 
	 * depends on the <code>ApiConfig.MaxUnsuccessfulAuthAttempts</code>  
	 * configuration parameter (accessed via its get method).<br/><br/>
	 * If N unsuccessful tries have exceeded, the function is terminated with 
	 * exception, anyway!
	 * 
     * @throws LoginException
     */
	public void login() throws LoginException {
		boolean failed = false;
		LoginException le = null;
		
		// Read before the loop, so repeating a login while already logged in does not raise the
		// success count.
		boolean isLoggedInBeforeLoginAttempts = isLoggedIn(); 
		
		int authAttemptNO = 0;
		// The limit is read from the model on each pass and counts every attempt, including the
		// first.
		for( ; authAttemptNO < getModel().getMaxUnsuccessfulAuthAttempts(); authAttemptNO++ ) {
			setAuthAttemptNO(authAttemptNO+1);
			
			try {
				engineLogin();
				
				if (!isLoggedInBeforeLoginAttempts) {
					// Counted only on a change from logged out to logged in.
					setNumberOfSuccessfulLogins(1+getNumberOfSuccessfulLogins());
				}
				
				isLoggedIn(true);
				break; // exit from login loop... done
			} catch( LoginDeniedNotProperCertificateException e ) {
				le = e;
				failed = true;
				isLoggedIn(false);
				break;
			} catch( LoginDeniedCertificateExpiredException e ) {
				le = e;
				failed = true;
				isLoggedIn(false);
				break;
			} catch( LoginDeniedCertificateNotYetValidException e ) {
				le = e;
				failed = true;
				isLoggedIn(false);
				break;
			} catch( LoginDeniedKeyStoreNotAvailableException e ) {
				le = e;
			 	failed = true;
				isLoggedIn(false);
				break;
			} catch( LoginDeniedInvalidKeyUsageInCertificateException e ) {
				le = e;
			 	failed = true;
				isLoggedIn(false);
				break;
			} catch( LoginCancelledException e ) {
				le = e;
			 	failed = true;
				isLoggedIn(false);
				break;
			} catch( LoginDeniedNotKeyPairException e ) {
				le = e;
			 	failed = true;
				isLoggedIn(false);
				break;
			} catch (LoginException e) {
				le = e;
				// do not going to disturb! just continue trying to recover.
				isLoggedIn(false);
				// wait a little and retry
				try { Thread.currentThread(); // below sleeps *this* thread
					// Fixed 3000 ms pause, taken after every retriable failure, including the
					// last. With a limit of 3, that adds 9 seconds before the exception. An
					// interrupt ends the pause early and stops the retries with the last exception.
					Thread.sleep(3000); // 3sec
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					failed = true;
					break;
				}
			}
		}	
		
		// Reset on both success and failure.
		setAuthAttemptNO(-1);
		// The counter reaches the limit only when every attempt failed with a retriable exception.
		// A success breaks out before the counter reaches the limit.
		if (authAttemptNO == getModel().getMaxUnsuccessfulAuthAttempts() ||
			failed) {
			throw le;
		}
	}
	
	/**
	 * Subclass of <code>ApiControl</code> is responsible for the Subject management
	 * (acquirement, cache, reuse). The method does not login, but returns with a valid 
	 * {@link Subject} instance if the login was succeeded earlier, and last one was 
	 * not logged out.
	 * <br/><br/>
	 * The <code>getSubject()</code> returns a <code>null</code> Subject if the login was not
	 * succesful.
	 */
	public Subject getSubject() {
		return engineGetSubject();
	}
	
	/**
	 * <b>GENERIC API!!!</b>
	 * <br/><br/>
	 * Log out from the underlying security layer to providing its service(s) to the API.
	 * 
	 * @throws LoginException
	 */
	public void logout() throws LoginException {
		// Logging out while not logged in returns without calling engineLogout.
		if (!isLoggedIn()) 
			return;
		
		engineLogout();
		// The state is cleared only if engineLogout returns normally. If it throws, isLoggedIn
		// stays true.
		isLoggedIn(false);
	}
	
	/**
	 * @return <code>ApiModel</code> of <code>container</code> instance.
	 */
	public abstract ApiModel getModel();

	/**
	 * Subclass is responsible for the real login operation. User of this subclass should
	 * not call this method because of the login retry mechanism. 
	 * 
	 * @throws LoginException
	 */
	protected abstract void engineLogin() throws LoginException;
	
	/**
	 * Implementation is responsible for the real logout operation. 
	 * 
	 * @throws LoginException
	 */
	protected abstract void engineLogout() throws LoginException;
	
	/**
	 * Implementation is responsible for handling {@link Subject} instance(s). Of course,
	 * the instance(s) are relatively large, depending on the underlying API.
	 * Regarding to performance, the method will be called surely frequently. 
	 * <br/><br/>
	 * It is assumed that the instances are encapsulated by a factory that is able
	 * to give ready-made ones quickly to the caller.
	 * <br/><br/>
	 * The acquired subject instances must be valid.
	 * 
	 * @return A valid <code>Subject</code> instance. NULL is not allowed!<br/>
	 * There are two possibility to generate an subject instance:
	 * <ul>
	 *   <li>The login is required to every instance creation (including the first time).
	 *   </li>
	 *   <li>The subject's internal data is updated only. In this case,
	 *   the creation gets a significantly less parameter list and the complete engine
	 *   of the login process will be bypassed.
	 *   </li>
	 * </ul>
	 */
	protected abstract Subject engineGetSubject();

	/**
	 * @return <code>int</code> login attempt number.
	 */
	public int getAuthAttemptNO() {
		return authAttemptNO;
	}

	/**
	 * Initialise login attempt no. 
	 * @param authAttemptNO
	 */
	protected void setAuthAttemptNO(int authAttemptNO) {
		this.authAttemptNO = authAttemptNO;
	}

	/**
	 * @return <code>boolean</code> loggin in ahd if successfull.
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Set up login state indicator 
	 * @param loggedIn
	 */
	protected void isLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * @return <code>int</code> number of successfull logins.
	 */
	protected int getNumberOfSuccessfulLogins() {
		return numberOfSuccessfulLogins;
	}

	/**
	 * @param numberOfSuccessfulLogins
	 * @throws LoginException
	 */
	protected void setNumberOfSuccessfulLogins(int numberOfSuccessfulLogins) throws LoginException {
		this.numberOfSuccessfulLogins = numberOfSuccessfulLogins;
	}

	/**
	 * Check is <code>operType</code> integer is a valid operation id.
	 * @param operType id of operation to be checked
	 * @throws BadApiUsageException Thrown in case of invalid operation id.
	 */
	public static void CheckOperType( int operType ) throws BadApiUsageException {
		// Only the five OPER_ constants pass. Any other value, including 0 and negatives, throws
		// BadApiUsageException.
		switch ( operType ) {
			case ApiConstants.OPER_SIGN:		return;
			case ApiConstants.OPER_VERIFY:		return;
			case ApiConstants.OPER_ENCRYPT:		return;
			case ApiConstants.OPER_DECRYPT:		return;
			case ApiConstants.OPER_AUTH:		return;
	
			default:
				throw new BadApiUsageException("Invalid operation type: "+operType);
		}
	}

}
