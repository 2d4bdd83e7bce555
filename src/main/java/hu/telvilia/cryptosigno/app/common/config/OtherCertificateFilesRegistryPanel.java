/*
 * Sets up the inherited certificate registry panel with a translated title, the "OTHEREE" key and
 * the "pkidata/othereecerts" directory.
 */
package hu.telvilia.cryptosigno.app.common.config;

public class OtherCertificateFilesRegistryPanel extends AbstractCertificateFilesRegistryPanel {

	public OtherCertificateFilesRegistryPanel(ConfigManager configManager1) {
		super(configManager1, configManager1.getAssistant().
			translateIt("Más személyek tanúsítványai"), "OTHEREE", "pkidata/othereecerts");
	}
}
