/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.objects;

public class BooleanAttribute extends Attribute {

  public BooleanAttribute(Long type) {
    super(type);
  }

  public Boolean getBooleanValue() {
    return (Boolean) value;
  }

  public void setBooleanValue(Boolean value) {
    setValueObject(value);
  }

  protected iaik.pkcs.pkcs11.objects.Attribute newIaikAttribute() {
    iaik.pkcs.pkcs11.objects.BooleanAttribute a = new iaik.pkcs.pkcs11.objects.BooleanAttribute(type);
    a.setBooleanValue((Boolean) value);
    return a;
  }

  protected java.lang.Object valueOf(iaik.pkcs.pkcs11.objects.Attribute read) {
    return ((iaik.pkcs.pkcs11.objects.BooleanAttribute) read).getBooleanValue();
  }
}
