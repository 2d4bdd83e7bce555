package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Wrapper for one Request (the CertID asked about) of an OCSP request.
 */
public class Request_ {

  Request request;

  public Request_(Request request) {
    this.request = request;
  }

  public Request toASN1Object() {
    return request;
  }

  public CertID_ getCertID() {
    return new CertID_(request.getReqCert());
  }

  public X509Extensions getSingleRequestExtensions() {
    return request.getSingleRequestExtensions();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("  Request:\r\n");
    sb.append(getCertID().toString("  "));
    sb.append("    singleRequestExtensions: ");
    sb.append(getSingleRequestExtensions() == null ? "not present" : "present");
    sb.append("\r\n");
    return sb.toString();
  }
}
