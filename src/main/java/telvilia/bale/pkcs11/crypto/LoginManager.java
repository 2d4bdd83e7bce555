package telvilia.bale.pkcs11.crypto;

import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.TokenException;

/**
 * This interface represents the login supervisor 
 */
public interface LoginManager 
{
    /** Login user */
    void loginUser(TokenManager tokenManager, Session session, char[] userPIN) throws TokenException, Pkcs11AuthenticationCancelledException, Pkcs11AuthenticationException;
    /** Logout */
    public void logout(TokenManager tokenManager, Session session) throws TokenException;
    /** Set User PIN */
    public void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin, char[] newPin) throws TokenException, Pkcs11AuthenticationCancelledException, Pkcs11AuthenticationException;
}
