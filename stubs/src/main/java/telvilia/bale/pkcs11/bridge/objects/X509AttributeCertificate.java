/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/** An X.509 attribute certificate. */
public class X509AttributeCertificate extends Certificate {

  public X509AttributeCertificate() {
    super();
    getCertificateType().setLongValue(Long.valueOf(PKCS11Constants.CKC_X_509_ATTR_CERT));
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new ByteArrayAttribute(Attribute.OWNER));
    addAttribute(new ByteArrayAttribute(Attribute.AC_ISSUER));
    addAttribute(new ByteArrayAttribute(Attribute.SERIAL_NUMBER));
    addAttribute(new ByteArrayAttribute(Attribute.ATTR_TYPES));
    addAttribute(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getOwner() {
    return (ByteArrayAttribute) attribute(Attribute.OWNER);
  }

  public ByteArrayAttribute getAcIssuer() {
    return (ByteArrayAttribute) attribute(Attribute.AC_ISSUER);
  }

  public ByteArrayAttribute getSerialNumber() {
    return (ByteArrayAttribute) attribute(Attribute.SERIAL_NUMBER);
  }

  public ByteArrayAttribute getAttrTypes() {
    return (ByteArrayAttribute) attribute(Attribute.ATTR_TYPES);
  }

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attribute(Attribute.VALUE);
  }
}
