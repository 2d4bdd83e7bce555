package hu.telvilia.cryptosigno.api.a2.ocsp.impl;

import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.CertID_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPRequest_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.SignatureBitString_;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.TBSRequest_;

import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Builds an OCSPRequest (RFC 2560) from CertIDs, an optional requestor name and request
 * extensions: unsigned, signed with a given key, or signed by the A2ApiControl's signer key.
 */
public class OCSPRequestBuilder {

  private static final Map SIGNATURE_OIDS = new HashMap();
  static {
    SIGNATURE_OIDS.put("MD5WITHRSA", "1.2.840.113549.1.1.4");
    SIGNATURE_OIDS.put("SHA1WITHRSA", "1.2.840.113549.1.1.5");
    SIGNATURE_OIDS.put("SHA224WITHRSA", "1.2.840.113549.1.1.14");
    SIGNATURE_OIDS.put("SHA256WITHRSA", "1.2.840.113549.1.1.11");
    SIGNATURE_OIDS.put("SHA384WITHRSA", "1.2.840.113549.1.1.12");
    SIGNATURE_OIDS.put("SHA512WITHRSA", "1.2.840.113549.1.1.13");
    SIGNATURE_OIDS.put("SHA1WITHDSA", "1.2.840.10040.4.3");
    SIGNATURE_OIDS.put("SHA1WITHECDSA", "1.2.840.10045.4.1");
    SIGNATURE_OIDS.put("SHA224WITHECDSA", "1.2.840.10045.4.3.1");
    SIGNATURE_OIDS.put("SHA256WITHECDSA", "1.2.840.10045.4.3.2");
    SIGNATURE_OIDS.put("SHA384WITHECDSA", "1.2.840.10045.4.3.3");
    SIGNATURE_OIDS.put("SHA512WITHECDSA", "1.2.840.10045.4.3.4");
  }

  private GeneralName requestorName;
  private Vector requests = new Vector();
  private X509Extensions requestExtensions;
  private X509Certificate signerCertificate;

  public OCSPRequestBuilder() {
  }

  public void addRequest(CertID_ certId) {
    requests.addElement(new Request(certId.toASN1Object(), null));
  }

  public void setRequestorName(GeneralName requestorName) {
    this.requestorName = requestorName;
  }

  /** Replaces the request extensions set before. */
  public void setRequestExtensions(X509Extensions requestExtensions) {
    this.requestExtensions = requestExtensions;
  }

  /** @return the certificate of the signer of the last signed request, or null */
  public X509Certificate getSignerCertificate() {
    return signerCertificate;
  }

  private TBSRequest buildTBSRequest() throws OCSPException {
    if (requests.isEmpty())
      throw new OCSPException("No request added to OCSP request");
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (int i = 0; i < requests.size(); i++)
      v.add((Request) requests.elementAt(i));
    return new TBSRequest(requestorName, new DERSequence(v), requestExtensions);
  }

  /** Builds an unsigned request. */
  public OCSPRequest_ generate() throws OCSPException {
    return new OCSPRequest_(new OCSPRequest(buildTBSRequest(), null));
  }

  /**
   * Builds a request signed with the given key; the chain goes into the signature, its first
   * certificate being the signer's.
   * @param signatureAlgorithm JCA name of the signature algorithm, e.g. SHA256withRSA
   */
  public OCSPRequest_ generateSigned(String signatureAlgorithm, PrivateKey key, X509Certificate[] chain, String provider)
      throws OCSPException, NoSuchProviderException {
    TBSRequest tbs = buildTBSRequest();
    byte[] signature;
    try {
      Signature sig = Signature.getInstance(signatureAlgorithm, provider);
      sig.initSign(key);
      sig.update(tbs.getDEREncoded());
      signature = sig.sign();
    } catch (NoSuchProviderException e) {
      throw e;
    } catch (Exception e) {
      throw new OCSPException("Unable to sign OCSP request: " + e, e);
    }
    signerCertificate = chain != null && chain.length > 0 ? chain[0] : null;
    return sign(tbs, signatureAlgorithm, signature, chain);
  }

  /**
   * Builds a request signed by the control with its signer key; the signer's certificate path
   * goes into the signature.
   */
  public OCSPRequest_ generateControlSigned(A2ApiControl control) throws OCSPException {
    TBSRequest tbs = buildTBSRequest();
    Vector certs = new Vector();
    SignatureBitString_ sig;
    try {
      sig = control.serviceSignOcspTBSRequest(new TBSRequest_(tbs.getDEREncoded()), certs);
    } catch (OCSPException e) {
      throw e;
    } catch (Exception e) {
      throw new OCSPException("Unable to sign OCSP request: " + e, e);
    }
    X509Certificate[] chain = (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    signerCertificate = chain.length > 0 ? chain[0] : null;
    return sign(tbs, sig.getAlgorithm(), sig.getSignature(), chain);
  }

  private OCSPRequest_ sign(TBSRequest tbs, String signatureAlgorithm, byte[] signature, X509Certificate[] chain)
      throws OCSPException {
    String oid = signatureAlgorithmOID(signatureAlgorithm);
    AlgorithmIdentifier alg = oid.startsWith("1.2.840.113549.")
        ? new AlgorithmIdentifier(new DERObjectIdentifier(oid), new DERNull())
        : new AlgorithmIdentifier(new DERObjectIdentifier(oid));
    DERSequence certSeq = null;
    if (chain != null && chain.length > 0) {
      ASN1EncodableVector v = new ASN1EncodableVector();
      try {
        for (int i = 0; i < chain.length; i++)
          v.add(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(chain[i].getEncoded())));
      } catch (Exception e) {
        throw new OCSPException("Unable to encode certificate for OCSP request: " + e, e);
      }
      certSeq = new DERSequence(v);
    }
    org.bouncycastle.asn1.ocsp.Signature s =
        new org.bouncycastle.asn1.ocsp.Signature(alg, new DERBitString(signature), certSeq);
    return new OCSPRequest_(new OCSPRequest(tbs, s));
  }

  /** The object identifier of a JCA signature algorithm name (an OID is returned as it is). */
  static String signatureAlgorithmOID(String name) throws OCSPException {
    if (name.matches("[0-9]+(\\.[0-9]+)+"))
      return name;
    String oid = (String) SIGNATURE_OIDS.get(name.toUpperCase().replaceAll("-", "").replaceAll("ENCRYPTION$", ""));
    if (oid == null)
      throw new OCSPException("Unknown signature algorithm: " + name);
    return oid;
  }
}
