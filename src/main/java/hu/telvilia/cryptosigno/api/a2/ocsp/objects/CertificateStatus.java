package hu.telvilia.cryptosigno.api.a2.ocsp.objects;

/**
 * The status of one certificate in an OCSP response: {@link GoodInfo}, {@link RevokedInfo_} or
 * {@link UnknownInfo_}.
 */
public interface CertificateStatus {
}
