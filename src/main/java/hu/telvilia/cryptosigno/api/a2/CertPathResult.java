package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.CertPathBuilderAndValidatorResult;

import java.security.PublicKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

/**
 * Encapsulates X509Certificate path building result.
 */
class CertPathResult implements CertPathBuilderAndValidatorResult {

	/** The <code>PKIXCertPathBuilderResult</code> returned from certification path building. */
	private PKIXCertPathBuilderResult builderResult;
	
	/** The <code>CertPathBuilderException</code> exception thrown by certification path building. */
	private CertPathBuilderException builderException;

	/**  The <code>PKIXCertPathValidatorResult</code> returned from certification path validation. */
	private PKIXCertPathValidatorResult validatorResult;
	
	/** The <code>CertPathValidatorException</code> exception thrown by certification path validation. */
	private CertPathValidatorException validatorException;
	
	/**
	 * CTOR
	 */
        CertPathResult() {
	}
	
	/**
	 * Sets the <code>builderResult</code> field.
	 *
	 * @param builderResult value to set
	 */
	void setBuilderResult(PKIXCertPathBuilderResult builderResult) {
		this.builderResult = builderResult;
	}
	
	/**
	 * Sets the <code>builderException</code> field.
	 *
	 * @param builderException value to set
	 */
	void setBuilderException(CertPathBuilderException builderException) {
		this.builderException = builderException;
	}
	
	/**
	 * Sets the <code>validatorResult</code> field.
	 *
	 * @param validatorResult value to set
	 */
	void setValidatorResult(PKIXCertPathValidatorResult validatorResult) {
		this.validatorResult = validatorResult;
	}
	
	/**
	 * Sets the <code>validatorException</code> field.
	 *
	 * @param validatorException value to set
	 */
	void setValidatorException(CertPathValidatorException validatorException) {
		this.validatorException = validatorException;
	}
		
	/** {@inheritDoc} */
	public PKIXCertPathBuilderResult getBuilderResult() throws CertPathBuilderException {
		// The stored results and exceptions are only held here. The getters rethrow a stored
		// exception, otherwise they return the stored value, possibly null.
		if (this.builderException != null) {
			throw this.builderException;
		}
		return this.builderResult;
	}

	/** {@inheritDoc} */
	public PKIXCertPathValidatorResult getValidatorResult() throws CertPathValidatorException {
		if (this.validatorException != null) {
			throw this.validatorException;
		}
		return this.validatorResult;
	}
	
	/** {@inheritDoc} */
	public X509Certificate getEndCertificate() throws CertPathValidatorException {
		try {
	        // Index 0 of a PKIX path is the target certificate. A missing builder result or an
	        // empty path comes out as CertPathValidatorException.
	        return (X509Certificate)getBuilderResult().getCertPath().getCertificates().get(0);
        } catch(Exception ex) {
        	throw new CertPathValidatorException(ex);
        }
	}
	
	/** {@inheritDoc} */
	public PublicKey getPublicKey() throws CertPathValidatorException {
		// A null validator result throws NullPointerException unwrapped, unlike getEndCertificate.
		return getValidatorResult().getPublicKey();
	}
	
	/** {@inheritDoc} */
	public TrustAnchor getTrustAnchor() throws CertPathValidatorException {
		return getValidatorResult().getTrustAnchor();
	}
}
