/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** An RSA public key. */
public class RSAPublicKey extends PublicKey {

  public RSAPublicKey() {
    super();
    getKeyType().setLongValue(Long.valueOf(Key.RSA));
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new ByteArrayAttribute(Attribute.MODULUS));
    addAttribute(new LongAttribute(Attribute.MODULUS_BITS));
    addAttribute(new ByteArrayAttribute(Attribute.PUBLIC_EXPONENT));
  }

  public ByteArrayAttribute getModulus() {
    return (ByteArrayAttribute) attribute(Attribute.MODULUS);
  }

  public LongAttribute getModulusBits() {
    return (LongAttribute) attribute(Attribute.MODULUS_BITS);
  }

  public ByteArrayAttribute getPublicExponent() {
    return (ByteArrayAttribute) attribute(Attribute.PUBLIC_EXPONENT);
  }
}
