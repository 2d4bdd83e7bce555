/*
 * Wraps a GeneralNames value as the SubjectAltName extension. The names are set directly or parsed
 * from ASN.1 by init. Encoding and toString delegate to the stored GeneralNames. Coding failures
 * are rethrown as X509Exception with the original message, and every instance hashes to the fixed
 * object identifier's hash.
 */
package telvilia.tsa.asn.x509.ext;

import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.CodingException;
import telvilia.tsa.asn.common.GeneralNames;
import telvilia.tsa.asn.x509.V3Extension;
import telvilia.tsa.asn.x509.X509Exception;

/**
 * The SubjectAltName certificate extension.
 *
 */
public class SubjectAltNameExtension extends V3Extension {

  public static final Asn1ObjectIdentifier subjectAltNameOid =
      new Asn1ObjectIdentifier("2.5.29.17", "SubjectAltName");
  /**
   * Null after the no-argument constructor until set or decoded; toAsn1Object and toString
   * dereference it.
   */
  private GeneralNames names;

  public SubjectAltNameExtension() {
  }

  public SubjectAltNameExtension(GeneralNames names) {
    this.names = names;
  }

  public void init(Asn1Type asn1Object) throws X509Exception {
    try {
      // Replaces the names only when parsing succeeds; on CodingException the old value stays.
      this.names = new GeneralNames(asn1Object);
    }
    catch (CodingException ex) {
      throw new X509Exception(ex.getMessage());
    }
  }

  public GeneralNames getNames() {
    return names;
  }

  public void setNames(GeneralNames names) {
    this.names = names;
  }

  public int hashCode() {
    return subjectAltNameOid.hashCode();
  }

  public Asn1ObjectIdentifier getOID() {
    return subjectAltNameOid;
  }

  public Asn1Type toAsn1Object() throws X509Exception {
    try {
      return names.toAsn1Object();
    }
    catch (CodingException ex) {
      throw new X509Exception(ex.getMessage());
    }
  }

  public String toString() {
    return names.toString();
  }

  private SubjectAltNameExtension(RuntimePermission permission) {
  }

  private static String className(String permissionName) {
    // Relies on the private constructor, which ignores its argument, only to produce the class
    // name.
    return new SubjectAltNameExtension(new RuntimePermission(permissionName)).getClass().getName();
  }

  /** Returns the fully qualified name of this class. */
  public static String ToString() {
    return className("-");
  }

}
