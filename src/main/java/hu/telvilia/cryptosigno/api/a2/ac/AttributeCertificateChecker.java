/*
 * Checks an attribute certificate against candidate holder and issuer certificates, and throws if
 * any step fails. A single check call finds the holder PKC in pkcs and the issuer PKC in aacs,
 * then verifies the signature with the issuer's key. It then checks the issuer's key usage and
 * basic constraints, the validity at the given date and the critical extensions. Each call records
 * what it found in the Last* fields, which the three getters expose afterwards.
 */
package hu.telvilia.cryptosigno.api.a2.ac;

import hu.telvilia.cryptosigno.api.CertificateKeyUsageException;
import hu.telvilia.cryptosigno.api.InvalidCACertificateException;
import hu.telvilia.cryptosigno.api.UnsupportedCertificateExtensionException;
import hu.telvilia.cryptosigno.api.a2.ac.objects.AttributeCertificate_;

import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a checker class for AttributeCertificate_ objects.
 * The check throws an exception if it fails.
 */

public class AttributeCertificateChecker {

    /**
     * Reset at the start of every check and filled in as each stage succeeds. After a failure, a
     * null here shows which lookup was not reached.
     */
    protected AttributeCertificate_ LastAC;
    protected X509Certificate LastHolderPKC;
    protected X509Certificate LastIssuerPKC;
    
    /**
     * Checks an AttributeCertificate_ object
     *
     * @param  aCert the AttributeCertificate_
     * @param  date {@link java.util.Date java.util.Date} object representing the date
     *         with which to check the validity of the AttributeCertificate_ object
     * @param  pkcs
     *         the {@link java.util.Collection Collection} of certificates
     *         of the possible holder certificates.
     * @param  aacs
     *         the {@link java.util.Collection Collection} of certificates
     *         of the possible AA certificates.
     *
     * @throws ClassCastException
     *         declared by the check
     * @throws CertificateException if this AttributeCertificate_ can not be verified successfully
     * @throws SignatureException if signature verification failed due to manipulation of the signed document
     */
    public void check(AttributeCertificate_ aCert, Date date, Collection pkcs, Collection aacs) 
        throws ClassCastException,CertificateException,java.security.SignatureException {

        StringBuffer sb = new StringBuffer();        
        X509Certificate holderPKC, issuerPKC;
        
        holderPKC = null;
        issuerPKC = null;
        // The AC is recorded before any test, so getLastCheckedAC returns it even when the check
        // fails.
        LastAC = aCert;
        LastHolderPKC = null;
        LastIssuerPKC = null;
        
        try {
        
            // When the AC carries no holder PKC issuer information, holderPKC is still null from
            // above, so the check fails here with a CertificateException.
            if (aCert.getHolderPKCIssuer()==null) {
                if (holderPKC==null) {
                    sb.setLength(0);
                    sb.append("Information about holder PKC is not available from ");
                    sb.append(aCert.shortDesc());   
                    throw new CertificateException(sb.toString());
                }
            }
            holderPKC = aCert.searchForHolderPKC(pkcs);
            if (holderPKC==null) {
                sb.setLength(0);
                sb.append("Holder PKC was not found for ");
                sb.append(aCert.shortDesc());   
                throw new CertificateException(sb.toString());
            }
            LastHolderPKC = holderPKC;
    
            // Without issuer PKC issuer information, the AC's issuer name must be present for the
            // search. Both branches then search aacs in the same way.
            if (aCert.getIssuerPKCIssuer()==null) {
                if (aCert.getIssuer()==null) {
                    sb.setLength(0);
                    sb.append("Information about issuer PKC is not available from ");
                    sb.append(aCert.shortDesc());   
                    throw new CertificateException(sb.toString());
                }
                else {
                    issuerPKC = aCert.searchForIssuerPKC(aacs);
                    if (issuerPKC==null) {
                        sb.setLength(0);
                        sb.append("Issuer PKC was not found for ");
                        sb.append(aCert.shortDesc());   
                        throw new CertificateException(sb.toString());
                    }
                    LastIssuerPKC = issuerPKC;
                }
            }
            else {
                issuerPKC = aCert.searchForIssuerPKC(aacs);
                if (issuerPKC==null) {
                    sb.setLength(0);
                    sb.append("Issuer PKC was not found for ");
                    sb.append(aCert.shortDesc());   
                    throw new CertificateException(sb.toString());
                }
                LastIssuerPKC = issuerPKC;
            }
            
            // The signature is verified before the key usage and constraint tests, so a tampered
            // AC fails first with SignatureException.
            aCert.verify(issuerPKC.getPublicKey());
    
            boolean[] keyusage = issuerPKC.getKeyUsage();
            // Index 1 is the nonRepudiation bit in KeyUsage order. A certificate without the
            // extension yields null here, which ends in the wrapped CertificateException below.
            if (keyusage[1] == false /* nonRepudiation bit */) 
                throw new CertificateKeyUsageException("nonRepudiation bit must be true in the AA certificate");
                
            // getBasicConstraints returns -1 only when the JDK does not see the certificate as a
            // CA, so any CA certificate is rejected as an AA certificate.
            if (issuerPKC.getBasicConstraints()!=-1)
                throw new InvalidCACertificateException("AA certificate must not have basicConstraints extension");
                
            aCert.checkValidity(date);
            
            if (aCert.hasUnsupportedCriticalExtension()) {
                sb.setLength(0);
                sb.append("This attribute certificate contains unsupported critical extension(s): ");
                Set s = aCert.getCriticalExtensionOIDs();
                Iterator it;
                int count = 0;
                // Every critical extension OID is listed, not only the unsupported ones, separated
                // by commas. For example, two OIDs give "oid1,oid2" followed by a newline and the
                // short description.
                for (it=s.iterator(); it.hasNext(); count++) {
                    if (count>0) sb.append(",");
                    sb.append(it.next());   
                }
                
                sb.append("\n");
                sb.append(aCert.shortDesc());   
                throw new UnsupportedCertificateExtensionException(sb.toString());  
            }
        }
        catch (java.security.SignatureException e) {
        	throw e;
        }
        catch (Throwable e) {
        	// Every other failure becomes a CertificateException with the original as its cause,
        	// including the CertificateExceptions and key usage or CA exceptions thrown above.
        	// Callers must read getCause for the specific reason.
        	CertificateException ce = new CertificateException("Unable to check AC");
            ce.initCause(e);
            throw ce;
        }
    }

    public AttributeCertificate_ getLastCheckedAC() {
        return this.LastAC;
    }

    public X509Certificate getLastCheckedACHolderPKC() {
        return this.LastHolderPKC;
    }

    public X509Certificate getLastCheckedACIssuerPKC() {
        return this.LastIssuerPKC;
    }
    
}
