/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

/** Information about a token (CK_TOKEN_INFO). */
public class TokenInfo {

  protected final iaik.pkcs.pkcs11.TokenInfo info;

  TokenInfo(iaik.pkcs.pkcs11.TokenInfo info) {
    this.info = info;
  }

  public String getLabel() {
    return info.getLabel();
  }

  public String getManufacturerID() {
    return info.getManufacturerID();
  }

  public String getModel() {
    return info.getModel();
  }

  public String getSerialNumber() {
    return info.getSerialNumber();
  }

  public long getMaxSessionCount() {
    return info.getMaxSessionCount();
  }

  public long getSessionCount() {
    return info.getSessionCount();
  }

  public long getMaxRwSessionCount() {
    return info.getMaxRwSessionCount();
  }

  public long getRwSessionCount() {
    return info.getRwSessionCount();
  }

  public long getMaxPinLen() {
    return info.getMaxPinLen();
  }

  public long getMinPinLen() {
    return info.getMinPinLen();
  }

  public long getTotalPublicMemory() {
    return info.getTotalPublicMemory();
  }

  public long getFreePublicMemory() {
    return info.getFreePublicMemory();
  }

  public long getTotalPrivateMemory() {
    return info.getTotalPrivateMemory();
  }

  public long getFreePrivateMemory() {
    return info.getFreePrivateMemory();
  }

  public java.util.Date getTime() {
    return info.getTime();
  }

  public boolean isWriteProtected() {
    return info.isWriteProtected();
  }

  public boolean isLoginRequired() {
    return info.isLoginRequired();
  }

  public boolean isUserPinInitialized() {
    return info.isUserPinInitialized();
  }

  public boolean isClockOnToken() {
    return info.isClockOnToken();
  }

  public boolean isProtectedAuthenticationPath() {
    return info.isProtectedAuthenticationPath();
  }

  public boolean isTokenInitialized() {
    return info.isTokenInitialized();
  }

  public boolean isSecondaryAuthentication() {
    return info.isSecondaryAuthentication();
  }

  public boolean isUserPinCountLow() {
    return info.isUserPinCountLow();
  }

  public boolean isUserPinFinalTry() {
    return info.isUserPinFinalTry();
  }

  public boolean isUserPinLocked() {
    return info.isUserPinLocked();
  }

  public boolean isUserPinToBeChanged() {
    return info.isUserPinToBeChanged();
  }

  public boolean isSoPinCountLow() {
    return info.isSoPinCountLow();
  }

  public boolean isSoPinFinalTry() {
    return info.isSoPinFinalTry();
  }

  public boolean isSoPinLocked() {
    return info.isSoPinLocked();
  }

  public boolean isSoPinToBeChanged() {
    return info.isSoPinToBeChanged();
  }

  public boolean hasRandomNumberGenerator() {
    return info.isRNG();
  }

  public String getHardwareVersion() {
    return String.valueOf(info.getHardwareVersion());
  }

  public String getFirmwareVersion() {
    return String.valueOf(info.getFirmwareVersion());
  }

  public boolean equals(java.lang.Object other) {
    return (other instanceof TokenInfo) && ((TokenInfo) other).info.equals(info);
  }

  public int hashCode() {
    return info.hashCode();
  }

  public String toString() {
    return info.toString();
  }
}
