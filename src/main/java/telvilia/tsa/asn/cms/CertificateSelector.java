/*
 * Lets a certificate identifier test whether a given X.509 certificate is the one it identifies.
 */
package telvilia.tsa.asn.cms;

import telvilia.tsa.asn.x509.X509Certificate2;

public interface CertificateSelector extends RecipientIdentifier {
    public boolean matches(X509Certificate2 certificate);
}
