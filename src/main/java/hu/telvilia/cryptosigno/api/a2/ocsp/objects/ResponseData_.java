package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.util.ExtensionFormatter;

import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Wrapper for the tbsResponseData of a basic OCSP response.
 */
public class ResponseData_ {

  /** Object identifier of the OCSP nonce extension. */
  public static final String OID_NONCE = "1.3.6.1.5.5.7.48.1.2";

  ResponseData data;

  public ResponseData_(ResponseData data) {
    this.data = data;
  }

  public ResponseData toASN1Object() {
    return data;
  }

  /** The version, counted from 1 (v1 is encoded as 0). */
  public int getVersion() {
    return data.getVersion().getValue().intValue() + 1;
  }

  public ResponderID_ getResponderID() {
    return new ResponderID_(data.getResponderID());
  }

  public Date getProducedAt() {
    return new SimpleDateFormat("yyyyMMddHHmmssz").parse(data.getProducedAt().getTime(), new ParsePosition(0));
  }

  public SingleResponse_[] getResponses() {
    ASN1Sequence s = data.getResponses();
    SingleResponse_[] responses = new SingleResponse_[s.size()];
    for (int i = 0; i != responses.length; i++)
      responses[i] = new SingleResponse_(SingleResponse.getInstance(s.getObjectAt(i)));
    return responses;
  }

  public X509Extensions getResponseExtensions() {
    return data.getResponseExtensions();
  }

  /**
   * @return the raw value (the extnValue octets) of the nonce extension, or null without one
   */
  public byte[] getNonceBytes() {
    X509Extensions exts = data.getResponseExtensions();
    if (exts == null)
      return null;
    X509Extension ext = exts.getExtension(new DERObjectIdentifier(OID_NONCE));
    if (ext == null)
      return null;
    return ext.getValue().getOctets();
  }

  /**
   * @return the nonce as an integer, or null without a nonce extension
   */
  public BigInteger getNonceBigInteger() {
    byte[] nonce = getNonceBytes();
    if (nonce == null || nonce.length == 0)
      return null;
    return new BigInteger(nonce);
  }

  public String toString() {
    SimpleDateFormat sdf = new SimpleDateFormat(AbstractOCSPHandler.TIME_DATE_FORMAT);
    StringBuffer sb = new StringBuffer();
    sb.append("    version: ").append(getVersion()).append("\r\n");
    sb.append("    responderID: ").append(getResponderID()).append("\r\n");
    sb.append("    producedAt: ").append(data.getProducedAt().getTime());
    Date d = getProducedAt();
    if (d != null)
      sb.append(" (").append(sdf.format(d)).append(")");
    sb.append("\r\n");
    SingleResponse_[] responses = getResponses();
    sb.append("    responses: ").append(responses.length).append(" response\r\n");
    for (int i = 0; i < responses.length; i++)
      sb.append(responses[i].toString());
    X509Extensions exts = getResponseExtensions();
    if (exts == null) {
      sb.append("    responseExtensions: not present\r\n");
    } else {
      sb.append("    responseExtensions:\r\n");
      int n = 1;
      for (Enumeration e = exts.oids(); e.hasMoreElements();) {
        DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
        X509Extension ext = exts.getExtension(oid);
        sb.append("      [").append(n++).append("] ")
          .append(ExtensionFormatter.format(oid.getId(), ext.isCritical(), ext.getValue().getDEREncoded()))
          .append("\r\n");
      }
    }
    return sb.toString();
  }
}
