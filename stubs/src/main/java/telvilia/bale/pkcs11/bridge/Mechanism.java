/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import telvilia.bale.pkcs11.bridge.parameters.Parameters;

/** A PKCS#11 mechanism (CKM_ code) with its optional parameters. */
public class Mechanism implements Cloneable {

  public static final Mechanism AES_CBC = new Mechanism(PKCS11Constants.CKM_AES_CBC);
  public static final Mechanism AES_CBC_PAD = new Mechanism(PKCS11Constants.CKM_AES_CBC_PAD);
  public static final Mechanism AES_ECB = new Mechanism(PKCS11Constants.CKM_AES_ECB);
  public static final Mechanism AES_KEY_GEN = new Mechanism(PKCS11Constants.CKM_AES_KEY_GEN);
  public static final Mechanism AES_MAC = new Mechanism(PKCS11Constants.CKM_AES_MAC);
  public static final Mechanism CAST128_CBC = new Mechanism(PKCS11Constants.CKM_CAST128_CBC);
  public static final Mechanism CAST128_CBC_PAD = new Mechanism(PKCS11Constants.CKM_CAST128_CBC_PAD);
  public static final Mechanism CAST128_ECB = new Mechanism(PKCS11Constants.CKM_CAST128_ECB);
  public static final Mechanism CAST128_KEY_GEN = new Mechanism(PKCS11Constants.CKM_CAST128_KEY_GEN);
  public static final Mechanism CAST128_MAC = new Mechanism(PKCS11Constants.CKM_CAST128_MAC);
  public static final Mechanism CAST3_CBC = new Mechanism(PKCS11Constants.CKM_CAST3_CBC);
  public static final Mechanism CAST3_CBC_PAD = new Mechanism(PKCS11Constants.CKM_CAST3_CBC_PAD);
  public static final Mechanism CAST3_ECB = new Mechanism(PKCS11Constants.CKM_CAST3_ECB);
  public static final Mechanism CAST3_KEY_GEN = new Mechanism(PKCS11Constants.CKM_CAST3_KEY_GEN);
  public static final Mechanism CAST3_MAC = new Mechanism(PKCS11Constants.CKM_CAST3_MAC);
  public static final Mechanism CAST_CBC = new Mechanism(PKCS11Constants.CKM_CAST_CBC);
  public static final Mechanism CAST_CBC_PAD = new Mechanism(PKCS11Constants.CKM_CAST_CBC_PAD);
  public static final Mechanism CAST_ECB = new Mechanism(PKCS11Constants.CKM_CAST_ECB);
  public static final Mechanism CAST_KEY_GEN = new Mechanism(PKCS11Constants.CKM_CAST_KEY_GEN);
  public static final Mechanism CAST_MAC = new Mechanism(PKCS11Constants.CKM_CAST_MAC);
  public static final Mechanism DES2_KEY_GEN = new Mechanism(PKCS11Constants.CKM_DES2_KEY_GEN);
  public static final Mechanism DES3_CBC = new Mechanism(PKCS11Constants.CKM_DES3_CBC);
  public static final Mechanism DES3_CBC_PAD = new Mechanism(PKCS11Constants.CKM_DES3_CBC_PAD);
  public static final Mechanism DES3_ECB = new Mechanism(PKCS11Constants.CKM_DES3_ECB);
  public static final Mechanism DES3_KEY_GEN = new Mechanism(PKCS11Constants.CKM_DES3_KEY_GEN);
  public static final Mechanism DES3_MAC = new Mechanism(PKCS11Constants.CKM_DES3_MAC);
  public static final Mechanism DES_CBC = new Mechanism(PKCS11Constants.CKM_DES_CBC);
  public static final Mechanism DES_CBC_PAD = new Mechanism(PKCS11Constants.CKM_DES_CBC_PAD);
  public static final Mechanism DES_ECB = new Mechanism(PKCS11Constants.CKM_DES_ECB);
  public static final Mechanism DES_KEY_GEN = new Mechanism(PKCS11Constants.CKM_DES_KEY_GEN);
  public static final Mechanism DES_MAC = new Mechanism(PKCS11Constants.CKM_DES_MAC);
  public static final Mechanism DH_PKCS_DERIVE = new Mechanism(PKCS11Constants.CKM_DH_PKCS_DERIVE);
  public static final Mechanism DH_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_DH_PKCS_KEY_PAIR_GEN);
  public static final Mechanism DSA = new Mechanism(PKCS11Constants.CKM_DSA);
  public static final Mechanism DSA_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_DSA_KEY_PAIR_GEN);
  public static final Mechanism DSA_SHA1 = new Mechanism(PKCS11Constants.CKM_DSA_SHA1);
  public static final Mechanism ECDH1_COFACTOR_DERIVE = new Mechanism(PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE);
  public static final Mechanism ECDH1_DERIVE = new Mechanism(PKCS11Constants.CKM_ECDH1_DERIVE);
  public static final Mechanism ECDSA = new Mechanism(PKCS11Constants.CKM_ECDSA);
  public static final Mechanism ECDSA_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_ECDSA_KEY_PAIR_GEN);
  public static final Mechanism ECDSA_SHA1 = new Mechanism(PKCS11Constants.CKM_ECDSA_SHA1);
  public static final Mechanism ECMQV_DERIVE = new Mechanism(PKCS11Constants.CKM_ECMQV_DERIVE);
  public static final Mechanism FASTHASH = new Mechanism(PKCS11Constants.CKM_FASTHASH);
  public static final Mechanism GENERIC_SECRET_KEY_GEN = new Mechanism(PKCS11Constants.CKM_GENERIC_SECRET_KEY_GEN);
  public static final Mechanism IDEA_CBC = new Mechanism(PKCS11Constants.CKM_IDEA_CBC);
  public static final Mechanism IDEA_CBC_PAD = new Mechanism(PKCS11Constants.CKM_IDEA_CBC_PAD);
  public static final Mechanism IDEA_ECB = new Mechanism(PKCS11Constants.CKM_IDEA_ECB);
  public static final Mechanism IDEA_KEY_GEN = new Mechanism(PKCS11Constants.CKM_IDEA_KEY_GEN);
  public static final Mechanism IDEA_MAC = new Mechanism(PKCS11Constants.CKM_IDEA_MAC);
  public static final Mechanism KEA_KEY_DERIVE = new Mechanism(PKCS11Constants.CKM_KEA_KEY_DERIVE);
  public static final Mechanism KEA_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_KEA_KEY_PAIR_GEN);
  public static final Mechanism MD2 = new Mechanism(PKCS11Constants.CKM_MD2);
  public static final Mechanism MD2_HMAC = new Mechanism(PKCS11Constants.CKM_MD2_HMAC);
  public static final Mechanism MD2_KEY_DERIVATION = new Mechanism(PKCS11Constants.CKM_MD2_KEY_DERIVATION);
  public static final Mechanism MD2_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_MD2_RSA_PKCS);
  public static final Mechanism MD5 = new Mechanism(PKCS11Constants.CKM_MD5);
  public static final Mechanism MD5_HMAC = new Mechanism(PKCS11Constants.CKM_MD5_HMAC);
  public static final Mechanism MD5_KEY_DERIVATION = new Mechanism(PKCS11Constants.CKM_MD5_KEY_DERIVATION);
  public static final Mechanism MD5_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_MD5_RSA_PKCS);
  public static final Mechanism RC2_CBC = new Mechanism(PKCS11Constants.CKM_RC2_CBC);
  public static final Mechanism RC2_CBC_PAD = new Mechanism(PKCS11Constants.CKM_RC2_CBC_PAD);
  public static final Mechanism RC2_ECB = new Mechanism(PKCS11Constants.CKM_RC2_ECB);
  public static final Mechanism RC2_KEY_GEN = new Mechanism(PKCS11Constants.CKM_RC2_KEY_GEN);
  public static final Mechanism RC4_KEY_GEN = new Mechanism(PKCS11Constants.CKM_RC4_KEY_GEN);
  public static final Mechanism RC5_CBC = new Mechanism(PKCS11Constants.CKM_RC5_CBC);
  public static final Mechanism RC5_CBC_PAD = new Mechanism(PKCS11Constants.CKM_RC5_CBC_PAD);
  public static final Mechanism RC5_ECB = new Mechanism(PKCS11Constants.CKM_RC5_ECB);
  public static final Mechanism RC5_KEY_GEN = new Mechanism(PKCS11Constants.CKM_RC5_KEY_GEN);
  public static final Mechanism RIPEMD128 = new Mechanism(PKCS11Constants.CKM_RIPEMD128);
  public static final Mechanism RIPEMD128_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RIPEMD128_RSA_PKCS);
  public static final Mechanism RIPEMD160 = new Mechanism(PKCS11Constants.CKM_RIPEMD160);
  public static final Mechanism RIPEMD160_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RIPEMD160_RSA_PKCS);
  public static final Mechanism RSA_9796 = new Mechanism(PKCS11Constants.CKM_RSA_9796);
  public static final Mechanism RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);
  public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
  public static final Mechanism RSA_PKCS_OAEP = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_OAEP);
  public static final Mechanism RSA_PKCS_PSS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_PSS);
  public static final Mechanism RSA_X9_31 = new Mechanism(PKCS11Constants.CKM_RSA_X9_31);
  public static final Mechanism RSA_X9_31_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_X9_31_KEY_PAIR_GEN);
  public static final Mechanism RSA_X_509 = new Mechanism(PKCS11Constants.CKM_RSA_X_509);
  public static final Mechanism SHA1_KEY_DERIVATION = new Mechanism(PKCS11Constants.CKM_SHA1_KEY_DERIVATION);
  public static final Mechanism SHA1_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_SHA1_RSA_PKCS);
  public static final Mechanism SHA1_RSA_PKCS_PSS = new Mechanism(PKCS11Constants.CKM_SHA1_RSA_PKCS_PSS);
  public static final Mechanism SHA1_RSA_X9_31 = new Mechanism(PKCS11Constants.CKM_SHA1_RSA_X9_31);
  public static final Mechanism SHA256 = new Mechanism(PKCS11Constants.CKM_SHA256);
  public static final Mechanism SHA256_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_SHA256_RSA_PKCS);
  public static final Mechanism SHA256_RSA_PKCS_PSS = new Mechanism(PKCS11Constants.CKM_SHA256_RSA_PKCS_PSS);
  public static final Mechanism SHA384 = new Mechanism(PKCS11Constants.CKM_SHA384);
  public static final Mechanism SHA384_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_SHA384_RSA_PKCS);
  public static final Mechanism SHA384_RSA_PKCS_PSS = new Mechanism(PKCS11Constants.CKM_SHA384_RSA_PKCS_PSS);
  public static final Mechanism SHA512 = new Mechanism(PKCS11Constants.CKM_SHA512);
  public static final Mechanism SHA512_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_SHA512_RSA_PKCS);
  public static final Mechanism SHA512_RSA_PKCS_PSS = new Mechanism(PKCS11Constants.CKM_SHA512_RSA_PKCS_PSS);
  public static final Mechanism SHA_1 = new Mechanism(PKCS11Constants.CKM_SHA_1);
  public static final Mechanism X9_42_DH_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_X9_42_DH_KEY_PAIR_GEN);

  protected long code;

  protected Parameters parameters;

  public Mechanism(long code) {
    this.code = code;
  }

  public long getMechanismCode() {
    return code;
  }

  public String getName() {
    return iaik.pkcs.pkcs11.Mechanism.get(code).getName();
  }

  public Parameters getParameters() {
    return parameters;
  }

  public void setParameters(Parameters parameters) {
    this.parameters = parameters;
  }

  public boolean isDigestMechanism() {
    return new iaik.pkcs.pkcs11.Mechanism(code).isDigestMechanism();
  }

  /** The mechanism as the served wrapper takes it. */
  public iaik.pkcs.pkcs11.Mechanism toIaik() throws TokenException {
    iaik.pkcs.pkcs11.Mechanism m = new iaik.pkcs.pkcs11.Mechanism(code);
    if (parameters != null) {
      m.setParameters(parameters.toIaik());
    }
    return m;
  }

  public java.lang.Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public boolean equals(java.lang.Object other) {
    return (other instanceof Mechanism) && ((Mechanism) other).code == code;
  }

  public int hashCode() {
    return (int) (code ^ (code >>> 32));
  }

  public String toString() {
    String name = getName();
    return (name != null) ? name : "0x" + Long.toHexString(code);
  }
}
