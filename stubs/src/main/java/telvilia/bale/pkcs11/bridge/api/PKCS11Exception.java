/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.api;

import telvilia.bale.pkcs11.bridge.TokenException;

/** A PKCS#11 call that returned an error code (CKR_...). */
public class PKCS11Exception extends TokenException {

  protected long errorCode;

  public PKCS11Exception(long errorCode, Exception original) {
    super(original != null && original.getMessage() != null ? original.getMessage()
        : "CKR 0x" + Long.toHexString(errorCode), original);
    this.errorCode = errorCode;
  }

  public long getErrorCode() {
    return errorCode;
  }
}
