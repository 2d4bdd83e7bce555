/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** A DSA public key. */
public class DSAPublicKey extends PublicKey {

  public DSAPublicKey() {
    super();
    getKeyType().setLongValue(Long.valueOf(Key.DSA));
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new ByteArrayAttribute(Attribute.PRIME));
    addAttribute(new ByteArrayAttribute(Attribute.SUBPRIME));
    addAttribute(new ByteArrayAttribute(Attribute.BASE));
    addAttribute(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getPrime() {
    return (ByteArrayAttribute) attribute(Attribute.PRIME);
  }

  public ByteArrayAttribute getSubprime() {
    return (ByteArrayAttribute) attribute(Attribute.SUBPRIME);
  }

  public ByteArrayAttribute getBase() {
    return (ByteArrayAttribute) attribute(Attribute.BASE);
  }

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attribute(Attribute.VALUE);
  }
}
