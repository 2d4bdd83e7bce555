/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

/** The state of a session (CKS_...). */
public class State {

  public static final State RO_PUBLIC_SESSION = new State(iaik.pkcs.pkcs11.State.RO_PUBLIC_SESSION);

  public static final State RO_USER_FUNCTIONS = new State(iaik.pkcs.pkcs11.State.RO_USER_FUNCTIONS);

  public static final State RW_PUBLIC_SESSION = new State(iaik.pkcs.pkcs11.State.RW_PUBLIC_SESSION);

  public static final State RW_USER_FUNCTIONS = new State(iaik.pkcs.pkcs11.State.RW_USER_FUNCTIONS);

  public static final State RW_SO_FUNCTIONS = new State(iaik.pkcs.pkcs11.State.RW_SO_FUNCTIONS);

  protected final iaik.pkcs.pkcs11.State state;

  State(iaik.pkcs.pkcs11.State state) {
    this.state = state;
  }

  public boolean equals(java.lang.Object other) {
    return (other instanceof State) && ((State) other).state.equals(state);
  }

  public int hashCode() {
    return state.hashCode();
  }

  public String toString() {
    return state.toString();
  }
}
