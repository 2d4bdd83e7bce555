/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/** What a mechanism does on a token (CK_MECHANISM_INFO): key size range and CKF_ flags. */
public class MechanismInfo {

  protected long minKeySize;

  protected long maxKeySize;

  protected long flags;

  public MechanismInfo() {
  }

  MechanismInfo(iaik.pkcs.pkcs11.MechanismInfo info) {
    minKeySize = info.getMinKeySize();
    maxKeySize = info.getMaxKeySize();
    setHw(info.isHw());
    setEncrypt(info.isEncrypt());
    setDecrypt(info.isDecrypt());
    setDigest(info.isDigest());
    setSign(info.isSign());
    setSignRecover(info.isSignRecover());
    setVerify(info.isVerify());
    setVerifyRecover(info.isVerifyRecover());
    setGenerate(info.isGenerate());
    setGenerateKeyPair(info.isGenerateKeyPair());
    setWrap(info.isWrap());
    setUnwrap(info.isUnwrap());
    setDerive(info.isDerive());
  }

  public long getMinKeySize() {
    return minKeySize;
  }

  public long getMaxKeySize() {
    return maxKeySize;
  }

  public void setMinKeySize(long minKeySize) {
    this.minKeySize = minKeySize;
  }

  public void setMaxKeySize(long maxKeySize) {
    this.maxKeySize = maxKeySize;
  }

  protected void setFlag(long flag, boolean on) {
    flags = on ? (flags | flag) : (flags & ~flag);
  }

  public boolean isHw() {
    return (flags & PKCS11Constants.CKF_HW) != 0L;
  }

  public void setHw(boolean on) {
    setFlag(PKCS11Constants.CKF_HW, on);
  }

  public boolean isEncrypt() {
    return (flags & PKCS11Constants.CKF_ENCRYPT) != 0L;
  }

  public void setEncrypt(boolean on) {
    setFlag(PKCS11Constants.CKF_ENCRYPT, on);
  }

  public boolean isDecrypt() {
    return (flags & PKCS11Constants.CKF_DECRYPT) != 0L;
  }

  public void setDecrypt(boolean on) {
    setFlag(PKCS11Constants.CKF_DECRYPT, on);
  }

  public boolean isDigest() {
    return (flags & PKCS11Constants.CKF_DIGEST) != 0L;
  }

  public void setDigest(boolean on) {
    setFlag(PKCS11Constants.CKF_DIGEST, on);
  }

  public boolean isSign() {
    return (flags & PKCS11Constants.CKF_SIGN) != 0L;
  }

  public void setSign(boolean on) {
    setFlag(PKCS11Constants.CKF_SIGN, on);
  }

  public boolean isSignRecover() {
    return (flags & PKCS11Constants.CKF_SIGN_RECOVER) != 0L;
  }

  public void setSignRecover(boolean on) {
    setFlag(PKCS11Constants.CKF_SIGN_RECOVER, on);
  }

  public boolean isVerify() {
    return (flags & PKCS11Constants.CKF_VERIFY) != 0L;
  }

  public void setVerify(boolean on) {
    setFlag(PKCS11Constants.CKF_VERIFY, on);
  }

  public boolean isVerifyRecover() {
    return (flags & PKCS11Constants.CKF_VERIFY_RECOVER) != 0L;
  }

  public void setVerifyRecover(boolean on) {
    setFlag(PKCS11Constants.CKF_VERIFY_RECOVER, on);
  }

  public boolean isGenerate() {
    return (flags & PKCS11Constants.CKF_GENERATE) != 0L;
  }

  public void setGenerate(boolean on) {
    setFlag(PKCS11Constants.CKF_GENERATE, on);
  }

  public boolean isGenerateKeyPair() {
    return (flags & PKCS11Constants.CKF_GENERATE_KEY_PAIR) != 0L;
  }

  public void setGenerateKeyPair(boolean on) {
    setFlag(PKCS11Constants.CKF_GENERATE_KEY_PAIR, on);
  }

  public boolean isWrap() {
    return (flags & PKCS11Constants.CKF_WRAP) != 0L;
  }

  public void setWrap(boolean on) {
    setFlag(PKCS11Constants.CKF_WRAP, on);
  }

  public boolean isUnwrap() {
    return (flags & PKCS11Constants.CKF_UNWRAP) != 0L;
  }

  public void setUnwrap(boolean on) {
    setFlag(PKCS11Constants.CKF_UNWRAP, on);
  }

  public boolean isDerive() {
    return (flags & PKCS11Constants.CKF_DERIVE) != 0L;
  }

  public void setDerive(boolean on) {
    setFlag(PKCS11Constants.CKF_DERIVE, on);
  }

  /**
   * True if this mechanism has every feature that the required one names: all its flags, and
   * a key size range that covers the required sizes (a required size of 0 asks nothing).
   */
  public boolean supports(MechanismInfo required) {
    if (required.minKeySize != 0L && required.minKeySize < minKeySize) {
      return false;
    }
    if (required.maxKeySize != 0L && required.maxKeySize > maxKeySize) {
      return false;
    }
    return (required.flags & flags) == required.flags;
  }

  /** The union of this and the other: all flags of both, and the key size range covering both. */
  public MechanismInfo or(MechanismInfo other) {
    MechanismInfo result = new MechanismInfo();
    result.flags = flags | other.flags;
    boolean thisEmpty = (flags == 0L && minKeySize == 0L && maxKeySize == 0L);
    boolean otherEmpty = (other.flags == 0L && other.minKeySize == 0L && other.maxKeySize == 0L);
    if (thisEmpty) {
      result.minKeySize = other.minKeySize;
      result.maxKeySize = other.maxKeySize;
    } else if (otherEmpty) {
      result.minKeySize = minKeySize;
      result.maxKeySize = maxKeySize;
    } else {
      result.minKeySize = Math.min(minKeySize, other.minKeySize);
      result.maxKeySize = Math.max(maxKeySize, other.maxKeySize);
    }
    return result;
  }

  public boolean equals(java.lang.Object other) {
    if (!(other instanceof MechanismInfo)) {
      return false;
    }
    MechanismInfo o = (MechanismInfo) other;
    return o.flags == flags && o.minKeySize == minKeySize && o.maxKeySize == maxKeySize;
  }

  public int hashCode() {
    return (int) (flags ^ minKeySize ^ maxKeySize);
  }

  public String toString() {
    return "Minimum Key-Size: " + minKeySize + ", Maximum Key-Size: " + maxKeySize
        + ", Flags: 0x" + Long.toHexString(flags);
  }
}
