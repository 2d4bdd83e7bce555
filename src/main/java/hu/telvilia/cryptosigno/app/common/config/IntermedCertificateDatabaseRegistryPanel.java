/*
 * Registry panel for intermediate certificates, passing a translated title and the "INTERMED" key
 * to its database base class.
 */
package hu.telvilia.cryptosigno.app.common.config;

public class IntermedCertificateDatabaseRegistryPanel extends AbstractCertificateDatabaseRegistryPanel {

	public IntermedCertificateDatabaseRegistryPanel(ConfigManager configmanager) {
		super(configmanager,configmanager.getAssistant().translateIt("Közbenső tanúsítványok"),"INTERMED");
	}

}
