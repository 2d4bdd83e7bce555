package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.SignatureVerificationException;

import java.io.InputStream;
import java.security.SignatureException;

/**
 * Signs or verifies configuration content read from a stream; both methods return nothing, so
 * outcomes are reported through exceptions.
 */
public interface ConfigSigner {

  /** Create a signature for the content. */
  public void createSignature(InputStream contentStream) throws SignatureException;

  /** Verify the signature of the content. */
  public void verifySignature(InputStream contentStream) throws SignatureException,
      SignatureVerificationException;
}
