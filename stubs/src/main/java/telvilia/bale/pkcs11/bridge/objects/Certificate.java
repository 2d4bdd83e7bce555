/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */

package telvilia.bale.pkcs11.bridge.objects;

/** A certificate object. */
public class Certificate extends StorageObject {

  public Certificate() {
    super(ObjectClassTypes.CERTIFICATE.longValue());
    addAttributes();
  }

  private void addAttributes() {
    addAttribute(new LongAttribute(Attribute.CERTIFICATE_TYPE));
    addAttribute(new BooleanAttribute(Attribute.TRUSTED));
  }

  public LongAttribute getCertificateType() {
    return (LongAttribute) attribute(Attribute.CERTIFICATE_TYPE);
  }

  public BooleanAttribute getTrusted() {
    return (BooleanAttribute) attribute(Attribute.TRUSTED);
  }
}
