/*
 * Sets up the inherited certificate registry panel with a translated title, the "PERSONAL" key and
 * the "pkidata/personalcerts" directory.
 */
package hu.telvilia.cryptosigno.app.common.config;

public class PersonalCertificateFilesRegistryPanel extends AbstractCertificateFilesRegistryPanel
{
	public PersonalCertificateFilesRegistryPanel(ConfigManager configManager1) {
		super(configManager1, configManager1.getAssistant().
				translateIt("Személyes tanúsítványok"), "PERSONAL", "pkidata/personalcerts");
	}
}
