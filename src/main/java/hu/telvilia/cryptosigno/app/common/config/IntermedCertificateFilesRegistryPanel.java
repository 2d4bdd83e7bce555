/*
 * Registry panel for intermediate certificate files, adding the "pkidata/intermedcerts" path to
 * the translated title and "INTERMED" key.
 */
package hu.telvilia.cryptosigno.app.common.config;

public class IntermedCertificateFilesRegistryPanel extends AbstractCertificateFilesRegistryPanel {

	public IntermedCertificateFilesRegistryPanel(ConfigManager configmanager) {
		super(configmanager,configmanager.getAssistant().translateIt("Közbenső tanúsítványok"),"INTERMED","pkidata/intermedcerts");
	}

}
