/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

/** Information about a slot (CK_SLOT_INFO). */
public class SlotInfo {

  protected final iaik.pkcs.pkcs11.SlotInfo info;

  SlotInfo(iaik.pkcs.pkcs11.SlotInfo info) {
    this.info = info;
  }

  public String getSlotDescription() {
    return info.getSlotDescription();
  }

  public String getManufacturerID() {
    return info.getManufacturerID();
  }

  public boolean isTokenPresent() {
    return info.isTokenPresent();
  }

  public boolean isRemovableDevice() {
    return info.isRemovableDevice();
  }

  public boolean isHwSlot() {
    return info.isHwSlot();
  }

  public String toString() {
    return info.toString();
  }
}
