/*
 * Authenticates a user against a KeyStore for JAAS and turns the selected key entry into an
 * X500Principal, a CertPath and an X500PrivateCredential on the Subject. initialize stores the
 * Subject, handler and options and parses the options. login then checks the option combinations,
 * chooses an authentication type, and gathers the alias and passwords in prepareAuthentication,
 * either from URLs or by prompting through the CallbackHandler. loadKeyAndCertificates opens the
 * store, picks the entry and builds the credentials, which commit adds to the Subject and abort or
 * logout remove again. The state field enforces this call order. An optional A2ApiModel under the
 * "MODEL" option supplies GUI settings and receives the chosen alias, provider, principal and
 * certificate.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.LoginCancelledException;
import hu.telvilia.cryptosigno.api.LoginGUIComponent;
import hu.telvilia.cryptosigno.api.LoginModule;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.gui.A2ApiBanner;
import hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;
import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class A2LoginModule extends LoginModule {

	/**
	 * Every debugLog call goes through this logger, so whether that output appears depends on the
	 * logger's debug level. Calls outside an "if (debug)" guard are emitted whenever that level is
	 * enabled.
	 */
	static Log log = LogFactory
			.getLog("hu.telvilia.cryptosigno.api.a2.A2LoginModule");

	/**
	 * Shared by all instances and read only through getMessage, which treats a null bundle as "use
	 * the key text as the message".
	 */
	static ResourceBundle messages = null;
	static {
		try {
			// Loaded once, when the class initialises.
			messages = ResourceBundle.getBundle("sun.security.util.AuthResources");
		} catch (MissingResourceException e) {
			/* messages stays null; getMessage() then falls back to the key text */
		}
	}

	/**
	 * Lifecycle: initialize moves to INITIALIZED, a successful login to LOGIN_SUCCEEDED,
	 * populateSubject to COMMITTED, and a completed logoutInternal back to INITIALIZED.
	 */
	private static final int STATE_UNINITIALIZED = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_LOGIN_SUCCEEDED = 2;
	private static final int STATE_COMMITTED = 3;

	/**
	 * Chosen in login in priority order (protected path, then PKCS11, then MSCAPI, then password).
	 * The type decides which secrets prepareAuthentication gathers and which prompts promptUser
	 * shows.
	 */
	private static final int TYPE_PROTECTED_PATH = 0;
	private static final int TYPE_PKCS11 = 1;
	private static final int TYPE_PASSWORD = 2;
	private static final int TYPE_MSCAPI = 3;

	private Subject subject;
	private CallbackHandler callbackHandler;
	private Map sharedState;
	private Map options;

	/**
	 * Both passwords live only for the duration of login, which zeroes them in its finally block.
	 * privateKeyPassword can be the very same array as keystorePassword, because the loaders and
	 * apply methods assign it by reference.
	 */
	private char[] keystorePassword;
	private char[] privateKeyPassword;
	/**
	 * Kept after login so that logoutInternal can reach its provider; logoutInternal dereferences
	 * it without a null check.
	 */
	private KeyStore keyStore;

	/**
	 * Option-derived settings, filled by loadOptions and then narrowed by prepareAuthentication
	 * and the alias search, which may overwrite keyStoreAlias.
	 */
	private String keyStoreURL;
	private String keyStoreType;
	private String keyStoreProvider;
	private String keyStoreAlias;
	private String keyStoreCertDigest;
	/**
	 * useFirstAlias takes the first usable key entry. chooseAliasFromKeyStore always ends in a
	 * list dialog unless the store holds exactly one usable entry.
	 */
	private boolean useFirstAlias;
	private boolean chooseAliasFromKeyStore;
	private String keyStorePasswordURL;
	private String privateKeyPasswordURL;
	private boolean debug;

	/**
	 * Authenticated X500Principal
	 */
	private X500Principal principal;

	/**
	 * Authenticated certificate chain.
	 * The entries are regenerated through the CertificateFactory after
	 * loading them from the KeyStore.
	 */
	private Certificate[] certificateChain;
	/**
	 * Authenticated CertPath, built from certificateChain.
	 * It is added to the public credentials of the Subject.
	 */
	private CertPath certPath = null;
	/**
	 * Authenticated private key chain.
	 */
	private X500PrivateCredential privateCredential;

	/**
	 * Read by login, commit, abort and logout to reject calls made out of order.
	 */
	private int state = STATE_UNINITIALIZED;

	/**
	 * During the last login keyStoreURL was undefined or NONE?
	 */
	private boolean noKeyStoreURL = false;
	/**
	 * I have a generic PKCS11 Security Device / KeyStore?
	 * It is defined by keyStoreType == "PKCS11" or "TelviliaPkcs11KeyStore"
	 */
	private boolean isPkcs11 = false;
	/**
	 * I have a generic protected authentication path?
	 * It is defined by the "protected" option
	 */
	private boolean protectedPath = false;
	/**
	 * I have an MSCAPI contact?
	 */
	private boolean isMSCAPI = false;

	/**
	 * The same instance serves both the password prompt and the alias choice dialog. Its selected
	 * index is read after the handler returns to detect CANCEL.
	 */
	private final ConfirmationCallback confirmationCallback = new ConfirmationCallback(
			ConfirmationCallback.INFORMATION, ConfirmationCallback.OK_CANCEL_OPTION,
			ConfirmationCallback.OK);

	/**
	 * A keyStoreURL of this value makes loadKeyAndCertificates call KeyStore.load with a null
	 * stream, as token and platform stores require.
	 */
	private static final String NONE_KEYSTORE_URL = "NONE";
	private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";
	private static final TextOutputCallback keystoreInfoPrompt = new LoginTextOutputCallbackKeyStoreName(
			TextOutputCallback.INFORMATION, getMessage("Please enter keystore information"));

	/**
	 * Must run before login: login and logout reject the UNINITIALIZED state.
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler,
						   Map sharedState, Map options) {

		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;

		if (log.isDebugEnabled()) log.debug("options:\n"+options+"\n");

		// initialize any configured options
		loadOptions();
		state = STATE_INITIALIZED;
	}

	/**
	 * When keyStoreURL is absent, a file URL to ".keystore" in the user's home is built. For
	 * example, a home of C:\Users\x becomes "file:C:/Users/x/.keystore" once separators are turned
	 * into slashes.
	 */
	private void loadOptions() {

		keyStoreURL = (String) options.get("keyStoreURL");
		if (keyStoreURL == null) {
			StringBuffer tmp = new StringBuffer();
			tmp.append("file:"); // make it a valid URL
			tmp.append(System.getProperty("user.home").replace(File.separatorChar, '/'));
			tmp.append('/');
			tmp.append(".keystore");
			keyStoreURL = tmp.toString();
		} else
			if (NONE_KEYSTORE_URL.equals(keyStoreURL))
				noKeyStoreURL = true;

		// Without a keyStoreType option, the JVM's default type (the keystore.type security
		// property) is used.
		keyStoreType = (String) options.get("keyStoreType");
		if (keyStoreType == null) {
			keyStoreType = KeyStore.getDefaultType();
		}
		// Either of the two PKCS#11 type strings, in any letter case, marks the store as a token.
		if (PKCS11_KEYSTORE_TYPE.equalsIgnoreCase(keyStoreType)
				|| "PolysysPkcs11KeyStore".equalsIgnoreCase(keyStoreType))
			isPkcs11 = true;

		keyStoreProvider = (String) options.get("keyStoreProvider");

		keyStoreAlias = (String) options.get("keyStoreAlias");
		keyStoreCertDigest = (String) options.get("keyStoreCertDigest");
		keyStorePasswordURL = (String) options.get("keyStorePasswordURL");
		privateKeyPasswordURL = (String) options.get("privateKeyPasswordURL");
		// These boolean options are true only for the text "true" in any case; absent or other
		// values give false.
		protectedPath = "true".equalsIgnoreCase((String) options.get("protected"));
		debug = "true".equalsIgnoreCase((String) options.get("debug"));
		useFirstAlias = "true".equalsIgnoreCase((String) options.get("useFirstAlias"));
		chooseAliasFromKeyStore = "true".equalsIgnoreCase((String) options.get("chooseAliasFromKeyStore"));

		//	- chooseAliasFromKeyStore option can be selected. If it is set then it produces useFirstAlias=false. Existing alias and certdigest are ignored.
		if (chooseAliasFromKeyStore) {
			useFirstAlias = false;
			keyStoreAlias = null;
			keyStoreCertDigest = null;
		}
		//  - if an alias or certdigest is present in options then useFirstAlias=false
		if (!Util.Empty(keyStoreAlias) || !Util.Empty(keyStoreCertDigest)) {
			useFirstAlias = false;
		}

		// With the SunMSCAPI provider, the store is always opened without a stream, whatever
		// keyStoreURL says.
		if (!Util.Empty(keyStoreProvider) && "SunMSCAPI".equals(keyStoreProvider)) {
			noKeyStoreURL = true;
			isMSCAPI = true;
		}

		// Logs the parsed settings. Only the password URLs are written, not the password values.
		if (debug) {
			debugLog(null);
			debugLog("keyStoreURL="+keyStoreURL);
			debugLog("keyStoreType="+keyStoreType);
			debugLog("keyStoreProvider="+keyStoreProvider);
			debugLog("keyStoreAlias="+keyStoreAlias);
			debugLog("keyStoreCertDigest="+keyStoreCertDigest);
			debugLog("useFirstAlias="+useFirstAlias);
			debugLog("chooseAliasFromKeyStore="+chooseAliasFromKeyStore);
			debugLog("keyStorePasswordURL="+keyStorePasswordURL);
			debugLog("privateKeyPasswordURL="+privateKeyPasswordURL);
			debugLog("protectedPath="+protectedPath);
			debugLog(null);
		}
	}

	/**
	 * A repeated login in LOGIN_SUCCEEDED reruns the whole process and replaces the earlier
	 * result. In COMMITTED it returns true without touching the store.
	 */
	public boolean login() throws LoginException {

		StringBuffer tmp = new StringBuffer();
		int type = -1;

		switch (state) {
			case STATE_INITIALIZED:
			case STATE_LOGIN_SUCCEEDED:
				// Example: keyStoreType PKCS11 with no keyStoreURL option gets the default
				// ".keystore" file URL, so noKeyStoreURL stays false and login fails. A token
				// needs keyStoreURL=NONE.
				if (isPkcs11 && !noKeyStoreURL) {
					tmp.setLength(0);
					tmp.append("if keyStoreType is ");
					tmp.append(PKCS11_KEYSTORE_TYPE);
					tmp.append(" then keyStoreURL must be ");
					tmp.append(NONE_KEYSTORE_URL);
					throw new LoginException(tmp.toString());
				}

				if (isPkcs11 && privateKeyPasswordURL != null) {
					tmp.setLength(0);
					tmp.append("if keyStoreType is ");
					tmp.append(PKCS11_KEYSTORE_TYPE);
					tmp.append(" then privateKeyPasswordURL must not be specified");
					throw new LoginException(tmp.toString());
				}

				if (protectedPath && (keyStorePasswordURL != null || privateKeyPasswordURL != null)) {
					tmp.setLength(0);
					tmp.append("if protected is true then keyStorePasswordURL and ");
					tmp.append("privateKeyPasswordURL must not be specified");
					throw new LoginException(tmp.toString());
				}

				if (isMSCAPI && !noKeyStoreURL) {
					tmp.setLength(0);
					tmp.append("if keyStoreType is ");
					tmp.append(keyStoreType);
					tmp.append(" then keyStoreURL must be ");
					tmp.append(NONE_KEYSTORE_URL);
					throw new LoginException(tmp.toString());
				}

				if (protectedPath && (keyStorePasswordURL != null || privateKeyPasswordURL != null)) {
					tmp.setLength(0);
					tmp.append("if keyStoreType is ");
					tmp.append(keyStoreType);
					tmp.append(" then keyStorePasswordURL and ");
					tmp.append("privateKeyPasswordURL must not be specified");
					throw new LoginException(tmp.toString());
				}

				// Only one type is chosen, so with protected=true a PKCS11 store is still handled
				// as a protected path and no keystore password is gathered.
				if (protectedPath) {
					type = TYPE_PROTECTED_PATH;
					prepareAuthentication(type);
				} else
					if (isPkcs11) {
						type = TYPE_PKCS11;
						prepareAuthentication(type);
					} else
						if (isMSCAPI) {
							type = TYPE_MSCAPI;
							prepareAuthentication(type);
						} else {
							type = TYPE_PASSWORD;
							prepareAuthentication(type);
						}
				// The finally block wipes the passwords whether loading succeeded or threw.
				// privateKeyPassword is zeroed separately only when it is a distinct array, since
				// a shared array is wiped through keystorePassword next. The catch covers a
				// keystorePassword that was never set, as on the protected path.
				try {
					loadKeyAndCertificates(type);
				} finally {
					if (privateKeyPassword != null
							&& privateKeyPassword != keystorePassword) {
						Arrays.fill(privateKeyPassword, '\0');
						privateKeyPassword = null;
					}
					try {
						Arrays.fill(keystorePassword, '\0');
					} catch (NullPointerException e) { /* ignore */
					}
					keystorePassword = null;
				}
				// Reached only when loadKeyAndCertificates returned normally; any exception leaves
				// the state unchanged.
				state = STATE_LOGIN_SUCCEEDED;
				return true;

			case STATE_COMMITTED:
				return true;

			default:
				throw new LoginException("The login module is not initialized");
		}
	}

	/**
	 * True for either PKCS#11 keystore type, as decided in loadOptions.
	 */
	public boolean isToken() {
		return isPkcs11;
	}

	/**
	 * Works non-interactively when there is no handler, or when both password URLs are given: it
	 * requires an alias or selection rule and reads the passwords from the URLs. Otherwise it
	 * builds prompt callbacks for promptUser. Non-interactive PKCS11, password and MSCAPI types
	 * fail without keyStorePasswordURL.
	 */
	private void prepareAuthentication(int type) throws LoginException {

		if (callbackHandler == null) {

			switch (type) {
				case TYPE_PROTECTED_PATH:
					requireAliasOrCertDigest();
					break;

				case TYPE_PKCS11:
					requireAliasOrCertDigest();
					loadKeystorePassword();
					break;

				case TYPE_PASSWORD:
					requireAliasOrCertDigest();
					loadKeystorePassword();
					loadPrivateKeyPassword();
					break;

				case TYPE_MSCAPI:
					requireAliasOrCertDigest();
					loadKeystorePassword();
					break;
			}

		} else {
			// Both URLs must be present to skip prompting. With only keyStorePasswordURL set, the
			// user is still asked.
			if (keyStorePasswordURL != null
					&& privateKeyPasswordURL != null) {

				switch (type) {
					case TYPE_PROTECTED_PATH:
						requireAliasOrCertDigest();
						break;

					case TYPE_PKCS11:
						requireAliasOrCertDigest();
						loadKeystorePassword();
						break;

					case TYPE_PASSWORD:
						// keyStorePasswordURL and privateKeyPasswordURL set
						requireAliasOrCertDigest();
						loadKeystorePassword();
						loadPrivateKeyPassword();
						break;

					case TYPE_MSCAPI:
						requireAliasOrCertDigest();
						loadKeystorePassword();
						break;
				}

			} else {

				// An alias prompt is added only when no certificate digest is configured and
				// neither useFirstAlias nor chooseAliasFromKeyStore applies. A configured alias
				// becomes the prompt's default.
				NameCallback nameCallback = null;
				if (Util.Empty(keyStoreCertDigest)) {
					if (Util.Empty(keyStoreAlias)) {
						if (!useFirstAlias && !chooseAliasFromKeyStore)
							nameCallback = new LoginNameCallback(getMessage("Keystore alias: "));
					} else {
						if (!useFirstAlias && !chooseAliasFromKeyStore)
							nameCallback = new LoginNameCallback(getMessage("Keystore alias: "),
							                                     keyStoreAlias);
					}
				}
				PasswordCallback passwordCallback = null;
				LoginPKPasswordCallback pkPasswordCallback = null;

				// The protected path uses a marker PasswordCallback so the handler can show a
				// device message instead of a text field. The password type adds the optional
				// private-key field.
				switch (type) {
					case TYPE_PROTECTED_PATH:
						// there are no keyStorePasswordURL and privateKeyPasswordURL
						passwordCallback = new LoginProtectedAuthenticationPathCallback(
							"Please use the protected authentication of the device and press OK",
							false);
						break;

					case TYPE_PKCS11:
						// there are no pkPasswordCallback
						passwordCallback = new LoginKSPasswordCallback(
							getMessage("Keystore password: "), false);
						break;

					case TYPE_PASSWORD:
						// keyStorePasswordURL and privateKeyPasswordURL not both set
						pkPasswordCallback = new LoginPKPasswordCallback(
							getMessage("Private key password (optional): "), false);
						passwordCallback = new LoginKSPasswordCallback(
							getMessage("Keystore password: "), false);
						break;

					case TYPE_MSCAPI:
						break;
				}

				// MSCAPI never prompts, so its keystorePassword stays null and the store is loaded
				// without a password.
				if (type != TYPE_MSCAPI)
					promptUser(type, nameCallback, passwordCallback, pkPasswordCallback);
			}

		}

		if (debug) debugLog("alias="+keyStoreAlias);
	}

	/**
	 * Passes if any of alias, digest, useFirstAlias or chooseAliasFromKeyStore is set. Without one
	 * of them, a non-interactive login has no way to pick an entry.
	 */
	private void requireAliasOrCertDigest() throws LoginException {
		if (Util.Empty(keyStoreAlias)
				&& Util.Empty(keyStoreCertDigest)
				/* if alias or certdigest is present in options then useFirstAlias=false */
				&& !useFirstAlias
				&& !chooseAliasFromKeyStore)
			throw new LoginException("Need to specify an alias or certdigest option to use A2LoginModule non-interactively.");
	}

	/**
	 * Reads the whole resource at the URL into a char array through Util.ReadIn. The finally block
	 * closes the stream also when reading fails, and any IOException is reported with the URL in
	 * the message.
	 */
	private void loadKeystorePassword() throws LoginException {
		if (keyStorePasswordURL == null) {
			throw new LoginException("Need to specify keyStorePasswordURL option to use A2LoginModule non-interactively.");
		}

		InputStream inStream = null;
		try {
			inStream = new URL(keyStorePasswordURL).openStream();
			keystorePassword = Util.ReadIn(inStream);
			inStream.close();
		} catch (IOException e) {
			StringBuffer tmp = new StringBuffer();
			tmp.append("Problem accessing keystore password \"");
			tmp.append(keyStorePasswordURL);
			tmp.append("\"");
			LoginException le = new LoginException(tmp.toString());
			le.initCause(e);
			throw le;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Without a private key URL, the keystore password array is reused by reference, so both keys
	 * are unlocked with the same secret.
	 */
	private void loadPrivateKeyPassword() throws LoginException {
		if (privateKeyPasswordURL == null) {
			privateKeyPassword = keystorePassword;
		} else {
			InputStream inStream = null;
			try {
				inStream = new URL(privateKeyPasswordURL).openStream();
				privateKeyPassword = Util.ReadIn(inStream);
				inStream.close();
			} catch (IOException e) {
				StringBuffer tmp = new StringBuffer();
				tmp.append("Problem accessing private key password \"");
				tmp.append(privateKeyPasswordURL);
				tmp.append("\"");
				LoginException le = new LoginException(tmp.toString());
				le.initCause(e);
				throw le;
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Callbacks are queued as info line, alias, keystore password, private key password and
	 * confirmation. buildCallbacks may append a user-name line after them.
	 */
	private void promptUser(int type, NameCallback nameCallback, PasswordCallback passwordCallback,
							PasswordCallback pkPasswordCallback)
			throws LoginException {

		StringBuffer tmp = new StringBuffer();

		// the model may hide the optional private key password line
		boolean showOptional = true;
		// A model property SHOW_OPTIONAL_PKCS12_INPUT_LINE of "false" hides the private key field.
		// A missing or wrong-typed model raises an exception here that is swallowed, so the field
		// stays shown.
		try {
			A2ApiModel model = (A2ApiModel) options.get("MODEL");
			String txt = model.getProperty("SHOW_OPTIONAL_PKCS12_INPUT_LINE");
			if (!Util.Empty(txt))
				if ("false".equalsIgnoreCase(txt))
					showOptional = false;
		} catch (Exception e) {
		}
		if (!showOptional)
			pkPasswordCallback = null;

		Callback infoCallback = keystoreInfoCallback(type);

		Vector callbacks = new Vector();
		// Configure the callbacks
		if (infoCallback != null)
			callbacks.addElement(infoCallback);
		if (nameCallback != null)
			callbacks.addElement(nameCallback);
		if (passwordCallback != null)
			callbacks.addElement(passwordCallback);
		if (pkPasswordCallback != null)
			callbacks.addElement(pkPasswordCallback);

		callbacks.addElement(confirmationCallback);

		// Prompt
		try {
			Callback userCallbacks[] = buildCallbacks(type, callbacks);
			handleCallbacks(userCallbacks);
		} catch (IOException e) {
			LoginException le = new LoginException(
				"Problem retrieving keystore alias or password");
			le.initCause(e);
			throw le;
		} catch (UnsupportedCallbackException e) {
			tmp.setLength(0);
			tmp.append("Error: ");
			tmp.append(e.getCallback().toString());
			tmp.append(" is not available to retrieve authentication ");
			tmp.append(" information from the user");
			throw new LoginException(tmp.toString());
		}

		// Extract input from callbacks
		if (confirmationCallback.getSelectedIndex() ==
				ConfirmationCallback.CANCEL) {

			throw new LoginCancelledException("Login cancelled");
		}

		if (nameCallback != null)
			applyNameCallback(nameCallback);
		if (passwordCallback != null)
			applyKeystorePassword(passwordCallback);
		if (pkPasswordCallback != null)
			applyPrivateKeyPassword(pkPasswordCallback);

		// With the private key field hidden, the key is unlocked with the keystore password array.
		if (!showOptional) {
			privateKeyPassword = keystorePassword;
		}
	}

	/**
	 * Uses the model's keystore name in a LoginTextOutputCallbackKeyStoreName so a GUI handler can
	 * recognise the header. A missing model, a non-model object or an argument the constructor
	 * rejects gives a plain TextOutputCallback with the default text instead.
	 */
	private Callback keystoreInfoCallback(int type) {
		Callback keystoreInfoCallback = null;
		String openMsg = getMessage("Please enter keystore information");
		try {
			openMsg = ((A2ApiModel)options.get("MODEL")).getNameOfKeyStore();
			keystoreInfoCallback = new LoginTextOutputCallbackKeyStoreName(TextOutputCallback.INFORMATION, openMsg);
		}
		catch (NullPointerException e) {
			keystoreInfoCallback = new TextOutputCallback(TextOutputCallback.INFORMATION, openMsg);
		} catch (IllegalArgumentException e) {
			keystoreInfoCallback = new TextOutputCallback(TextOutputCallback.INFORMATION, openMsg);
		} catch (ClassCastException e) {
			keystoreInfoCallback = new TextOutputCallback(TextOutputCallback.INFORMATION, openMsg);
		}
		return keystoreInfoCallback;
	}

	/**
	 * Finds a LoginGUIComponent, either the handler itself or else the model's handler, and pushes
	 * the operation context into it. It then copies the queued callbacks into an array. A
	 * ClassCastException only means that candidate is not a GUI component, and the next one is
	 * tried.
	 */
	private Callback[] buildCallbacks(int operType, Vector callbacks) {
		Callback loginTextOutputCallbackUserName = null;
		A2ApiModel model = null;
		int modelOperType = -1;
		{
			try {
				Object modelO = options.get("MODEL");
				modelOperType = ((A2ApiModel)modelO).getOperType();
				model = (A2ApiModel) modelO;
			} catch (NullPointerException e) {
			} catch (ClassCastException e) {
			}
		}
		LoginGUIComponent loaginWindow = null;
		boolean callbackHandlerReady = false;
		boolean callbackHandlerGUINeedBanner = false;
		{
			try {
				loaginWindow = (LoginGUIComponent) callbackHandler;
				callbackHandlerReady = true;
				callbackHandlerGUINeedBanner = true;
				if (loaginWindow instanceof TextLoginGUIComponent)
					callbackHandlerGUINeedBanner = false;
			} catch (NullPointerException e) {
			} catch (ClassCastException e) {
			}
		}
		// fall back to the callback handler held by the model
		if (!callbackHandlerReady) {
			try {
				loaginWindow = (LoginGUIComponent) model.getCallbackHandler();
				callbackHandlerReady = true;
				callbackHandlerGUINeedBanner = true;
				if (loaginWindow instanceof TextLoginGUIComponent)
					callbackHandlerGUINeedBanner = false;
			} catch (NullPointerException e) {
			} catch (ClassCastException e) {
			}
		}

		// modelOperType stays -1 when no model could be read, so the GUI is configured only when
		// both a window and a model are available.
		if (callbackHandlerReady && modelOperType > -1) {
			loaginWindow.notifyOperType(modelOperType);
			// A TextLoginGUIComponent clears the banner flag, so the window is cast to Container
			// only for graphical components.
			if (callbackHandlerGUINeedBanner) {
				// notify the first A2ApiBanner found in each nested container
				Container mainLoginPage = (Container) loaginWindow;
				Vector containerList = new Vector();
				CertUtil.collectContainers(mainLoginPage, containerList);
				int containerNo = containerList.size();
				for (int c=0; c<containerNo; c++) {
					Container searchedContainer = (Container) containerList.elementAt(c);
					int searhedContainerComponentCount = searchedContainer.getComponentCount();
					for (int i=0; i<searhedContainerComponentCount; i++) {
					    Component searchedContainerComponent = searchedContainer.getComponent(i);
						if (searchedContainerComponent instanceof A2ApiBanner) {
							((A2ApiBanner)searchedContainerComponent).notifyOperType(modelOperType);
							((A2ApiBanner) searchedContainerComponent).notifyAppName(model.getAppName());
							break;
						}
					}
				}
			}

			// For sign, verify, encrypt and decrypt, the subject of the model's current
			// certificate is shown. A missing certificate makes getSubjectX500Principal throw
			// NullPointerException, which leaves the line out.
			if (modelOperType == ApiConstants.OPER_SIGN
					|| modelOperType == ApiConstants.OPER_VERIFY
					|| modelOperType == ApiConstants.OPER_ENCRYPT
					|| modelOperType == ApiConstants.OPER_DECRYPT) {
				X509Certificate subjectCertificate = model.getIAAModel().getSubjectCertificate();
				try {
					String subjectCertificatePrincipalName = subjectCertificate.getSubjectX500Principal()
							.toString();
					loginTextOutputCallbackUserName
							= new LoginTextOutputCallbackUserName(TextOutputCallback.INFORMATION,
							                                      subjectCertificatePrincipalName);
				}
				catch (NullPointerException e) {
				}
			}
			loaginWindow
					.notifyShowRetainIAACheckBox("true".equalsIgnoreCase(model.getProperty("SHOW_RETAIN_IAA_CHECKBOX")));
			loaginWindow.notifyRetainIAAState(model.isRetainIAA());

			loaginWindow.notifyPkcs11ProtectedAuthenticationPath("true".equalsIgnoreCase(model.getProperty(
					"PKCS11_PROTECTED_AUTHENTICATION_PATH")));

			loaginWindow.notifyAuthAttemptNO(model.getAuthAttemptNO(),
			                                 model.getMaxUnsuccessfulAuthAttempts());

		}

		// Example: four queued callbacks plus a user-name line give an array of five, with the
		// name at index 4, after the confirmation callback.
		int callbacksSize0 = callbacks.size();
		int callbacksSize = callbacksSize0;
		if (loginTextOutputCallbackUserName != null) {
			callbacksSize = callbacksSize0 + 1;
		}
		Callback userCallbacks[] = new Callback[callbacksSize];
		for (int i = 0; i < callbacksSize0; i++) {
			userCallbacks[i] = (Callback) callbacks.elementAt(i);
		}
		if (loginTextOutputCallbackUserName != null) {
			userCallbacks[callbacksSize - 1] = loginTextOutputCallbackUserName;
		}

		return userCallbacks;
	}

	/**
	 * After the handler has run, the user's retain choice is read back from the GUI component and
	 * stored in the model. Without a model, setRetainIAA throws NullPointerException, which is
	 * swallowed.
	 */
	private void handleCallbacks(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		callbackHandler.handle(callbacks);
		A2ApiModel model = null;

		try {
			model = (A2ApiModel) options.get("MODEL");
		} catch (NullPointerException e) {
		} catch (ClassCastException e) {
		}

		LoginGUIComponent loaginWindow = null;
		boolean callbackHandlerReady = false;
		try {
			loaginWindow = (LoginGUIComponent) callbackHandler;
			callbackHandlerReady = true;
		} catch (NullPointerException e) {
		} catch (ClassCastException e) {
		}

		if (!callbackHandlerReady) {
			try {
				loaginWindow = (LoginGUIComponent) model.getCallbackHandler();
				callbackHandlerReady = true;
			} catch (NullPointerException e) {
			} catch (ClassCastException e) {
			}
		}

		if (callbackHandlerReady) {
			try {
				model.setRetainIAA(loaginWindow.userMandateRetainIAA());
			} catch (NullPointerException e) {
			}
		}

	}

	private void applyNameCallback(NameCallback nameCallback) {
		if (nameCallback != null)
			keyStoreAlias = nameCallback.getName();
	}

	/**
	 * Only the first selected index is used; the dialog is built with multiple selection disabled.
	 */
	private void applyChoiceCallback(ChoiceCallback choiceCallback) {
		if (choiceCallback != null) {
			int index = choiceCallback.getSelectedIndexes()[0];
			keyStoreAlias = choiceCallback.getChoices()[index];
		}
	}

	/**
	 * PasswordCallback.getPassword returns a copy, so clearPassword wipes only the callback's own
	 * buffer. A null answer becomes an empty array, so keystorePassword is non-null after a
	 * prompt.
	 */
	private void applyKeystorePassword(PasswordCallback ksPasswordCallback) {
		keystorePassword = ksPasswordCallback.getPassword();
		if (keystorePassword == null)
			keystorePassword = new char[0];
		ksPasswordCallback.clearPassword();
	}

	/**
	 * A blank or null optional answer falls back to the keystore password array by reference. For
	 * example, leaving the field empty unlocks the key with the keystore password.
	 */
	private void applyPrivateKeyPassword(PasswordCallback pkPasswordCallback) {
		privateKeyPassword = pkPasswordCallback.getPassword();
		if (privateKeyPassword == null || privateKeyPassword.length == 0)
			privateKeyPassword = keystorePassword;
		pkPasswordCallback.clearPassword();
	}

	/**
	 * Like the other notify methods, this writes to the model only when the MODEL option holds an
	 * A2ApiModel, and otherwise does nothing.
	 */
	private void notifyAlias(String alias) {
		Object modelObject = options.get("MODEL");
		A2ApiModel model = null;
		if (modelObject != null && modelObject instanceof A2ApiModel) {
			model = (A2ApiModel) modelObject;
			model.setKeyStoreAlias(alias);
		}
	}

	/**
	 * Needs keyStore to be already created; it is called right after KeyStore creation.
	 */
	private void notifyProvider() {
		Object modelObject = options.get("MODEL");
		A2ApiModel model = null;
		X500Principal principal = null;
		if (modelObject != null && modelObject instanceof A2ApiModel) {
			model = (A2ApiModel) modelObject;
			model.setKeyStoreProvider(keyStore.getProvider());
		}
	}

	private void notifyPrincipal(X500Principal p) {
		if (p != null) {
			Object modelObject = options.get("MODEL");
			A2ApiModel model = null;
			if (modelObject != null && modelObject instanceof A2ApiModel) {
				model = (A2ApiModel) modelObject;
				model.setSubjectPrincipal(p);
			}
		}
	}

	private void notifyCertificate(X509Certificate c)
			throws CertificateException {
		if (c != null) {
			Object modelObject = options.get("MODEL");
			A2ApiModel model = null;
			if (modelObject != null && modelObject instanceof A2ApiModel) {
				model = (A2ApiModel) modelObject;
				model.setSubjectCertificate(c);
			}
		}
	}

	/**
	 * Reports the user's retain decision to the model only when SHOW_RETAIN_IAA_CHECKBOX is
	 * "true". A missing model or a non-GUI handler skips it silently.
	 */
	private void postRetainIAA() throws ApiException {
		try {

			A2ApiModel model = (A2ApiModel) options.get("MODEL");

			boolean retainIAA = ((LoginGUIComponent) model.getCallbackHandler()).userMandateRetainIAA();
			boolean showRetainIAACheckBox = "true".equalsIgnoreCase(
					model.getProperty("SHOW_RETAIN_IAA_CHECKBOX"));
			if (showRetainIAACheckBox)
				model.fireUserMandateRetainIAA(retainIAA);

		} catch (NullPointerException e) {
		} catch (ClassCastException e) {
		}
	}

	/**
	 * Works in four stages: create the KeyStore, load it, select an entry, then build the chain,
	 * principal and credential. Each stage maps its checked exceptions to LoginException, and
	 * FailedLoginException marks unusable key material.
	 */
	private void loadKeyAndCertificates(int type) throws LoginException {

		try {
			// load the keystore contents
			if (keyStoreProvider == null) {
				// Without a provider option, the first installed provider that supports the type
				// is used.
				keyStore = KeyStore.getInstance(keyStoreType);
			} else {
				// The type must equal "TelviliaPkcs11KeyStore" exactly here, while isPkcs11 matches
				// it ignoring case. The reflective path asks the named provider instance for its
				// own KeyStore through getKeyStore(). Any failure, including a missing class or
				// provider, falls back to KeyStore.getInstance with the same type and provider.
				if (keyStoreType.equals("PolysysPkcs11KeyStore")) {
					try {
						java.security.Provider jceP = Security.getProvider(
								keyStoreProvider);

						ClassLoader jwmcl = getClass().getClassLoader();
						Class pkcs11Provider = jwmcl.loadClass(
								"telvilia.bale.pkcs11.crypto.Pkcs11Provider");
						java.lang.reflect.Method gki1 = pkcs11Provider.getMethod(
								"getKeyStore", new Class[]{});
						// getKeyStore is looked up on the provider class loaded through this
						// class's loader and invoked on the instance registered under the
						// configured provider name.
						Object o1 = gki1.invoke(jceP, new Object[]{});
						keyStore = (KeyStore) o1;
						if (debug) debugLog("getKeyStoreInfo: LMKeyStore("+keyStore.getClass().getName()+") direct "+keyStoreProvider);
					} catch (Throwable t) {
						keyStore = KeyStore.getInstance(keyStoreType,
								keyStoreProvider);
						if (debug) debugLog("getKeyStoreInfo: LMKeyStore fallback ("+t.getClass().getName()+","+t.getMessage());
					}
				} else {
					keyStore = KeyStore.getInstance(keyStoreType,
							keyStoreProvider);
					if (debug) debugLog("getKeyStoreInfo: LMKeyStore("+keyStore.getClass().getName()+") normal "+keyStoreProvider);
				}
			}
			// Runs before loading, so the model learns the provider even if loading fails.
			notifyProvider();
		} catch (KeyStoreException e) {
			LoginException le = new LoginException("The specified keystore type was not available");
			le.initCause(e);
			throw le;
		} catch (NoSuchProviderException e) {
			LoginException le = new LoginException("The specified keystore provider was not available");
			le.initCause(e);
			throw le;
		}
		try {
			// A null stream initialises token and platform stores from their provider. The
			// password may be null for the protected path and MSCAPI.
			if (noKeyStoreURL)
				keyStore.load(null, keystorePassword);
			else {
				InputStream inStream = new URL(keyStoreURL).openStream();
				try {
					keyStore.load(inStream, keystorePassword);
				} finally {
					// Closes the stream even when load throws.
					inStream.close();
				}
			}
		} catch (MalformedURLException e) {
			LoginException le = new LoginException("Incorrect keyStoreURL option");
			le.initCause(e);
			throw le;
		} catch (GeneralSecurityException e) {
			LoginException le = new LoginException("Error initializing keystore");
			le.initCause(e);
			throw le;
		} catch (IOException e) {
			LoginException le = new LoginException("Error initializing keystore");
			le.initCause(e);
			throw le;
		}

		Key key = null;
		Certificate[] chain = null;
		String alias = null;

		// choose an alias or fail if not available
		try {
			boolean aliasMatched = false;
			boolean foundCorrectDigest = false;

			TreeSet<String> aliasSet = new TreeSet<String>();
			ArrayList<String> certificateNames_ = new ArrayList<String>();
			ArrayList<Certificate> certificates_ = new ArrayList<Certificate>();
			// Candidates are key entries whose getKey with privateKeyPassword yields a PrivateKey.
			// An exception from getKey, such as a wrong password, ends the whole search with
			// "Error using keystore".
			for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String newAlias = (String) aliases.nextElement();

				if (!keyStore.isKeyEntry(newAlias))
					continue;

				// skip entries without a private key
				Key newKey = keyStore.getKey(newAlias, privateKeyPassword);
				if (newKey == null || !(newKey instanceof PrivateKey))
					continue;

				// aliasSet is sorted for the prefix fallback and the uniqueness test. The two
				// lists keep enumeration order and stay index-parallel for the choice dialog.
				aliasSet.add(newAlias);
				certificateNames_.add(newAlias);
				certificates_.add(getCertificateForAlias(keyStore, newAlias));
				// useFirstAlias takes the first candidate in enumeration order and stops scanning.
				if (useFirstAlias) {
					debugLog("found first alias: "+newAlias);
					keyStoreAlias = new String(newAlias);
					notifyAlias(keyStoreAlias);
					aliasMatched = true;
					break;
				} else {
					// An exact alias match does not break, so every candidate is still collected
					// for a later dialog.
					if (!Util.Empty(keyStoreAlias)) {
						if (newAlias.equals(keyStoreAlias)) {
							aliasMatched = true;
						}
					} else if (!Util.Empty(keyStoreCertDigest)) {
						Certificate[] chainTmp = keyStore.getCertificateChain(newAlias);
						if (chainTmp!=null && chainTmp.length>0) {
							try {
								X509Certificate testedCert = (X509Certificate)chainTmp[0];
								String cd256 = Util.SHA256FingerPrint(testedCert);
								if (keyStoreCertDigest.equals(cd256)) {
									foundCorrectDigest = true;
									chain = chainTmp;
									key = newKey;
									alias = newAlias;
									notifyAlias(alias);
									break;
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}

			// LoginCancelledException is rethrown unwrapped below, so a missing digest reaches the
			// caller with its own message.
			if (!Util.Empty(keyStoreCertDigest) && !foundCorrectDigest)
				throw new LoginCancelledException("Private key was not found in keystore with SHA-256 digest: "+keyStoreCertDigest);

			if (Util.Empty(keyStoreCertDigest)) {
				boolean ready = false;
				if (!chooseAliasFromKeyStore) {
					// Prefix fallback: the first alias in TreeSet order that starts with the
					// configured alias, ignoring case, wins. Example: with "sig" and candidates
					// "signer-1" and "Signer-2", "Signer-2" sorts first because 'S' precedes 's'.
					if (!useFirstAlias && !aliasMatched && keyStoreAlias != null) {
						for (String certName: aliasSet) {
							if (certName.toLowerCase().startsWith(keyStoreAlias.toLowerCase())) {
								// new alias is found
								debugLog("alias fixed from "+keyStoreAlias+" -> "+certName);
								keyStoreAlias = certName;
								notifyAlias(keyStoreAlias);
								aliasMatched = true;
								break;
							}
						}
					}
					if (aliasMatched)
						ready = true;
				} else {
					// With exactly one candidate, that candidate is taken and no dialog is shown.
					if (aliasSet.size()==1) {
						String uniqueAlias = aliasSet.iterator().next();
						debugLog("LMChooseAliasFromKeyStore is censured to false, because there are only one alias");
						keyStoreAlias = uniqueAlias;
						notifyAlias(keyStoreAlias);
						ready = true;
					}
				}
				// The dialog is reached even in non-interactive mode when the alias search did not
				// settle. With zero candidates, the ChoiceCallback constructor rejects the empty
				// list with IllegalArgumentException, reported as "Error using keystore".
				if (!ready) {
					int size = certificateNames_.size();
					String[] nameList_ = new String[size];
					Certificate[] certList_ = new Certificate[size];
					for (int i=0; i<size; i++) {
						nameList_[i] = certificateNames_.get(i);
						certList_[i] = certificates_.get(i);
					}
					CertificateChoiceCallback choiceCallback
							= new CertificateChoiceCallback("Choose alias: ", nameList_, certList_,
					                                        0, false);
					Vector choiceCallbacks = new Vector();
					// Configure the callbacks
					Callback infoCallback = keystoreInfoCallback(type);
					if (infoCallback != null)
						choiceCallbacks.addElement(infoCallback);
					choiceCallbacks.addElement(choiceCallback);
					choiceCallbacks.addElement(confirmationCallback);
					// Reuses buildCallbacks and handleCallbacks so the choice dialog gets the same
					// GUI context as the password prompt.
					Callback userCallbacks[] = buildCallbacks(type, choiceCallbacks);
					handleCallbacks(userCallbacks);
					ready = true;

					// Extract input from callbacks
					if (confirmationCallback.getSelectedIndex() ==
							ConfirmationCallback.CANCEL) {

						throw new LoginCancelledException("Login cancelled");
					}

					applyChoiceCallback(choiceCallback);
				}
			}
		} catch (LoginCancelledException ce) {
			throw ce;
		} catch (UnsupportedCallbackException e) {
			LoginException le = new LoginException("CallbackHandler does not support ChoiceCallback");
			le.initCause(e);
			throw le;

		} catch (Exception e) {
			LoginException le = new LoginException("Error using keystore");
			le.initCause(e);
			throw le;

		}

		// The chain comes from the selected alias, or from the chain remembered during the digest
		// scan.
		try {
			// choose a certificate chain or fail if not available
			if (Util.Empty(keyStoreCertDigest))
				certificateChain = keyStore.getCertificateChain(keyStoreAlias);
			else {
				certificateChain = chain;
			}

			// An empty chain, or one whose first certificate is not X.509, fails with
			// FailedLoginException.
			if (certificateChain == null
					|| certificateChain.length == 0
					|| !(certificateChain[0] instanceof X509Certificate))
				throw new FailedLoginException("Unable to find X.509 certificate chain in keystore");

			// replace the contents of certificateChain[] with another X.509
			// chain created by this class through CertificateFactory
			CertificateFactory cf = Util.GetCertificateFactory();
			for (int i = 0; i < certificateChain.length; i += 1) {
				Certificate cert = certificateChain[i];
				cert = cf.generateCertificate
					(new ByteArrayInputStream(cert.getEncoded()));
				certificateChain[i] = cert;
			}
			// produces CertPath
			LinkedList certList = new LinkedList();
			for (int i = 0; i < certificateChain.length; i += 1) {
				certList.add(certificateChain[i]);
			}
			certPath = cf.generateCertPath(certList);

		} catch (KeyStoreException e) {
			LoginException le = new LoginException("Error using keystore");
			le.initCause(e);
			throw le;
		} catch (CertificateException e) {
			LoginException le = new LoginException("Error: X.509 Certificate type unavailable");
			le.initCause(e);
			throw le;
		}

		try {
			// assign the principal comes from alias
			// and assign the certificates
			X509Certificate subjectCert = (X509Certificate)certificateChain[0];
			// The principal is re-parsed from the string form of the certificate's subject DN.
			principal = new X500Principal(subjectCert.getSubjectDN().getName());
			notifyPrincipal(principal);
			notifyCertificate(subjectCert);

			// choose the private key or fail if not available
			// and assign the private key
			Key key1 = null;
			String alias1 = null;
			// With a digest, the key already found during the scan is reused. Otherwise it is
			// fetched again by the final alias, which may have come from the prompt, prefix match
			// or dialog.
			if (Util.Empty(keyStoreCertDigest)) {
				key1 = keyStore.getKey(keyStoreAlias, privateKeyPassword);
				alias1 = keyStoreAlias;
			} else {
				key1 = key;
				alias1 = alias;
			}
			if (key1 == null || !(key1 instanceof PrivateKey))
				throw new FailedLoginException("Unable to recover key from keystore");

			privateCredential = new X500PrivateCredential(subjectCert, (PrivateKey)key1, alias1);

			// Runs only after the credential is built, so a failed key recovery sends no retain
			// decision.
			postRetainIAA();
		} catch (KeyStoreException e) {
			LoginException le = new LoginException("Error using keystore");
			le.initCause(e);
			throw le;
		} catch (NoSuchAlgorithmException e) {
			LoginException le = new LoginException("Error using keystore");
			le.initCause(e);
			throw le;
		} catch (UnrecoverableKeyException e) {
			FailedLoginException fe = new FailedLoginException("Unable to recover key from keystore");
			fe.initCause(e);
			throw fe;
		} catch (CertificateException e) {
			LoginException le = new LoginException("Error handling certificate");
			le.initCause(e);
			throw le;
		} catch (ApiException e) {
			LoginException le = new LoginException(
				"Error at posting UserMandateRetainIAA to control");
			le.initCause(e);
			throw le;
		}

		// Logs the principal, the certificate and the alias, not the key.
		if (debug) {
			StringBuffer tmp = new StringBuffer();
			tmp.append("principal=");
			tmp.append(principal);
			tmp.append("\n certificate=");
			tmp.append(privateCredential.getCertificate());
			tmp.append("\n alias =");
			tmp.append(privateCredential.getAlias());
			debugLog(tmp.toString());
		}
	}

	/**
	 * Returns the leaf of the entry's chain, else its single certificate, else null on any error.
	 * The result is used only as display data for the choice dialog.
	 */
	private Certificate getCertificateForAlias(KeyStore keyStore1, String newAlias) {
		Certificate cert = null;
		try {
			Certificate chain[] = keyStore1.getCertificateChain(newAlias);
			if (chain!=null && chain.length>0)
				cert = chain[0];
			else {
				cert = keyStore1.getCertificate(newAlias);
			}

		} catch (Throwable t) {
		}
		return cert;
	}

	/**
	 * In INITIALIZED, login never succeeded, so leftovers are cleared and authentication is
	 * reported as failed.
	 */
	public boolean commit() throws LoginException {
		switch (state) {
			case STATE_INITIALIZED:
				logoutSafely();
				throw new LoginException("Authentication failed");

			case STATE_LOGIN_SUCCEEDED:
				if (populateSubject())
					return true;

				logoutSafely();
				throw new LoginException("Unable to retrieve certificates");

			case STATE_COMMITTED:
				return true;

			default:
				throw new LoginException("The login module is not initialized");
		}
	}

	/**
	 * The only place that sets COMMITTED. A read-only Subject is refused before anything is added.
	 */
	private boolean populateSubject() throws LoginException {
		if (subject.isReadOnly())
			throw new LoginException("Subject is set readonly");
		subject.getPrincipals().add(principal);
		subject.getPublicCredentials().add(certPath);
		subject.getPrivateCredentials().add(privateCredential);
		state = STATE_COMMITTED;
		return true;
	}

	/**
	 * Returns false when this module has nothing to undo, and true after removing what login or
	 * commit produced.
	 */
	public boolean abort() throws LoginException {
		switch (state) {
			case STATE_UNINITIALIZED:
				return false;

			case STATE_INITIALIZED:
				return false;

			case STATE_LOGIN_SUCCEEDED:
				logoutSafely();
				return true;

			case STATE_COMMITTED:
				logoutSafely();
				return true;

			default:
				return false;
		}
	}

	/**
	 * Removes credentials only after commit. Other initialised states return false, and
	 * UNINITIALIZED is rejected.
	 */
	public boolean logout() throws LoginException {
		if (debug) debugLog("Entering logout "+state);
		switch (state) {
			case STATE_UNINITIALIZED:
				throw new LoginException("The login module is not initialized");

			case STATE_COMMITTED:
				logoutSafely();
				return true;

			default:
				return false;
		}
	}

	/**
	 * Turns any unchecked failure in logoutInternal, such as a null keyStore when login stopped
	 * early, into a LoginException that keeps the cause.
	 */
	private void logoutSafely() throws LoginException {
		try {
			logoutInternal();
		} catch (LoginException le) {
			throw le;
		} catch (Exception e) {
			LoginException le = new LoginException(e.getMessage());
			le.initCause(e);
			throw le;
		}
	}

	/**
	 * Logs out of the provider first, then removes this module's objects from the Subject. A
	 * provider logout error is held back until the Subject is cleaned, then thrown, and in that
	 * case the state is not reset.
	 */
	private void logoutInternal() throws LoginException {
		StringBuffer tmp = new StringBuffer();
		if (debug) debugLog("Entering logoutInternal");
		LoginException firstLogoutException = null;

		Provider ksProvider = keyStore.getProvider();
		boolean isAuthProvider = false;
		// The provider check runs only when Util.IsJava5() is true.
		if (Util.IsJava5()) {
			Class currentClass = ksProvider.getClass();
			// Walks up the provider's class chain by name until the next superclass is Object.
			// Example: a class extending AuthProvider matches on the second step, while a plain
			// Provider ends at Dictionary without a match.
			for (;;) {
				if (currentClass.getName().equals("java.security.AuthProvider")) {
					isAuthProvider = true;
					break;
				} else
					if (currentClass.getSuperclass() == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {
						break;
					} else {
						currentClass = currentClass.getSuperclass();
					}
			}
			if (isAuthProvider) {
				try {
					// After a match, currentClass is AuthProvider, and its logout method is
					// invoked on the provider instance.
					java.lang.reflect.Method logout = currentClass.getMethod("logout", (Class[]) null);
					logout.invoke(ksProvider, (Object[]) null);
					if (debug) debugLog("logged out of KeyStore AuthProvider");
				} catch (Throwable t) {
					LoginException tle = new LoginException(t.getMessage());
					tle.initCause(t);
					firstLogoutException = tle;
				}
			}
		}

		if (!isAuthProvider) {
			if (debug) debugLog("logoutInternal: LMKeyStore="+keyStore.getClass().getName());

			// Pkcs11KeyStore
			String pkcs11KeyStoreClassName = "telvilia.bale.pkcs11.crypto.Pkcs11TokenKeyStore";
			// Exact class-name comparison, so subclasses of that keystore are not logged out here.
			if (keyStore.getClass().getName().equals(pkcs11KeyStoreClassName)) {
				try {
					java.lang.reflect.Method logout = keyStore.getClass().getMethod("logout", (Class[]) null);
					logout.invoke(keyStore, (Object[]) null);
					if (debug) debugLog("logged out of KeyStore Pkcs11TokenKeyStore");
				} catch (Throwable t) {
					LoginException tle = new LoginException(t.getMessage());
					tle.initCause(t);
					firstLogoutException = tle;
				}
			}
		}

		// A read-only Subject keeps its principal and CertPath. The matching private credential is
		// still destroyed through Destroyable, the state is reset, and the method always ends with
		// an exception.
		if (subject.isReadOnly()) {
			principal = null;
			certPath = null;
			state = STATE_INITIALIZED;

			Iterator it = subject.getPrivateCredentials().iterator();
			while (it.hasNext()) {
				Object cred = it.next();
				if (privateCredential.equals(cred)) {
					privateCredential = null;
					try {
						((Destroyable)cred).destroy();
						if (debug) debugLog("Destroyed private credential, "+ cred.getClass().getName());
					} catch (DestroyFailedException e) {
						tmp.setLength(0);
						tmp.append("Unable to destroy private credential, ");
						tmp.append(cred.getClass().getName());
						LoginException le = new LoginException(tmp.toString());
						le.initCause(e);
						throw le;
					}
					break;
				}
			}

			tmp.setLength(0);
			tmp.append("Unable to remove Principal (");
			tmp.append("X500Principal ");
			tmp.append(") and public credential (certificatepath) ");
			tmp.append("from read-only Subject");
			throw new LoginException(tmp.toString());
		}

		// Each object is removed and its field nulled, so a second logout finds nothing to remove.
		if (principal != null) {
			subject.getPrincipals().remove(principal);
			principal = null;
		}

		if (certPath != null) {
			subject.getPublicCredentials().remove(certPath);
			certPath = null;
		}

		if (privateCredential != null) {
			subject.getPrivateCredentials().remove(privateCredential);
			privateCredential = null;
		}

		if (firstLogoutException != null)
			throw firstLogoutException;
		state = STATE_INITIALIZED;
	}

	/**
	 * A null argument writes an empty line, which loadOptions uses as a separator around its dump.
	 */
	private void debugLog(String s) {
		if (s==null) {
			log.debug("");
		}
		else {
			log.debug(s);
		}
	}

	/**
	 * Returns the key itself when the bundle is missing or lacks the key. For example, "Keystore
	 * alias: " is shown verbatim if the bundle has no such entry.
	 */
	private static String getMessage(String key) {
		String result = key;
		try {
			if (messages!=null)
				result = messages.getString(key);
		} catch (NullPointerException e) {
		} catch (RuntimeException e) {
		}
		return result;
	}

	static java.lang.Class objectClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so callers need no checked
	 * exception.
	 */
	static java.lang.Class classForName(String s) {
		java.lang.Class c;
		try {
			c = java.lang.Class.forName(s);
		} catch (java.lang.ClassNotFoundException t) {
			throw new NoClassDefFoundError(t.getMessage());
		}
		return c;
	}

	/**
	 * A <code>ChoiceCallback</code> used to display a list of
	 * alias names together with their certificates.
	 */
	public static class CertificateChoiceCallback extends ChoiceCallback {

		/**
		 * Index-parallel to the choices, so a GUI handler can show the certificate behind each
		 * alias.
		 */
		private Certificate[] certificates;

		/**
		 * Rejects a certificate array that is null or differs in length from the choices.
		 */
		public CertificateChoiceCallback(String messageText,
		                                 String[] choiceSelections,
		                                 Certificate[] certificates,
		                                 int choiceNumber, boolean zeroPermitted) {

			super(messageText, choiceSelections, choiceNumber, zeroPermitted);
			if (certificates == null || certificates.length != choiceSelections.length)
				throw new IllegalArgumentException();
			this.certificates = certificates;
		}

		/**
		 * Builds the callback without certificates, so getCertificates returns null.
		 */
		public CertificateChoiceCallback(String messageText,
		                                 String[] choiceSelections,
		                                 int choiceNumber, boolean zeroPermitted) {

			super(messageText, choiceSelections, choiceNumber, zeroPermitted);
		}

		public Certificate[] getCertificates() {
			return certificates;
		}
	}

	/**
	 * Subclasses PasswordCallback only as a marker for the device prompt. Because
	 * applyKeystorePassword still reads it, a handler that sets no password yields an empty
	 * keystore password.
	 */
	public static class LoginProtectedAuthenticationPathCallback extends PasswordCallback {

		public LoginProtectedAuthenticationPathCallback(String prompt, boolean echoOn) { super(prompt, echoOn); }

	}

	/**
	 * Marks the optional private-key password field, separate from the keystore password callback.
	 */
	public static class LoginPKPasswordCallback extends PasswordCallback {

		public LoginPKPasswordCallback(String prompt, boolean echoOn) { super(prompt, echoOn); }

	}

	public static class LoginKSPasswordCallback extends PasswordCallback {

		public LoginKSPasswordCallback(String prompt, boolean echoOn) { super(prompt, echoOn); }

	}

	/**
	 * Marks the line that shows the certificate subject appended by buildCallbacks.
	 */
	public static class LoginTextOutputCallbackUserName extends TextOutputCallback {

		public LoginTextOutputCallbackUserName(int messageType, String message) { super(messageType, message); }
	}

	/**
	 * Marks the header built from the model's keystore name.
	 */
	public static class LoginTextOutputCallbackKeyStoreName extends TextOutputCallback {

		public LoginTextOutputCallbackKeyStoreName(int messageType, String message) { super(messageType, message); }
	}

	public static class LoginNameCallback extends NameCallback {

		public LoginNameCallback(String prompt) {
			super(prompt);
		}

		/**
		 * Pre-fills the alias prompt with the configured alias.
		 */
		public LoginNameCallback(String prompt, String defaultName) {
		  super(prompt, defaultName);
		}
	}
}
