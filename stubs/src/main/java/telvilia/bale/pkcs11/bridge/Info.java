/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

/** Information about a module (CK_INFO). */
public class Info {

  protected final iaik.pkcs.pkcs11.Info info;

  Info(iaik.pkcs.pkcs11.Info info) {
    this.info = info;
  }

  public String getLibraryDescription() {
    return info.getLibraryDescription();
  }

  public String getManufacturerID() {
    return info.getManufacturerID();
  }

  public String toString() {
    return info.toString();
  }
}
