/*
 * Combined result of building and then validating a certificate path, exposing the standard PKIX
 * builder and validator results plus the end certificate, public key and trust anchor. Every
 * accessor declares an exception, so reading a result can fail; only getBuilderResult declares the
 * builder exception.
 */
package hu.telvilia.cryptosigno.api;

import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

public interface CertPathBuilderAndValidatorResult
{

  public PKIXCertPathBuilderResult
  getBuilderResult()
  throws CertPathBuilderException;

  public PKIXCertPathValidatorResult
  getValidatorResult()
  throws CertPathValidatorException;

  public X509Certificate
  getEndCertificate()
  throws CertPathValidatorException;

  public PublicKey
  getPublicKey()
  throws CertPathValidatorException;

  public TrustAnchor
  getTrustAnchor()
  throws CertPathValidatorException;
}
