/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

/** The token in a slot. */
public class Token {

  public static final boolean SERIAL_SESSION = iaik.pkcs.pkcs11.Token.SessionType.SERIAL_SESSION;

  public static final boolean RW_SESSION = iaik.pkcs.pkcs11.Token.SessionReadWriteBehavior.RW_SESSION;

  public static final boolean RO_SESSION = iaik.pkcs.pkcs11.Token.SessionReadWriteBehavior.RO_SESSION;

  protected final Slot slot;

  protected final iaik.pkcs.pkcs11.Token token;

  Token(Slot slot, iaik.pkcs.pkcs11.Token token) {
    this.slot = slot;
    this.token = token;
  }

  public Slot getSlot() {
    return slot;
  }

  public TokenInfo getTokenInfo() throws TokenException {
    try {
      return new TokenInfo(token.getTokenInfo());
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
  }

  public Mechanism[] getMechanismList() throws TokenException {
    try {
      iaik.pkcs.pkcs11.Mechanism[] list = token.getMechanismList();
      Mechanism[] mechanisms = new Mechanism[list.length];
      for (int i = 0; i < list.length; i++) {
        mechanisms[i] = new Mechanism(list[i].getMechanismCode());
      }
      return mechanisms;
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
  }

  public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    try {
      return new MechanismInfo(token.getMechanismInfo(new iaik.pkcs.pkcs11.Mechanism(mechanism.getMechanismCode())));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
  }

  /** Opens a session; the notification callback is not supported by the native bridge and is ignored. */
  public Session openSession(boolean serialSession, boolean rwSession, java.lang.Object application,
      java.lang.Object notify) throws TokenException {
    try {
      return new Session(this, token.openSession(serialSession, rwSession, application, null));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
  }

  public boolean equals(java.lang.Object other) {
    return (other instanceof Token) && ((Token) other).token.equals(token);
  }

  public int hashCode() {
    return token.hashCode();
  }

  public String toString() {
    return token.toString();
  }
}
