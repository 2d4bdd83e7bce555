package hu.telvilia.cryptosigno.app.common;

/** Operations holding a certPathWizard.
 */
public interface WithCertPathWizard {
	
	/** Set certPathWizard.
	 * @param certPathWizard
	 */
	public void setCertPathWizard(CertPathWizard certPathWizard);

	/** Get certPathWizard.
	 * @return certPathWizard
	 */
	public CertPathWizard getCertPathWizard();

}
