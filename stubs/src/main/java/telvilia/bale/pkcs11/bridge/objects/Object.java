/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge.objects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import telvilia.bale.pkcs11.bridge.TokenException;

/**
 * A PKCS#11 object: its attributes by type, and its handle once it is on a token (-1 before).
 * Used both for objects read from a token and as a template.
 */
public class Object implements Cloneable {

  protected Hashtable attributeTable = new Hashtable();

  protected long objectHandle = -1L;

  public Object() {
    addAttribute(new LongAttribute(Attribute.CLASS));
  }

  /** An object of the given class (CKO_...), with its CLASS attribute set. */
  protected Object(long objectClass) {
    this();
    getObjectClass().setLongValue(Long.valueOf(objectClass));
  }

  protected Attribute addAttribute(Attribute attribute) {
    attributeTable.put(attribute.getType(), attribute);
    return attribute;
  }

  protected Attribute attribute(Long type) {
    return (Attribute) attributeTable.get(type);
  }

  public LongAttribute getObjectClass() {
    return (LongAttribute) attribute(Attribute.CLASS);
  }

  public long getObjectHandle() {
    return objectHandle;
  }

  public void setObjectHandle(long objectHandle) {
    this.objectHandle = objectHandle;
  }

  public Hashtable getAttributeTable() {
    return attributeTable;
  }

  /** The attributes that are present. */
  public Vector getSetAttributes() {
    Vector set = new Vector();
    for (Enumeration e = attributeTable.elements(); e.hasMoreElements();) {
      Attribute a = (Attribute) e.nextElement();
      if (a.isPresent()) {
        set.addElement(a);
      }
    }
    return set;
  }

  public static String GetObjectClassName(Long objectClass) {
    if (objectClass == null) {
      return "<unknown object class>";
    }
    String name = iaik.pkcs.pkcs11.objects.PKCS11Object.getObjectClassName(objectClass);
    return (name != null) ? name : "0x" + Long.toHexString(objectClass.longValue());
  }

  public java.lang.Object clone() {
    Object copy;
    try {
      copy = (Object) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
    copy.attributeTable = new Hashtable();
    for (Enumeration e = attributeTable.elements(); e.hasMoreElements();) {
      copy.addAttribute((Attribute) ((Attribute) e.nextElement()).clone());
    }
    return copy;
  }

  public boolean equals(java.lang.Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || other.getClass() != getClass()) {
      return false;
    }
    Object o = (Object) other;
    if (objectHandle != -1L || o.objectHandle != -1L) {
      return objectHandle == o.objectHandle;
    }
    return attributeTable.equals(o.attributeTable);
  }

  public int hashCode() {
    return (objectHandle != -1L) ? (int) (objectHandle ^ (objectHandle >>> 32)) : getClass().hashCode();
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append("Object Class: ").append(GetObjectClassName(getObjectClass().getLongValue()));
    for (Enumeration e = attributeTable.elements(); e.hasMoreElements();) {
      Attribute a = (Attribute) e.nextElement();
      if (a.getType().equals(Attribute.CLASS) || !a.isPresent()) {
        continue;
      }
      b.append(System.getProperty("line.separator"));
      b.append("  0x").append(Long.toHexString(a.getType().longValue())).append(": ").append(a);
    }
    return b.toString();
  }

  /**
   * This object as a template of the served wrapper: its present attributes, and its handle.
   * The template is a key object of the served wrapper so that every call taking a key or an
   * object takes it.
   */
  public iaik.pkcs.pkcs11.objects.Key toIaik() {
    return new IaikTemplate(this);
  }

  /** A handle-only stand-in for the given object, or null. */
  public static iaik.pkcs.pkcs11.objects.Key ToIaikHandle(Object object) {
    if (object == null) {
      return null;
    }
    IaikTemplate t = new IaikTemplate(null);
    t.setObjectHandle(object.getObjectHandle());
    return t;
  }

  /**
   * Reads the object with the given handle from the token: the class (and key or certificate
   * type) decide the kind of object, then its attributes are read.
   */
  public static Object ReadFromToken(iaik.pkcs.pkcs11.Session session, long handle)
      throws TokenException {
    try {
      iaik.pkcs.pkcs11.objects.LongAttribute cls = new iaik.pkcs.pkcs11.objects.LongAttribute(Attribute.CLASS);
      iaik.pkcs.pkcs11.objects.LongAttribute keyType = new iaik.pkcs.pkcs11.objects.LongAttribute(Attribute.KEY_TYPE);
      iaik.pkcs.pkcs11.objects.LongAttribute certType = new iaik.pkcs.pkcs11.objects.LongAttribute(Attribute.CERTIFICATE_TYPE);
      iaik.pkcs.pkcs11.objects.GenericTemplate head = new iaik.pkcs.pkcs11.objects.GenericTemplate();
      head.addAttribute(cls);
      head.addAttribute(keyType);
      head.addAttribute(certType);
      head.setObjectHandle(handle);
      head.readAttributes(session);

      Object object = NewInstance(present(cls), present(keyType), present(certType));
      iaik.pkcs.pkcs11.objects.GenericTemplate body = new iaik.pkcs.pkcs11.objects.GenericTemplate();
      Hashtable read = new Hashtable();
      for (Enumeration e = object.attributeTable.elements(); e.hasMoreElements();) {
        Attribute a = (Attribute) e.nextElement();
        iaik.pkcs.pkcs11.objects.Attribute ia = a.newIaikAttribute();
        ia.setPresent(false);
        body.addAttribute(ia);
        read.put(a.getType(), ia);
      }
      body.setObjectHandle(handle);
      body.readAttributes(session);
      for (Enumeration e = object.attributeTable.elements(); e.hasMoreElements();) {
        Attribute a = (Attribute) e.nextElement();
        a.readFrom((iaik.pkcs.pkcs11.objects.Attribute) read.get(a.getType()));
      }
      object.setObjectHandle(handle);
      return object;
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw telvilia.bale.pkcs11.bridge.Session.Wrap(e);
    }
  }

  private static Long present(iaik.pkcs.pkcs11.objects.LongAttribute a) {
    return (a.isPresent() && !a.isSensitive()) ? a.getLongValue() : null;
  }

  /** A new empty object of the kind that the class, key type and certificate type name. */
  protected static Object NewInstance(Long objectClass, Long keyType, Long certificateType) {
    long c = (objectClass == null) ? -1L : objectClass.longValue();
    long k = (keyType == null) ? -1L : keyType.longValue();
    if (c == ObjectClassTypes.CERTIFICATE.longValue()) {
      long t = (certificateType == null) ? -1L : certificateType.longValue();
      if (t == PKCS11Constants.CKC_X_509) {
        return new X509PublicKeyCertificate();
      }
      if (t == PKCS11Constants.CKC_X_509_ATTR_CERT) {
        return new X509AttributeCertificate();
      }
      return new Certificate();
    }
    if (c == ObjectClassTypes.PUBLIC_KEY.longValue()) {
      if (k == Key.RSA) return new RSAPublicKey();
      if (k == Key.DSA) return new DSAPublicKey();
      if (k == Key.DH) return new DHPublicKey();
      if (k == Key.ECDSA) return new ECDSAPublicKey();
      if (k == Key.KEA) return new KEAPublicKey();
      return new PublicKey();
    }
    if (c == ObjectClassTypes.PRIVATE_KEY.longValue()) {
      if (k == Key.RSA) return new RSAPrivateKey();
      if (k == Key.DSA) return new DSAPrivateKey();
      if (k == Key.DH) return new DHPrivateKey();
      if (k == Key.ECDSA) return new ECDSAPrivateKey();
      if (k == Key.KEA) return new KEAPrivateKey();
      return new PrivateKey();
    }
    if (c == ObjectClassTypes.SECRET_KEY.longValue()) {
      if (k == Key.DES) return new DESSecretKey();
      if (k == Key.DES2) return new DES2SecretKey();
      if (k == Key.DES3) return new DES3SecretKey();
      if (k == Key.AES) return new AESSecretKey();
      if (k == Key.CAST) return new CASTSecretKey();
      if (k == Key.CAST3) return new CAST3SecretKey();
      if (k == Key.CAST128) return new CAST128SecretKey();
      if (k == Key.RC2) return new RC2SecretKey();
      if (k == Key.RC5) return new RC5SecretKey();
      if (k == Key.IDEA) return new IDEASecretKey();
      SecretKey key = new SecretKey();
      if (keyType != null) {
        key.getKeyType().setLongValue(keyType);
      }
      return key;
    }
    if (c == ObjectClassTypes.DATA.longValue()) {
      return new StorageObject(c);
    }
    Object object = new Object();
    if (objectClass != null) {
      object.getObjectClass().setLongValue(objectClass);
    }
    return object;
  }
}
