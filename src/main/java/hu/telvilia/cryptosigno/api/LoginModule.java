package hu.telvilia.cryptosigno.api;

/**
 * Base of the API's JAAS login modules.
 */
public abstract class LoginModule implements javax.security.auth.spi.LoginModule {

	/**
	 * True when the module logs in to a token (a security device) rather than a key store file.
	 */
	public abstract boolean isToken();
}
