/*
 * Checked IOException subtype for failed password encryption or decryption; constructors given a
 * cause attach it with initCause, since only the message reaches super.
 */
package hu.telvilia.cryptosigno.app.common.config;

import java.io.IOException;

public class PasswordEncryptDecryptException extends IOException {
	public PasswordEncryptDecryptException()
	{
	}

	public PasswordEncryptDecryptException(String s)
	{
		super(s);
	}

	public PasswordEncryptDecryptException(String s, Throwable t)
	{
		super(s);
		this.initCause(t);
	}

	public PasswordEncryptDecryptException(Throwable t)
	{
		this.initCause(t);
	}
}
