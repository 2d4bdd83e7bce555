/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/** An X.509 public key certificate. */
public class X509PublicKeyCertificate extends Certificate {

  public X509PublicKeyCertificate() {
    super();
    getCertificateType().setLongValue(Long.valueOf(PKCS11Constants.CKC_X_509));
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new ByteArrayAttribute(Attribute.SUBJECT));
    addAttribute(new ByteArrayAttribute(Attribute.ID));
    addAttribute(new ByteArrayAttribute(Attribute.ISSUER));
    addAttribute(new ByteArrayAttribute(Attribute.SERIAL_NUMBER));
    addAttribute(new ByteArrayAttribute(Attribute.VALUE));
  }

  public ByteArrayAttribute getSubject() {
    return (ByteArrayAttribute) attribute(Attribute.SUBJECT);
  }

  public ByteArrayAttribute getID() {
    return (ByteArrayAttribute) attribute(Attribute.ID);
  }

  public ByteArrayAttribute getIssuer() {
    return (ByteArrayAttribute) attribute(Attribute.ISSUER);
  }

  public ByteArrayAttribute getSerialNumber() {
    return (ByteArrayAttribute) attribute(Attribute.SERIAL_NUMBER);
  }

  public ByteArrayAttribute getValue() {
    return (ByteArrayAttribute) attribute(Attribute.VALUE);
  }
}
