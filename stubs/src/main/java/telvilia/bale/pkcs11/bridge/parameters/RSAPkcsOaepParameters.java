/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.parameters;

import telvilia.bale.pkcs11.bridge.Mechanism;

/** CK_RSA_PKCS_OAEP_PARAMS: hash mechanism, mask generation function, source and its data. */
public class RSAPkcsOaepParameters implements Parameters {

  protected Mechanism hashAlgorithm;

  protected long maskGenerationFunction;

  protected long source;

  protected byte[] sourceData;

  public RSAPkcsOaepParameters(Mechanism hashAlgorithm, long maskGenerationFunction, long source,
      byte[] sourceData) {
    this.hashAlgorithm = hashAlgorithm;
    this.maskGenerationFunction = maskGenerationFunction;
    this.source = source;
    this.sourceData = sourceData;
  }

  public iaik.pkcs.pkcs11.parameters.Parameters toIaik() {
    return new iaik.pkcs.pkcs11.parameters.RSAPkcsOaepParameters(
        hashAlgorithm.getMechanismCode(), maskGenerationFunction, source, sourceData);
  }
}
