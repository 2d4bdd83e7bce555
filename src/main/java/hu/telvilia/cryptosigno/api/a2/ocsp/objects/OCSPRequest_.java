package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

import hu.telvilia.cryptosigno.api.OCSPDecodeException;
import hu.telvilia.cryptosigno.api.OCSPEncodeException;
import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.ocsp.AbstractOCSPHandler;
import hu.telvilia.cryptosigno.api.a2.ocsp.util.ExtensionFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

import telvilia.tsa.util.UTIL;

/**
 * Wrapper for the OCSPRequest ASN.1 structure (RFC 2560), signed or unsigned.
 */
public class OCSPRequest_ {

  OCSPRequest request;

  public OCSPRequest_(OCSPRequest request) {
    this.request = request;
  }

  public OCSPRequest_(byte[] encoded) throws OCSPDecodeException {
    this(new ByteArrayInputStream(encoded));
  }

  public OCSPRequest_(InputStream in) throws OCSPDecodeException {
    try {
      this.request = OCSPRequest.getInstance(new ASN1InputStream(in).readObject());
    } catch (Exception e) {
      throw new OCSPDecodeException("Unable to decode OCSPRequest", e);
    }
    if (this.request == null)
      throw new OCSPDecodeException("Unable to decode OCSPRequest: no data");
  }

  public OCSPRequest toASN1Object() {
    return request;
  }

  public byte[] getEncoded() throws OCSPEncodeException {
    try {
      return request.getEncoded();
    } catch (IOException e) {
      throw new OCSPEncodeException("Error at encoding OCSPRequest", e);
    }
  }

  public TBSRequest_ getTBSRequest() throws OCSPDecodeException, OCSPEncodeException {
    try {
      return new TBSRequest_(request.getTbsRequest().getEncoded());
    } catch (IOException e) {
      throw new OCSPEncodeException("Error at encoding TBSRequest", e);
    }
  }

  /** The version, counted from 1 (v1 is encoded as 0). */
  public int getVersion() {
    return request.getTbsRequest().getVersion().getValue().intValue() + 1;
  }

  public GeneralName getRequestorName() {
    return request.getTbsRequest().getRequestorName();
  }

  public Request_[] getRequestList() {
    ASN1Sequence s = request.getTbsRequest().getRequestList();
    Request_[] list = new Request_[s.size()];
    for (int i = 0; i < list.length; i++)
      list[i] = new Request_(Request.getInstance(s.getObjectAt(i)));
    return list;
  }

  public X509Extensions getRequestExtensions() {
    return request.getTbsRequest().getRequestExtensions();
  }

  /**
   * @return the raw value (the extnValue octets) of the nonce extension, or null without one
   */
  public byte[] getNonceBytes() {
    X509Extensions exts = getRequestExtensions();
    if (exts == null)
      return null;
    X509Extension ext = exts.getExtension(new DERObjectIdentifier(ResponseData_.OID_NONCE));
    if (ext == null)
      return null;
    return ext.getValue().getOctets();
  }

  public BigInteger getNonceBigInteger() {
    byte[] nonce = getNonceBytes();
    if (nonce == null || nonce.length == 0)
      return null;
    return new BigInteger(nonce);
  }

  public boolean isSigned() {
    return request.getOptionalSignature() != null;
  }

  /** @return the signature algorithm OID, or null for an unsigned request */
  public String getSignatureAlgOID() {
    if (!isSigned())
      return null;
    return request.getOptionalSignature().getSignatureAlgorithm().getObjectId().getId();
  }

  /** @return the signature bytes, or null for an unsigned request */
  public byte[] getSignature() {
    if (!isSigned())
      return null;
    return request.getOptionalSignature().getSignature().getBytes();
  }

  /**
   * @return the certificates carried with the signature; empty if there are none
   */
  public X509Certificate[] getCerts(String provider) throws OCSPDecodeException, NoSuchProviderException {
    ArrayList certs = new ArrayList();
    if (isSigned() && request.getOptionalSignature().getCerts() != null) {
      try {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
        for (Enumeration e = request.getOptionalSignature().getCerts().getObjects(); e.hasMoreElements();) {
          byte[] enc = ((DEREncodable) e.nextElement()).getDERObject().getEncoded();
          certs.add(cf.generateCertificate(new ByteArrayInputStream(enc)));
        }
      } catch (NoSuchProviderException e) {
        throw e;
      } catch (Exception e) {
        throw new OCSPDecodeException("Unable to decode certificate from signature", e);
      }
    }
    return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
  }

  /**
   * Verifies the signature with the given key.
   * @return true if the signature verifies; false for an unsigned request
   */
  public boolean verify(PublicKey key, String provider) throws OCSPException, NoSuchProviderException {
    if (!isSigned())
      return false;
    try {
      Signature sig = Signature.getInstance(getSignatureAlgOID(), provider);
      sig.initVerify(key);
      sig.update(request.getTbsRequest().getDEREncoded());
      return sig.verify(getSignature());
    } catch (NoSuchProviderException e) {
      throw e;
    } catch (Exception e) {
      throw new OCSPException("Unable to verify signature in OCSPRequest: " + e, e);
    }
  }

  /**
   * Verifies the request: an unsigned request passes; a signed one passes when the first
   * certificate carried with the signature (the signer's) verifies it.
   */
  public boolean verify() throws OCSPException {
    if (!isSigned())
      return true;
    try {
      X509Certificate[] certs = getCerts("TelviliaCryptoProvider");
      if (certs.length == 0)
        return false;
      return verify(certs[0].getPublicKey(), "TelviliaCryptoProvider");
    } catch (NoSuchProviderException e) {
      throw new OCSPException("Unable to verify signature in OCSPRequest: " + e, e);
    }
  }

  public String toString() {
    return toString(AbstractOCSPHandler.CERT_DETAILS);
  }

  /**
   * @param detailedCert show the certificates in full rather than in one line each
   */
  public String toString(boolean detailedCert) {
    StringBuffer sb = new StringBuffer();
    sb.append("----- start of OCSPRequest -----\r\n");
    sb.append("  version: ").append(getVersion()).append("\r\n");
    sb.append("  requestorName: ");
    sb.append(getRequestorName() == null ? "not present" : getRequestorName().toString());
    sb.append("\r\n");
    Request_[] list = getRequestList();
    sb.append("  requestList: ").append(list.length).append(" request\r\n");
    for (int i = 0; i < list.length; i++)
      sb.append(list[i].toString());
    X509Extensions exts = getRequestExtensions();
    if (exts == null) {
      sb.append("  requestExtensions: not present\r\n");
    } else {
      sb.append("  requestExtensions:\r\n");
      int n = 1;
      for (Enumeration e = exts.oids(); e.hasMoreElements();) {
        DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
        X509Extension ext = exts.getExtension(oid);
        sb.append("    [").append(n++).append("] ")
          .append(ExtensionFormatter.format(oid.getId(), ext.isCritical(), ext.getValue().getDEREncoded()))
          .append("\r\n");
      }
    }
    if (!isSigned()) {
      sb.append("  optionalSignature: not present\r\n");
    } else {
      sb.append("  signatureAlgorithm: ").append(getSignatureAlgOID()).append(" ")
        .append(ExtensionFormatter.getOIDName(getSignatureAlgOID())).append("\r\n");
      byte[] sig = getSignature();
      sb.append("  signature: ").append(sig.length).append(" bytes [").append(UTIL.ToString(sig, 0, 10)).append("...]\r\n");
      try {
        X509Certificate[] certs = getCerts("TelviliaCryptoProvider");
        sb.append("  certs: ").append(certs.length).append(" certificate\r\n");
        for (int i = 0; i < certs.length; i++) {
          sb.append("---------- ").append(i + 1).append(" / ").append(certs.length).append(" Certificate\r\n");
          sb.append(detailedCert ? Util.CertificateToString(certs[i]) : Util.CertificateDescription(certs[i]));
          sb.append("\r\n");
        }
      } catch (Exception e) {
        sb.append("  certs: ").append(e).append("\r\n");
      }
    }
    sb.append("------ end of OCSPRequest  -----\r\n");
    return sb.toString();
  }
}
