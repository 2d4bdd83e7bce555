/*
 * Checked security exception for X.509 errors, with or without a message.
 */
package telvilia.tsa.asn.x509;

import java.security.GeneralSecurityException;

public class X509Exception extends GeneralSecurityException {
	public X509Exception() {
		super();
	}

	public X509Exception(String message) {
		super(message);
	}
}
