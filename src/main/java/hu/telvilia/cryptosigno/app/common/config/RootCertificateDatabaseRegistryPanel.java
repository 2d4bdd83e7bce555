/*
 * Sets up the certificate registry panel for the ROOT category, handing the base class the
 * translated "Gyökér tanúsítványok" title.
 */
package hu.telvilia.cryptosigno.app.common.config;

/**
 * Gyökér tanúsítványok nyílvántartó panel.
 * 
 *
 */
public class RootCertificateDatabaseRegistryPanel extends AbstractCertificateDatabaseRegistryPanel{

	/**
	 * 
	 * @param configmanager
	 */
	public RootCertificateDatabaseRegistryPanel(ConfigManager configmanager) {
		super(configmanager, 
			configmanager.getAssistant().translateIt("Gyökér tanúsítványok"), 
			"ROOT");
	}

}
