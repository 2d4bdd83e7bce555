/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.api;

/**
 * The native side of the wrapper. Here it is the JDK's own PKCS#11 bridge, whose library cannot
 * be unloaded; what can be undone is the initialization of the modules.
 */
public class PKCS11Impl {

  /** Finalizes every module this wrapper initialized and has not finalized yet. */
  public static void EnsureUnlinkedAndFinalized() {
    telvilia.bale.pkcs11.bridge.Module.FinalizeAll();
  }
}
