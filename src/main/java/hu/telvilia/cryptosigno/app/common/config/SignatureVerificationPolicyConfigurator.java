/*
 * Reuses SignaturePolicyConfigurator for the verification policy, with the default folder
 * config/sigverpolicy. It replaces only the settings panel, a CSP titled for the verification
 * policy, and the configurator name.
 */
package hu.telvilia.cryptosigno.app.common.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;

public class SignatureVerificationPolicyConfigurator extends SignaturePolicyConfigurator {
	
	protected static Log LOGGER = 
		LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.SignatureVerificationPolicyConfigurator");
	
	public SignatureVerificationPolicyConfigurator(App app) {
		super(app, "config/sigverpolicy", "config.cfg");
	}
	
	
	public SignatureVerificationPolicyConfigurator(App app, String subdir, String filename) {
		super(app, subdir, filename);
	}
	

	public ConfigSettingsPanel createSettingsPanel() {
		return new CSP(this, Assistant.translateIt("Ellenőrzési szabályzat"));
	}


	public String getConfiguratorName() {
		return "SignatureVerificationPolicyConfigurator";
	}
}
