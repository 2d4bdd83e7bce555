package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

/**
 * Status "good" of a certificate in an OCSP response.
 */
public class GoodInfo implements CertificateStatus {
  public GoodInfo() {
  }

  public String toString() {
    return "good";
  }
}
