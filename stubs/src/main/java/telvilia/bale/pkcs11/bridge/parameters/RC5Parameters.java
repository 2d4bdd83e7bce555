/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.parameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import telvilia.bale.pkcs11.bridge.TokenException;

/** CK_RC5_PARAMS: word size in bytes and number of rounds, two CK_ULONGs. */
public class RC5Parameters implements Parameters {

  protected long wordSize;

  protected long rounds;

  public RC5Parameters(long wordSize, long rounds) {
    this.wordSize = wordSize;
    this.rounds = rounds;
  }

  public iaik.pkcs.pkcs11.parameters.Parameters toIaik() throws TokenException {
    ByteBuffer buffer = ByteBuffer.allocate(2 * RC2Parameters.ULONG_SIZE).order(ByteOrder.nativeOrder());
    RC2Parameters.putUlong(buffer, wordSize);
    RC2Parameters.putUlong(buffer, rounds);
    return new iaik.pkcs.pkcs11.parameters.OpaqueParameters(buffer.array());
  }
}
