/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** An EC (ECDSA) public key. */
public class ECDSAPublicKey extends PublicKey {

  public ECDSAPublicKey() {
    super();
    getKeyType().setLongValue(Long.valueOf(Key.ECDSA));
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new ByteArrayAttribute(Attribute.EC_PARAMS));
    addAttribute(new ByteArrayAttribute(Attribute.EC_POINT));
  }

  public ByteArrayAttribute getEcdsaParams() {
    return (ByteArrayAttribute) attribute(Attribute.EC_PARAMS);
  }

  public ByteArrayAttribute getEcPoint() {
    return (ByteArrayAttribute) attribute(Attribute.EC_POINT);
  }
}
