/*
 * Holds shared object identifiers for certificate extensions as final static fields, each built
 * once when the class is first initialised. Two static blocks run in source order: the first
 * builds two vendor base arcs and the identifiers under them, and the second builds the standard
 * extension identifiers from full dotted strings. Callers read the fields directly, and each field
 * refers to one ObjectIdentifier instance that every caller shares.
 */
package telvilia.sig.asn.x509;

import telvilia.sig.asn.ObjectIdentifier;

public class CertificateExtensionOids
{
//netscape identifiers
  public static final ObjectIdentifier netscape;
  public static final ObjectIdentifier netscapeCertType;
  public static final ObjectIdentifier netscapeBaseURL;
  public static final ObjectIdentifier netscapeRevocationURL;
  public static final ObjectIdentifier netscapeCARevocationURL;
  public static final ObjectIdentifier netscapeRenewalURL;
  public static final ObjectIdentifier netscapeCAPolicyURL;
  public static final ObjectIdentifier netscapeSSLServerName;
  public static final ObjectIdentifier netscapeCertComment;
//verisign identifiers
  public static final ObjectIdentifier verisign;
  public static final ObjectIdentifier verisignPolicy;


  /**
   * Each child identifier is given the base object plus a suffix rather than a full dotted string,
   * so the base's own setValue call must come before any child that names it. The suffixes are not
   * consecutive: 4 is followed by 7, then 8, 12 and 13.
   */
  static
  {
    netscape = new ObjectIdentifier("netscape");
    netscape.setValue("2.16.840.1.113730.1");

    netscapeCertType = new ObjectIdentifier("netscapeCertType");
    netscapeCertType.setValue(netscape,"1");

    netscapeBaseURL = new ObjectIdentifier("netscapeBaseURL");
    netscapeBaseURL.setValue(netscape,"2");

    netscapeRevocationURL = new ObjectIdentifier("netscapeRevocationURL");
    netscapeRevocationURL.setValue(netscape,"3");

    netscapeCARevocationURL = new ObjectIdentifier("netscapeCARevocationURL");
    netscapeCARevocationURL.setValue(netscape,"4");

    netscapeRenewalURL = new ObjectIdentifier("netscapeRenewalURL");
    netscapeRenewalURL.setValue(netscape,"7");

    netscapeCAPolicyURL = new ObjectIdentifier("netscapeCApolicyURL");
    netscapeCAPolicyURL.setValue(netscape,"8");

    netscapeSSLServerName = new ObjectIdentifier("netscapeSSLServerName");
    netscapeSSLServerName.setValue(netscape,"12");

    netscapeCertComment = new ObjectIdentifier("netscapeCertComment");
    netscapeCertComment.setValue(netscape,"13");

    // The second base arc and the policy identifier are both set from complete dotted strings, so
    // neither value depends on the other.
    verisign = new ObjectIdentifier("verisign");
    verisign.setValue("2.16.840.1.113733.1");

    verisignPolicy = new ObjectIdentifier("verisign");
    verisignPolicy.setValue("2.16.840.1.113733.1.6.3");
  }


//============== eXtenstion identifiers ========================

  public static final ObjectIdentifier keyUsage;
  public static final ObjectIdentifier basicConstraints;
  public static final ObjectIdentifier subjectAltName;
  public static final ObjectIdentifier issuerAltName;
  public static final ObjectIdentifier subjectKeyIdentifier;
  public static final ObjectIdentifier authorityKeyIdentifier;

  /**
   * Each standard extension identifier is set from its full dotted string. The name passed to the
   * constructor differs from the field name in case and spelling, for example KeyUsage and
   * SubjectAlternativeName.
   */
  static
  {
    keyUsage = new ObjectIdentifier("KeyUsage");
    keyUsage.setValue("2.5.29.15");

    basicConstraints = new ObjectIdentifier("BasicConstraints");
    basicConstraints.setValue("2.5.29.19");

    subjectAltName = new ObjectIdentifier("SubjectAlternativeName");
    subjectAltName.setValue("2.5.29.17");

    issuerAltName = new ObjectIdentifier("IssuerAlternativeName");
    issuerAltName.setValue("2.5.29.18");

    subjectKeyIdentifier = new ObjectIdentifier("SubjectKeyIdentifier");
    subjectKeyIdentifier.setValue("2.5.29.14");

    authorityKeyIdentifier = new ObjectIdentifier("AuthorityKeyIdentifier");
    authorityKeyIdentifier.setValue("2.5.29.35");
  }

}
