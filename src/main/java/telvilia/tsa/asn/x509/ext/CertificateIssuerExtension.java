/*
 * Wraps a GeneralNames value as the CertificateIssuer extension. The names come from a constructor
 * or setNames, or from init, which parses them from an ASN.1 value. toAsn1Object and toString
 * delegate to that GeneralNames object. Coding errors in either direction are rethrown as
 * X509Exception with the original message, and hashCode depends only on the fixed object
 * identifier.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.common.GeneralNames;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The CertificateIssuer extension.
 *
 */
public class CertificateIssuerExtension extends V3Extension {

  public static final Asn1ObjectIdentifier certificateIssuerOid =
      new Asn1ObjectIdentifier("2.5.29.29", "CertificateIssuer");
  /**
   * Null after the no-argument constructor until setNames or init runs; toAsn1Object and toString
   * both dereference it.
   */
  private GeneralNames names;

  public CertificateIssuerExtension() {
  }

  public CertificateIssuerExtension(GeneralNames names) {
    this.names = names;
  }

  public Asn1Type toAsn1Object() throws X509Exception {
    try {
      return names.toAsn1Object();
    }
    catch (CodingException ex) {
      throw new X509Exception(ex.getMessage());
    }
  }

  public void setNames(GeneralNames names) {
    this.names = names;
  }

  public void init(Asn1Type asn1Value) throws X509Exception {
    try {
      // The field changes only after GeneralNames construction succeeds, so a CodingException
      // leaves the previous names in place.
      this.names = new GeneralNames(asn1Value);
    }
    catch (CodingException ex) {
      throw new X509Exception(ex.getMessage());
    }
  }

  public int hashCode() {
    return certificateIssuerOid.hashCode();
  }

  public Asn1ObjectIdentifier getOID() {
    return certificateIssuerOid;
  }

  public GeneralNames getNames() {
    return names;
  }

  public String toString() {
    return names.toString();
  }

  private CertificateIssuerExtension(RuntimePermission permission) {
  }

  private static String className(String permissionName) {
    // Creates an instance with the private constructor purely to obtain its class name.
    return new CertificateIssuerExtension(new RuntimePermission(permissionName)).getClass().getName();
  }

  /** Returns the fully qualified name of this class. */
  public static String ToString() {
    return className("-");
  }
}
