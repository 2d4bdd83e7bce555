/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.parameters;

/** The other party's public value for CKM_DH_PKCS_DERIVE. */
public class DHPkcsDeriveParameters implements Parameters {

  protected byte[] publicValue;

  public DHPkcsDeriveParameters(byte[] publicValue) {
    this.publicValue = publicValue;
  }

  public iaik.pkcs.pkcs11.parameters.Parameters toIaik() {
    return new iaik.pkcs.pkcs11.parameters.DHPkcsDeriveParameters(publicValue);
  }
}
