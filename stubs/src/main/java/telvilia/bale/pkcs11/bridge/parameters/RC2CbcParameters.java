/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.parameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** CK_RC2_CBC_PARAMS: effective key bits (CK_ULONG) followed by an 8-byte IV. */
public class RC2CbcParameters extends RC2Parameters {

  protected byte[] iv;

  public RC2CbcParameters(long effectiveBits, byte[] iv) {
    super(effectiveBits);
    this.iv = iv;
  }

  public iaik.pkcs.pkcs11.parameters.Parameters toIaik() {
    ByteBuffer buffer = ByteBuffer.allocate(ULONG_SIZE + 8).order(ByteOrder.nativeOrder());
    putUlong(buffer, effectiveBits);
    buffer.put(iv, 0, Math.min(8, iv.length));
    return new iaik.pkcs.pkcs11.parameters.OpaqueParameters(buffer.array());
  }
}
