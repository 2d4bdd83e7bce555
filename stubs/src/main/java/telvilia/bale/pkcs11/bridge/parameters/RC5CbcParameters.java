/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.parameters;

import telvilia.bale.pkcs11.bridge.TokenException;

/** CK_RC5_CBC_PARAMS: word size, rounds and an IV that the structure holds by pointer. */
public class RC5CbcParameters extends RC5Parameters {

  protected byte[] iv;

  public RC5CbcParameters(long wordSize, long rounds, byte[] iv) {
    super(wordSize, rounds);
    this.iv = iv;
  }

  public iaik.pkcs.pkcs11.parameters.Parameters toIaik() throws TokenException {
    throw new TokenException("CK_RC5_CBC_PARAMS holds its IV by pointer, which the JDK's native "
        + "PKCS#11 bridge cannot pass");
  }
}
