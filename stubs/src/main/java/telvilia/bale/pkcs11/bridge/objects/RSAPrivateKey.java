/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** An RSA private key. */
public class RSAPrivateKey extends PrivateKey {

  public RSAPrivateKey() {
    super();
    getKeyType().setLongValue(Long.valueOf(Key.RSA));
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new ByteArrayAttribute(Attribute.MODULUS));
    addAttribute(new ByteArrayAttribute(Attribute.PUBLIC_EXPONENT));
    addAttribute(new ByteArrayAttribute(Attribute.PRIVATE_EXPONENT));
    addAttribute(new ByteArrayAttribute(Attribute.PRIME_1));
    addAttribute(new ByteArrayAttribute(Attribute.PRIME_2));
    addAttribute(new ByteArrayAttribute(Attribute.EXPONENT_1));
    addAttribute(new ByteArrayAttribute(Attribute.EXPONENT_2));
    addAttribute(new ByteArrayAttribute(Attribute.COEFFICIENT));
  }

  public ByteArrayAttribute getModulus() {
    return (ByteArrayAttribute) attribute(Attribute.MODULUS);
  }

  public ByteArrayAttribute getPublicExponent() {
    return (ByteArrayAttribute) attribute(Attribute.PUBLIC_EXPONENT);
  }

  public ByteArrayAttribute getPrivateExponent() {
    return (ByteArrayAttribute) attribute(Attribute.PRIVATE_EXPONENT);
  }

  public ByteArrayAttribute getPrime1() {
    return (ByteArrayAttribute) attribute(Attribute.PRIME_1);
  }

  public ByteArrayAttribute getPrime2() {
    return (ByteArrayAttribute) attribute(Attribute.PRIME_2);
  }

  public ByteArrayAttribute getExponent1() {
    return (ByteArrayAttribute) attribute(Attribute.EXPONENT_1);
  }

  public ByteArrayAttribute getExponent2() {
    return (ByteArrayAttribute) attribute(Attribute.EXPONENT_2);
  }

  public ByteArrayAttribute getCoefficient() {
    return (ByteArrayAttribute) attribute(Attribute.COEFFICIENT);
  }
}
