/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** A PKCS#11 object that can be stored on a token. */
public class StorageObject extends Object {

  public StorageObject() {
    super();
    addAttributes();
  }

  protected StorageObject(long objectClass) {
    super(objectClass);
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new BooleanAttribute(Attribute.TOKEN));
    addAttribute(new BooleanAttribute(Attribute.PRIVATE));
    addAttribute(new BooleanAttribute(Attribute.MODIFIABLE));
    addAttribute(new CharArrayAttribute(Attribute.LABEL));
  }

  public BooleanAttribute getToken() {
    return (BooleanAttribute) attribute(Attribute.TOKEN);
  }

  public BooleanAttribute getPrivate() {
    return (BooleanAttribute) attribute(Attribute.PRIVATE);
  }

  public BooleanAttribute getModifiable() {
    return (BooleanAttribute) attribute(Attribute.MODIFIABLE);
  }

  public CharArrayAttribute getLabel() {
    return (CharArrayAttribute) attribute(Attribute.LABEL);
  }
}
