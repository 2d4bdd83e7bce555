/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.parameters;

/** CK_RC2_PARAMS: the effective number of key bits, a single CK_ULONG. */
public class RC2Parameters implements Parameters {

  protected long effectiveBits;

  public RC2Parameters(long effectiveBits) {
    this.effectiveBits = effectiveBits;
  }

  public iaik.pkcs.pkcs11.parameters.Parameters toIaik() {
    // the served wrapper passes this class's value as one CK_ULONG, which is CK_RC2_PARAMS
    return new iaik.pkcs.pkcs11.parameters.MacGeneralParameters(effectiveBits);
  }

  /** A CK_ULONG in the machine's byte order, as the native structures hold it. */
  protected static void putUlong(java.nio.ByteBuffer buffer, long value) {
    if (ULONG_SIZE == 8) {
      buffer.putLong(value);
    } else {
      buffer.putInt((int) value);
    }
  }

  /** Size of a native CK_ULONG (unsigned long: 8 bytes on 64-bit Unix, 4 elsewhere). */
  protected static final int ULONG_SIZE =
      (System.getProperty("os.arch", "").indexOf("64") >= 0
       && System.getProperty("os.name", "").toLowerCase().indexOf("windows") < 0) ? 8 : 4;
}
