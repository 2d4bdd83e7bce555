/*
 * Declares paired string encrypt and decrypt operations, plus variants named for Base64 encoding
 * of input or output; every method can throw the checked PasswordEncryptDecryptException, which
 * callers must catch or declare.
 */
package hu.telvilia.cryptosigno.app.common.config;

public interface PasswordHandler
{

	public String encrypt( String uncryptedStr) throws PasswordEncryptDecryptException;

	public String decrypt( String cryptedStr) throws PasswordEncryptDecryptException;


	public String encryptToBase64( String uncryptedStr) throws PasswordEncryptDecryptException;


	public String decryptToBase64( String cryptedtoBase64Str) throws PasswordEncryptDecryptException;


	public String decodeBase64Decrypt(String encodedc64Str) throws PasswordEncryptDecryptException;

	public String decodeBase64EncryptToBase64( String uncryptedStr) throws PasswordEncryptDecryptException;

	public String decodeBase64DecryptToBase64( String cryptedStr) throws PasswordEncryptDecryptException;
}
