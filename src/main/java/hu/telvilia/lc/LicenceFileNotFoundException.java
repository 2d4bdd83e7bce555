/*
 * Reports a missing licence file while carrying the signer certificate and the file that was
 * looked for, both readable through getters.
 */
package hu.telvilia.lc;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.cert.X509Certificate;

/**
 * Ha nincs meg a licencfájl
 */
public class LicenceFileNotFoundException extends FileNotFoundException {
	
	/**
	 * Az aláíró tanúsítványa
	 */
	protected X509Certificate SignerCertificate;
	
	protected File LicenceFile;
	
	protected LicenceFileNotFoundException() {
		super();
	}

	protected LicenceFileNotFoundException(String message) {
		super(message);
	}

	/**
	 * Sets the message first, then stores both values; the protected constructors leave them null.
	 */
	public LicenceFileNotFoundException(X509Certificate signercertificate, File licencefile, String message) {
		this(message);
		SignerCertificate = signercertificate;
		LicenceFile = licencefile;
	}

	public X509Certificate getSignerCertificate() {
		return SignerCertificate;
	}
	
	public File getLicenceFile() {
		return LicenceFile;
	}

}
