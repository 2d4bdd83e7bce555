/*
 * Registry panel for end certificates, passing a translated title and the "END" key to its shared
 * base class.
 */
package hu.telvilia.cryptosigno.app.common.config;

public class EndCertificateDatabaseRegistryPanel extends AbstractCertificateDatabaseRegistryPanel {

	public EndCertificateDatabaseRegistryPanel(ConfigManager configmanager) {
		super(configmanager,configmanager.getAssistant().translateIt("Végtanúsítványok"),"END");
	}

}
