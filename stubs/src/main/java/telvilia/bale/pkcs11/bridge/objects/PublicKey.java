/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** A public key. */
public class PublicKey extends Key {

  public PublicKey() {
    super(ObjectClassTypes.PUBLIC_KEY.longValue());
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new ByteArrayAttribute(Attribute.SUBJECT));
    addAttribute(new BooleanAttribute(Attribute.ENCRYPT));
    addAttribute(new BooleanAttribute(Attribute.VERIFY));
    addAttribute(new BooleanAttribute(Attribute.VERIFY_RECOVER));
    addAttribute(new BooleanAttribute(Attribute.WRAP));
    addAttribute(new BooleanAttribute(Attribute.TRUSTED));
  }

  public ByteArrayAttribute getSubject() {
    return (ByteArrayAttribute) attribute(Attribute.SUBJECT);
  }

  public BooleanAttribute getEncrypt() {
    return (BooleanAttribute) attribute(Attribute.ENCRYPT);
  }

  public BooleanAttribute getVerify() {
    return (BooleanAttribute) attribute(Attribute.VERIFY);
  }

  public BooleanAttribute getVerifyRecover() {
    return (BooleanAttribute) attribute(Attribute.VERIFY_RECOVER);
  }

  public BooleanAttribute getWrap() {
    return (BooleanAttribute) attribute(Attribute.WRAP);
  }

  public BooleanAttribute getTrusted() {
    return (BooleanAttribute) attribute(Attribute.TRUSTED);
  }
}
