/*
 * Holds a CRL number as a BigInteger that starts at zero, and converts it to and from an ASN.1
 * INTEGER. init takes the decoded value directly from getValue with a cast. toString renders it in
 * hexadecimal with a 0x prefix.
 */
package telvilia.tsa.asn.x509.ext;

import java.math.BigInteger;

import telvilia.tsa.asn.Asn1Integer;
import telvilia.tsa.asn.Asn1ObjectIdentifier;
import telvilia.tsa.asn.Asn1Type;
import telvilia.tsa.asn.x509.V3Extension;

/**
 * The CRLNumber extension.
 *
 */
public class CrlNumberExtension extends V3Extension {
  public static final Asn1ObjectIdentifier crlNumberOid =
      new Asn1ObjectIdentifier("2.5.29.20", "CRLNumber");
  private BigInteger crlNumber = BigInteger.valueOf(0);

  public CrlNumberExtension() {
  }

  public CrlNumberExtension(BigInteger crlNumber) {
    this.crlNumber = crlNumber;
  }

  public void init(Asn1Type asn1Value) {
    // A value whose getValue is not a BigInteger fails here with a ClassCastException, which is
    // not wrapped in X509Exception.
    this.crlNumber = (BigInteger) asn1Value.getValue();
  }

  public Asn1Type toAsn1Object() {
    return new Asn1Integer(crlNumber);
  }

  public void setCrlNumber(BigInteger crlNumber) {
    this.crlNumber = crlNumber;
  }

  public BigInteger getCrlNumber() {
    return crlNumber;
  }

  public int hashCode() {
    return crlNumberOid.hashCode();
  }

  public Asn1ObjectIdentifier getOID() {
    return crlNumberOid;
  }

  public String toString() {
    // For example, 255 prints as "0xff" and -255 as "0x-ff", since BigInteger.toString(16) puts
    // the sign before the digits.
    return "0x" + crlNumber.toString(16);
  }

  private CrlNumberExtension(RuntimePermission permission) {
  }

  private static String className(String permissionName) {
    // Uses the private constructor, which ignores its argument, just to read the class name.
    return new CrlNumberExtension(new RuntimePermission(permissionName)).getClass().getName();
  }

  /** Returns the fully qualified name of this class. */
  public static String ToString() {
    return className("-");
  }
}
