/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

/** Information about a session (CK_SESSION_INFO). */
public class SessionInfo {

  protected final iaik.pkcs.pkcs11.SessionInfo info;

  SessionInfo(iaik.pkcs.pkcs11.SessionInfo info) {
    this.info = info;
  }

  public State getState() {
    return new State(info.getState());
  }

  public boolean isRwSession() {
    return info.isRwSession();
  }

  public boolean isSerialSession() {
    return info.isSerialSession();
  }

  public String toString() {
    return info.toString();
  }
}
