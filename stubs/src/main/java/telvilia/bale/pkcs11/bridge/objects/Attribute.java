/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** One attribute (CKA_...) of a PKCS#11 object: its type, value, and whether it is present. */
public abstract class Attribute implements Cloneable {

  public static final Long CLASS = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.CLASS);
  public static final Long TOKEN = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.TOKEN);
  public static final Long PRIVATE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.PRIVATE);
  public static final Long LABEL = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.LABEL);
  public static final Long APPLICATION = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.APPLICATION);
  public static final Long VALUE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.VALUE);
  public static final Long OBJECT_ID = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.OBJECT_ID);
  public static final Long CERTIFICATE_TYPE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.CERTIFICATE_TYPE);
  public static final Long ISSUER = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.ISSUER);
  public static final Long SERIAL_NUMBER = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.SERIAL_NUMBER);
  public static final Long AC_ISSUER = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.AC_ISSUER);
  public static final Long OWNER = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.OWNER);
  public static final Long ATTR_TYPES = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.ATTR_TYPES);
  public static final Long TRUSTED = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.TRUSTED);
  public static final Long KEY_TYPE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.KEY_TYPE);
  public static final Long SUBJECT = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.SUBJECT);
  public static final Long ID = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.ID);
  public static final Long SENSITIVE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.SENSITIVE);
  public static final Long ENCRYPT = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.ENCRYPT);
  public static final Long DECRYPT = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.DECRYPT);
  public static final Long WRAP = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.WRAP);
  public static final Long UNWRAP = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.UNWRAP);
  public static final Long SIGN = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.SIGN);
  public static final Long SIGN_RECOVER = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.SIGN_RECOVER);
  public static final Long VERIFY = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.VERIFY);
  public static final Long VERIFY_RECOVER = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.VERIFY_RECOVER);
  public static final Long DERIVE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.DERIVE);
  public static final Long START_DATE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.START_DATE);
  public static final Long END_DATE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.END_DATE);
  public static final Long MODULUS = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.MODULUS);
  public static final Long MODULUS_BITS = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.MODULUS_BITS);
  public static final Long PUBLIC_EXPONENT = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.PUBLIC_EXPONENT);
  public static final Long PRIVATE_EXPONENT = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.PRIVATE_EXPONENT);
  public static final Long PRIME_1 = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.PRIME_1);
  public static final Long PRIME_2 = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.PRIME_2);
  public static final Long EXPONENT_1 = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.EXPONENT_1);
  public static final Long EXPONENT_2 = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.EXPONENT_2);
  public static final Long COEFFICIENT = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.COEFFICIENT);
  public static final Long PRIME = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.PRIME);
  public static final Long SUBPRIME = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.SUBPRIME);
  public static final Long BASE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.BASE);
  public static final Long VALUE_BITS = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.VALUE_BITS);
  public static final Long VALUE_LEN = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.VALUE_LEN);
  public static final Long EXTRACTABLE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.EXTRACTABLE);
  public static final Long LOCAL = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.LOCAL);
  public static final Long NEVER_EXTRACTABLE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.NEVER_EXTRACTABLE);
  public static final Long ALWAYS_SENSITIVE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.ALWAYS_SENSITIVE);
  public static final Long KEY_GEN_MECHANISM = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.KEY_GEN_MECHANISM);
  public static final Long MODIFIABLE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.MODIFIABLE);
  public static final Long EC_PARAMS = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.EC_PARAMS);
  public static final Long EC_POINT = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.EC_POINT);
  public static final Long SECONDARY_AUTH = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.SECONDARY_AUTH);
  public static final Long AUTH_PIN_FLAGS = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.AUTH_PIN_FLAGS);
  public static final Long ALWAYS_AUTHENTICATE = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.ALWAYS_AUTHENTICATE);
  public static final Long WRAP_WITH_TRUSTED = Long.valueOf(iaik.pkcs.pkcs11.objects.Attribute.WRAP_WITH_TRUSTED);
  public static final Long ECDSA_PARAMS = EC_PARAMS;

  protected Long type;

  protected boolean present;

  protected boolean sensitive;

  protected java.lang.Object value;

  protected Attribute(Long type) {
    if (type == null) {
      throw new NullPointerException("null attribute type");
    }
    this.type = type;
  }

  public Long getType() {
    return type;
  }

  public boolean isPresent() {
    return present;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  public boolean isSensitive() {
    return sensitive;
  }

  public void setSensitive(boolean sensitive) {
    this.sensitive = sensitive;
  }

  protected void setValueObject(java.lang.Object value) {
    this.value = value;
    this.present = true;
  }

  /** A fresh attribute of the served wrapper with this type and value. */
  protected abstract iaik.pkcs.pkcs11.objects.Attribute newIaikAttribute();

  /** The value the served wrapper read into the given attribute. */
  protected abstract java.lang.Object valueOf(iaik.pkcs.pkcs11.objects.Attribute read);

  iaik.pkcs.pkcs11.objects.Attribute toIaik() {
    iaik.pkcs.pkcs11.objects.Attribute a = newIaikAttribute();
    a.setPresent(present);
    a.setSensitive(sensitive);
    return a;
  }

  void readFrom(iaik.pkcs.pkcs11.objects.Attribute read) {
    present = read.isPresent();
    sensitive = read.isSensitive();
    value = null;
    if (present && !sensitive) {
      try {
        value = valueOf(read);
      } catch (ClassCastException e) {
        // the native bridge returned another value type for this attribute: leave it unread
        present = false;
      }
    }
  }

  public java.lang.Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  protected String getValueString() {
    return String.valueOf(value);
  }

  public String toString() {
    if (!present) {
      return "<attribute not present>";
    }
    if (sensitive) {
      return "<Value is sensitive>";
    }
    return getValueString();
  }

  public boolean equals(java.lang.Object other) {
    if (!(other instanceof Attribute)) {
      return false;
    }
    Attribute a = (Attribute) other;
    if (!type.equals(a.type) || present != a.present || sensitive != a.sensitive) {
      return false;
    }
    if (!present || sensitive) {
      return true;
    }
    return valueEquals(a.value);
  }

  protected boolean valueEquals(java.lang.Object otherValue) {
    return (value == null) ? otherValue == null : value.equals(otherValue);
  }

  public int hashCode() {
    return type.hashCode();
  }
}
