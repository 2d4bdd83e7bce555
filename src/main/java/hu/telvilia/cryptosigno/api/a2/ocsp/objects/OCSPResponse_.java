package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseBytes;

/**
 * Wrapper for the OCSPResponse ASN.1 structure (RFC 2560): the response status and, for a
 * successful response, the basic OCSP response it carries. Two responses are equal when their
 * encodings are.
 */
public class OCSPResponse_ {

  OCSPResponse response;
  BasicOCSPResponse_ basicResponse;

  public OCSPResponse_(OCSPResponse response) throws OCSPDecodeException {
    this.response = response;
    decodeBasicResponse();
  }

  public OCSPResponse_(byte[] encoded) throws OCSPDecodeException {
    this(new ByteArrayInputStream(encoded));
  }

  public OCSPResponse_(InputStream in) throws OCSPDecodeException {
    try {
      this.response = OCSPResponse.getInstance(new ASN1InputStream(in).readObject());
    } catch (Exception e) {
      throw new OCSPDecodeException("Unable to decode OCSPResponse", e);
    }
    if (this.response == null)
      throw new OCSPDecodeException("Unable to decode OCSPResponse: no data");
    decodeBasicResponse();
  }

  // The response bytes, when present, must hold a basic OCSP response (the only type defined).
  private void decodeBasicResponse() throws OCSPDecodeException {
    ResponseBytes rb = response.getResponseBytes();
    if (rb == null)
      return;
    if (!OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(rb.getResponseType()))
      throw new OCSPDecodeException("Unsupported OCSP response type: " + rb.getResponseType().getId());
    try {
      basicResponse = new BasicOCSPResponse_(BasicOCSPResponse.getInstance(
          new ASN1InputStream(rb.getResponse().getOctets()).readObject()));
    } catch (Exception e) {
      throw new OCSPDecodeException("Unable to decode BasicOCSPResponse", e);
    }
  }

  public OCSPResponse toASN1Object() {
    return response;
  }

  /**
   * @return the responseStatus: 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater,
   *         5 sigRequired, 6 unauthorized
   */
  public int getStatus() {
    return response.getResponseStatus().getValue().intValue();
  }

  /** @return the object identifier of the response type, or null without response bytes */
  public String getResponseType() {
    ResponseBytes rb = response.getResponseBytes();
    return rb == null ? null : rb.getResponseType().getId();
  }

  /** @return the basic OCSP response, or null when the response carries none */
  public BasicOCSPResponse_ getBasicOCSPResponse() {
    return basicResponse;
  }

  public byte[] getEncoded() throws OCSPEncodeException {
    try {
      return response.getEncoded();
    } catch (IOException e) {
      throw new OCSPEncodeException("Error at encoding OCSPResponse", e);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof OCSPResponse_))
      return false;
    return Arrays.equals(response.getDEREncoded(), ((OCSPResponse_) o).response.getDEREncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(response.getDEREncoded());
  }

  public String toString() {
    return toString(AbstractOCSPHandler.CERT_DETAILS);
  }

  /**
   * @param detailedCert show the certificates in full rather than in one line each
   */
  public String toString(boolean detailedCert) {
    StringBuffer sb = new StringBuffer();
    sb.append("----- start of OCSPResponse -----\r\n");
    sb.append("  responseStatus: ").append(getStatus()).append("\r\n");
    if (basicResponse == null) {
      sb.append("  responseBytes: not present\r\n");
    } else {
      sb.append("  responseType: ").append(getResponseType()).append("\r\n");
      sb.append(basicResponse.toString(detailedCert));
    }
    sb.append("------ end of OCSPResponse  -----\r\n");
    return sb.toString();
  }
}
