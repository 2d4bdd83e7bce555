/*
 * Abstract key spec that carries a TokenManager and two session choices, read-only versus
 * read-write and user versus public, which subclasses read through getters. The constructor
 * refuses a null manager.
 */
package telvilia.bale.pkcs11.crypto.spec;

import java.security.spec.KeySpec;

import telvilia.bale.pkcs11.crypto.TokenManager;

public abstract class Pkcs11Spec implements KeySpec {
	public static boolean USE_READ_ONLY_SESSION = true;
	/**
	 * Derived once at class initialization, so later assignments to USE_READ_ONLY_SESSION leave it
	 * unchanged.
	 */
	public static boolean USE_READ_WRITE_SESSION = !USE_READ_ONLY_SESSION;
	public static boolean USE_USER_SESSION = true;
	public static boolean USE_PUBLIC_SESSION = !USE_USER_SESSION;
	
	protected TokenManager tokenManager;
	protected boolean useROSession;
	protected boolean useUserSession;

	public Pkcs11Spec(TokenManager tm, boolean useROSession, boolean useUserSession) {
		if (tm==null) {
			throw new NullPointerException("null tokenmanager");
		} else {
			this.tokenManager = tm;
			this.useROSession = useROSession;
			this.useUserSession = useUserSession;
			
		}
	}

	public TokenManager getTokenManager() {
		return tokenManager;
	}
	
	public boolean isUseROSession() {
		return this.useROSession;
	}

	public boolean isUseUserSession() {
		return this.useUserSession;
	}
}
