package hu.telvilia.cryptosigno.app.common;

import java.io.File;

/** File, which during operation may be encrypted AND decrypted.
 */
public class EncryptedFile extends File {

	protected File DecryptedFile;
	protected boolean IsEncrypted = CryptoUtils.IsEncryptedFile(this);
	
	/** Creates the file from the given name, without a decrypted counterpart.
	 * @param pathname Name of file
	 */
	public EncryptedFile(String pathname) {
		this(pathname, (File)null);
	}

	/** This constructor creates the file from a given name,
	 * the encrypted status is decided by CryptoUtils.
	 * @param pathname
	 * @param decryptedFile
	 */
	public EncryptedFile(String pathname, File decryptedFile) {
		super(pathname);
		if (decryptedFile != null) {
			DecryptedFile = new File(decryptedFile.getAbsolutePath()) ;
		}
	}
	
	public EncryptedFile(EncryptedFile encryptedFile) {
		this(encryptedFile.getPath(), encryptedFile.getDecryptedFile());
	}
	
	/** Is it encrypted?
	 * @return yes or no
	 */
	public boolean isEncrypted() { 
		return IsEncrypted;
	}

	/** The decrypted version of the file - can be the same as this
	 * @return decrypted file
	 */
	public File getDecryptedFile() {
		if (! isEncrypted()) {
			return this;
		}
		return DecryptedFile;
	}

	/** The encrypted version of the file - can be the same as this
	 * @return encrypted file
	 */
	public File getEncryptedFile() {
		return this;
	}

}
