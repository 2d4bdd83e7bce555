/*
 * Declares configuration loading, saving and existence checks; load and save may throw
 * SignatureException besides IOException, and loading may also throw
 * SignatureVerificationException.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.SignatureVerificationException;

import java.io.IOException;
import java.security.SignatureException;

public interface PersistentConfigHandler
{
	public void loadConfig() throws IOException, SignatureException, SignatureVerificationException;

	public void saveConfig() throws SignatureException, IOException;

	public boolean isConfigExist();
}
