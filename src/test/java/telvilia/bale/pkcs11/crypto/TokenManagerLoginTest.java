package telvilia.bale.pkcs11.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import telvilia.bale.pkcs11.SoftHsmToken;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.State;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.crypto.gui.PasswordInputType;

/** Provider set-up from its properties, and the user login through the login manager. */
public class TokenManagerLoginTest {

  @Test
  public void providerSetUpFromPropertiesFindsTheTokenAndLogsIn() throws Exception {
    Pkcs11Provider provider = SoftHsmToken.provider();
    TokenManager tm = provider.getTokenManager();
    assertEquals(SoftHsmToken.slotId(), tm.getSlot().getSlotID());
    assertEquals(SoftHsmToken.LABEL, tm.getToken().getTokenInfo().getLabel().trim());

    Session session = tm.getSession(false);
    try {
      tm.makeAuthorizedSession(session, null);
      assertEquals(State.RO_USER_FUNCTIONS, session.getSessionInfo().getState());
    } finally {
      tm.disposeSession(session);
    }
  }

  @Test
  public void aWrongPinIsRefused() throws Exception {
    TokenManager tm = SoftHsmToken.provider().getTokenManager();
    Session session = tm.getSession(false);
    try {
      try {
        session.logout();
      } catch (TokenException notLoggedIn) {
        // the token's login is shared by all sessions; it may not be logged in yet
      }
      try {
        new DefaultLoginManager().loginUser(tm, session, "999999".toCharArray());
        fail("a wrong PIN was accepted");
      } catch (Pkcs11IncorrectPINException expected) {
        assertTrue(expected.getMessage().indexOf("PIN Incorrect") >= 0);
      }
      assertEquals(State.RO_PUBLIC_SESSION, session.getSessionInfo().getState());
    } finally {
      tm.disposeSession(session);
    }
  }

  /** A PIN dialog stand-in that gives the same wrong PIN every time it is asked. */
  private static final class WrongPin implements PasswordInputType {
    public char[] promptForPassword() {
      return "999999".toCharArray();
    }

    public void setCancelAllowed(boolean cancelAllowed) {
    }

    public boolean isCancelAllowed() {
      return true;
    }

    public void setPromptObject(Object promptObject) {
    }

    public void setLoginRequiredForObject(Object loginObject) {
    }
  }

  @Test
  public void aPinChangeWithAWrongCurrentPinOnEveryAttemptIsRefused() throws Exception {
    TokenManager tm = SoftHsmToken.provider().getTokenManager();
    Session session = tm.getSession(true);
    try {
      try {
        session.logout();
      } catch (TokenException notLoggedIn) {
        // the token's login is shared by all sessions; it may not be logged in yet
      }
      DefaultLoginManager lm = new DefaultLoginManager();
      lm.setPasswordInputComponent(new WrongPin());
      try {
        lm.setUserPIN(tm, session, null, "654321".toCharArray());
        fail("a PIN change with a wrong current PIN passed");
      } catch (Pkcs11IncorrectPINException expected) {
      }
      assertEquals(State.RW_PUBLIC_SESSION, session.getSessionInfo().getState());
    } finally {
      tm.disposeSession(session);
    }
  }
}
