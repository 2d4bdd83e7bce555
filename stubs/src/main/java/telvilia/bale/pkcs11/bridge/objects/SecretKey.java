/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** A secret key: every kind holds CKA_VALUE, and CKA_VALUE_LEN, which the variable-length kinds use. */
public class SecretKey extends Key {

  public SecretKey() {
    super(ObjectClassTypes.SECRET_KEY.longValue());
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new BooleanAttribute(Attribute.SENSITIVE));
    addAttribute(new BooleanAttribute(Attribute.ENCRYPT));
    addAttribute(new BooleanAttribute(Attribute.DECRYPT));
    addAttribute(new BooleanAttribute(Attribute.SIGN));
    addAttribute(new BooleanAttribute(Attribute.VERIFY));
    addAttribute(new BooleanAttribute(Attribute.WRAP));
    addAttribute(new BooleanAttribute(Attribute.UNWRAP));
    addAttribute(new BooleanAttribute(Attribute.EXTRACTABLE));
    addAttribute(new BooleanAttribute(Attribute.ALWAYS_SENSITIVE));
    addAttribute(new BooleanAttribute(Attribute.NEVER_EXTRACTABLE));
    addAttribute(new ByteArrayAttribute(Attribute.VALUE));
    addAttribute(new LongAttribute(Attribute.VALUE_LEN));
  }

  public BooleanAttribute getSensitive() {
    return (BooleanAttribute) attribute(Attribute.SENSITIVE);
  }

  public BooleanAttribute getEncrypt() {
    return (BooleanAttribute) attribute(Attribute.ENCRYPT);
  }

  public BooleanAttribute getDecrypt() {
    return (BooleanAttribute) attribute(Attribute.DECRYPT);
  }

  public BooleanAttribute getSign() {
    return (BooleanAttribute) attribute(Attribute.SIGN);
  }

  public BooleanAttribute getVerify() {
    return (BooleanAttribute) attribute(Attribute.VERIFY);
  }

  public BooleanAttribute getWrap() {
    return (BooleanAttribute) attribute(Attribute.WRAP);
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

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attribute(Attribute.VALUE);
  }

  public LongAttribute getValueLen() {
    return (LongAttribute) attribute(Attribute.VALUE_LEN);
  }
}
