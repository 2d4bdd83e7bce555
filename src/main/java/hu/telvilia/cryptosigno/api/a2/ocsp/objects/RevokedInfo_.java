package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.CRLReason;

/**
 * Status "revoked" of a certificate in an OCSP response: the revocation time and the optional
 * reason code.
 */
public class RevokedInfo_ implements CertificateStatus {

  RevokedInfo info;

  public RevokedInfo_(RevokedInfo info) {
    this.info = info;
  }

  public RevokedInfo toASN1Object() {
    return info;
  }

  public Date getRevocationTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssz");
    return sdf.parse(info.getRevocationTime().getTime(), new ParsePosition(0));
  }

  /**
   * @return the CRL reason code, or -1 when the response gives no reason
   */
  public int getRevocationReason() {
    CRLReason reason = info.getRevocationReason();
    if (reason == null)
      return -1;
    return reason.getValue().intValue();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("revoked at ");
    sb.append(info.getRevocationTime().getTime());
    Date d = getRevocationTime();
    if (d != null)
      sb.append(" (").append(new SimpleDateFormat(AbstractOCSPHandler.TIME_DATE_FORMAT).format(d)).append(")");
    int reason = getRevocationReason();
    if (reason >= 0)
      sb.append(", reason: ").append(reason);
    return sb.toString();
  }
}
