/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** A key object. */
public class Key extends StorageObject {

  public static final long RSA = 0L;
  public static final long DSA = 1L;
  public static final long DH = 2L;
  public static final long ECDSA = 3L;
  public static final long KEA = 5L;
  public static final long GENERIC_SECRET = 16L;
  public static final long RC2 = 17L;
  public static final long RC4 = 18L;
  public static final long DES = 19L;
  public static final long DES2 = 20L;
  public static final long DES3 = 21L;
  public static final long CAST = 22L;
  public static final long CAST3 = 23L;
  public static final long CAST128 = 24L;
  public static final long RC5 = 25L;
  public static final long IDEA = 26L;
  public static final long AES = 31L;

  public Key() {
    super();
    addAttributes();
  }

  protected Key(long objectClass) {
    super(objectClass);
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new LongAttribute(Attribute.KEY_TYPE));
    addAttribute(new ByteArrayAttribute(Attribute.ID));
    addAttribute(new BooleanAttribute(Attribute.DERIVE));
    addAttribute(new BooleanAttribute(Attribute.LOCAL));
    addAttribute(new LongAttribute(Attribute.KEY_GEN_MECHANISM));
  }

  public LongAttribute getKeyType() {
    return (LongAttribute) attribute(Attribute.KEY_TYPE);
  }

  public ByteArrayAttribute getID() {
    return (ByteArrayAttribute) attribute(Attribute.ID);
  }

  public BooleanAttribute getDerive() {
    return (BooleanAttribute) attribute(Attribute.DERIVE);
  }

  public BooleanAttribute getLocal() {
    return (BooleanAttribute) attribute(Attribute.LOCAL);
  }

  public LongAttribute getKeyGenMechanism() {
    return (LongAttribute) attribute(Attribute.KEY_GEN_MECHANISM);
  }
}
