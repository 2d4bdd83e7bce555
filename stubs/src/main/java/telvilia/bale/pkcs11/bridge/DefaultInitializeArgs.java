/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

/** Arguments of C_Initialize. Mutex callbacks are not supported by the native bridge. */
public class DefaultInitializeArgs {

  protected boolean libraryCantCreateOsThreads;

  protected boolean osLockingOk;

  protected java.lang.Object reserved;

  public DefaultInitializeArgs() {
    this(null, false, true);
  }

  public DefaultInitializeArgs(java.lang.Object mutexHandler, boolean libraryCantCreateOsThreads,
      boolean osLockingOk) {
    this.libraryCantCreateOsThreads = libraryCantCreateOsThreads;
    this.osLockingOk = osLockingOk;
  }

  public void setReserved(java.lang.Object reserved) {
    this.reserved = reserved;
  }

  iaik.pkcs.pkcs11.DefaultInitializeArgs toIaik() {
    iaik.pkcs.pkcs11.DefaultInitializeArgs args = new iaik.pkcs.pkcs11.DefaultInitializeArgs(null,
        libraryCantCreateOsThreads, osLockingOk);
    args.setReserved(reserved);
    return args;
  }
}
