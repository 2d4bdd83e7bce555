/*
 * Status returned when the OCSP status tag is neither good nor revoked.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

public class UnknownInfo_ implements CertificateStatus {
  public UnknownInfo_() {
  }
}
