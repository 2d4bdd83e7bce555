/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.objects;

import java.util.Arrays;

public class CharArrayAttribute extends Attribute {

  public CharArrayAttribute(Long type) {
    super(type);
  }

  public char[] getCharArrayValue() {
    return (char[]) value;
  }

  public void setCharArrayValue(char[] value) {
    setValueObject(value);
  }

  protected iaik.pkcs.pkcs11.objects.Attribute newIaikAttribute() {
    iaik.pkcs.pkcs11.objects.CharArrayAttribute a =
        new iaik.pkcs.pkcs11.objects.CharArrayAttribute(type.longValue());
    a.setCharArrayValue((char[]) value);
    return a;
  }

  protected java.lang.Object valueOf(iaik.pkcs.pkcs11.objects.Attribute read) {
    return ((iaik.pkcs.pkcs11.objects.CharArrayAttribute) read).getCharArrayValue();
  }

  protected boolean valueEquals(java.lang.Object otherValue) {
    return Arrays.equals((char[]) value, (char[]) otherValue);
  }

  protected String getValueString() {
    return (value == null) ? "<NULL_PTR>" : new String((char[]) value);
  }
}
