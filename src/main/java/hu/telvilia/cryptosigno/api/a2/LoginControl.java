package hu.telvilia.cryptosigno.api.a2;

import javax.security.auth.login.LoginException;

/**
 * This is the interface for login control.
 */

public interface LoginControl {

    /**
     * Failures of both forced operations are reported only as LoginException.
     */
    public void     forcedLogout() throws LoginException;
    public void     forcedLogin() throws LoginException;
    public boolean  isLoggedIn();
}
