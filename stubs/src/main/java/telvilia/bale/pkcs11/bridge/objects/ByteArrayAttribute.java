/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.objects;

import java.util.Arrays;

public class ByteArrayAttribute extends Attribute {

  public ByteArrayAttribute(Long type) {
    super(type);
  }

  public byte[] getByteArrayValue() {
    return (byte[]) value;
  }

  public void setByteArrayValue(byte[] value) {
    setValueObject(value);
  }

  protected iaik.pkcs.pkcs11.objects.Attribute newIaikAttribute() {
    iaik.pkcs.pkcs11.objects.ByteArrayAttribute a = new iaik.pkcs.pkcs11.objects.ByteArrayAttribute(type);
    a.setByteArrayValue((byte[]) value);
    return a;
  }

  protected java.lang.Object valueOf(iaik.pkcs.pkcs11.objects.Attribute read) {
    return ((iaik.pkcs.pkcs11.objects.ByteArrayAttribute) read).getByteArrayValue();
  }

  protected boolean valueEquals(java.lang.Object otherValue) {
    return Arrays.equals((byte[]) value, (byte[]) otherValue);
  }

  protected String getValueString() {
    byte[] v = (byte[]) value;
    if (v == null) {
      return "<NULL_PTR>";
    }
    StringBuffer b = new StringBuffer(2 * v.length);
    for (int i = 0; i < v.length; i++) {
      b.append(Character.forDigit((v[i] >> 4) & 0xf, 16)).append(Character.forDigit(v[i] & 0xf, 16));
    }
    return b.toString();
  }
}
