package hu.telvilia.cryptosigno.api.a2.ocsp.util;

import hu.telvilia.jce.provider.addendum.ASN1Dump;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.util.encoders.Hex;

/**
 * Text forms of object identifiers and of extensions in OCSP requests and responses.
 */
public class ExtensionFormatter {

  private ExtensionFormatter() {
  }

  /**
   * @return the name of the object identifier, or an empty string when it has no known name
   */
  public static String getOIDName(String oid) {
    return ASN1Dump.GetOIDDesc(oid).trim();
  }

  public static String getOIDName(DERObjectIdentifier oid) {
    return getOIDName(oid.getId());
  }

  /**
   * One line for an extension: name, identifier, criticality and value.
   * @param value the DER-encoded extension value (an OCTET STRING), as
   *        {@link java.security.cert.X509Extension#getExtensionValue} gives it; may be null
   */
  public static String format(String oid, boolean critical, byte[] value) {
    StringBuffer sb = new StringBuffer();
    String name = getOIDName(oid);
    if (name.length() > 0)
      sb.append(name).append(" (").append(oid).append(")");
    else
      sb.append(oid);
    if (critical)
      sb.append(" critical");
    sb.append(": ");
    if (value == null) {
      sb.append("no value");
      return sb.toString();
    }
    byte[] octets = value;
    try {
      ASN1Object o = ASN1Object.fromByteArray(value);
      if (o instanceof ASN1OctetString)
        octets = ((ASN1OctetString) o).getOctets();
    } catch (Exception e) {
      // not DER: shown as it is
    }
    String dump = null;
    try {
      ASN1Object inner = ASN1Object.fromByteArray(octets);
      if (inner.getEncoded().length == octets.length)
        dump = ASN1Dump.dumpAsString(inner, " ").trim();
    } catch (Exception e) {
      dump = null;
    }
    if (dump != null && dump.length() > 0)
      sb.append(dump);
    else
      sb.append(new String(Hex.encode(octets)));
    return sb.toString();
  }
}
