/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.parameters;

import telvilia.bale.pkcs11.bridge.Mechanism;

/** CK_RSA_PKCS_PSS_PARAMS: hash mechanism, mask generation function (CKG_MGF1_...) and salt length. */
public class RSAPkcsPssParameters implements Parameters {

  protected Mechanism hashAlgorithm;

  protected long maskGenerationFunction;

  protected long saltLength;

  public RSAPkcsPssParameters(Mechanism hashAlgorithm, long maskGenerationFunction, long saltLength) {
    this.hashAlgorithm = hashAlgorithm;
    this.maskGenerationFunction = maskGenerationFunction;
    this.saltLength = saltLength;
  }

  public iaik.pkcs.pkcs11.parameters.Parameters toIaik() {
    return new iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters(
        hashAlgorithm.getMechanismCode(), maskGenerationFunction, saltLength);
  }
}
