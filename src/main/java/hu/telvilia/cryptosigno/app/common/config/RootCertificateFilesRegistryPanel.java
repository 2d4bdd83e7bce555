package hu.telvilia.cryptosigno.app.common.config;

/**
 * Gyökér tanúsítványok nyílvántartó panel konfigurációszerkesztő.
 * 
 *
 */
public class RootCertificateFilesRegistryPanel extends AbstractCertificateFilesRegistryPanel{

	/**
	 * Gyökér tanúsítványok szerkesztése.
	 * 
	 * @param configmanager
	 */
	public RootCertificateFilesRegistryPanel(ConfigManager configmanager) {
		// Same "ROOT" category as the database panel, plus the "pkidata/trustanchors" path passed
		// to the superclass.
		super(configmanager, 
				configmanager.getAssistant().translateIt("Gyökér tanúsítványok"), 
			"ROOT", "pkidata/trustanchors");
	}
	
}
