/*
 * Declares building one OCSP request for a batch of target certificates and their issuer
 * certificates.
 */
package hu.telvilia.cryptosigno.api.a2.ocsp;

import hu.telvilia.cryptosigno.api.OCSPException;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPRequest_;

import java.security.cert.X509Certificate;

public interface OCSPClient {

        public OCSPRequest_ generateOCSPRequest(X509Certificate[] targetCerts, X509Certificate[] issuerCerts)  throws OCSPException;

}
