/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

/** A slot of a module. */
public class Slot {

  protected final Module module;

  protected final iaik.pkcs.pkcs11.Slot slot;

  Slot(Module module, iaik.pkcs.pkcs11.Slot slot) {
    this.module = module;
    this.slot = slot;
  }

  public Module getModule() {
    return module;
  }

  public long getSlotID() {
    return slot.getSlotID();
  }

  public SlotInfo getSlotInfo() throws TokenException {
    try {
      return new SlotInfo(slot.getSlotInfo());
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
  }

  /** The token in this slot, or null if there is none. */
  public Token getToken() throws TokenException {
    try {
      iaik.pkcs.pkcs11.Token token = slot.getToken();
      return (token == null) ? null : new Token(this, token);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
  }

  public boolean equals(java.lang.Object other) {
    return (other instanceof Slot) && ((Slot) other).slot.equals(slot);
  }

  public int hashCode() {
    return slot.hashCode();
  }

  public String toString() {
    return slot.toString();
  }
}
