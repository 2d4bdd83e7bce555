/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** A private key. */
public class PrivateKey extends Key {

  public PrivateKey() {
    super(ObjectClassTypes.PRIVATE_KEY.longValue());
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new ByteArrayAttribute(Attribute.SUBJECT));
    addAttribute(new BooleanAttribute(Attribute.SENSITIVE));
    addAttribute(new BooleanAttribute(Attribute.SECONDARY_AUTH));
    addAttribute(new LongAttribute(Attribute.AUTH_PIN_FLAGS));
    addAttribute(new BooleanAttribute(Attribute.DECRYPT));
    addAttribute(new BooleanAttribute(Attribute.SIGN));
    addAttribute(new BooleanAttribute(Attribute.SIGN_RECOVER));
    addAttribute(new BooleanAttribute(Attribute.UNWRAP));
    addAttribute(new BooleanAttribute(Attribute.EXTRACTABLE));
    addAttribute(new BooleanAttribute(Attribute.ALWAYS_SENSITIVE));
    addAttribute(new BooleanAttribute(Attribute.NEVER_EXTRACTABLE));
  }

  public ByteArrayAttribute getSubject() {
    return (ByteArrayAttribute) attribute(Attribute.SUBJECT);
  }

  public BooleanAttribute getSensitive() {
    return (BooleanAttribute) attribute(Attribute.SENSITIVE);
  }

  public BooleanAttribute getSecondaryAuth() {
    return (BooleanAttribute) attribute(Attribute.SECONDARY_AUTH);
  }

  public LongAttribute getAuthPinFlags() {
    return (LongAttribute) attribute(Attribute.AUTH_PIN_FLAGS);
  }

  public BooleanAttribute getDecrypt() {
    return (BooleanAttribute) attribute(Attribute.DECRYPT);
  }

  public BooleanAttribute getSign() {
    return (BooleanAttribute) attribute(Attribute.SIGN);
  }

  public BooleanAttribute getSignRecover() {
    return (BooleanAttribute) attribute(Attribute.SIGN_RECOVER);
  }

  public BooleanAttribute getUnwrap() {
    return (BooleanAttribute) attribute(Attribute.UNWRAP);
  }

  public BooleanAttribute getExtractable() {
    return (BooleanAttribute) attribute(Attribute.EXTRACTABLE);
  }

  public BooleanAttribute getAlwaysSensitive() {
    return (BooleanAttribute) attribute(Attribute.ALWAYS_SENSITIVE);
  }

  public BooleanAttribute getNeverExtractable() {
    return (BooleanAttribute) attribute(Attribute.NEVER_EXTRACTABLE);
  }
}
