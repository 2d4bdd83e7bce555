package hu.telvilia.cryptosigno.app.common;

import java.io.File;

/** File, which during operation is no more encrypted BUT DIGEST is known.
 */
public class EncryptedFileWithDigest extends FileWithDigest  {
	
	protected File OriginalFile;
	
	/** Constructor with originalFile.
	 * @param pathname
	 * @param digestByte
	 * @param digestAlgName
	 * @param originalFile the original file, must not be null
	 * @throws NullPointerException
	 */
	public EncryptedFileWithDigest(String pathname, byte[] digestByte, String digestAlgName, File originalFile) throws NullPointerException {
		super(pathname, digestByte, digestAlgName);
		if (originalFile == null) {
			throw new NullPointerException("null originalfile");
		}
		this.OriginalFile = new File(originalFile.getAbsolutePath());
	}
	
	public EncryptedFileWithDigest(EncryptedFileWithDigest encryptedFileWithDigest) {
		this(encryptedFileWithDigest.getPath(), 
				encryptedFileWithDigest.getDigestBytes(), 
				encryptedFileWithDigest.getDigestAlgName(),
				encryptedFileWithDigest.getOriginalFile());
		
	}

	public File getOriginalFile() {
		return OriginalFile;
	}

	public File getEncryptedFile() {
		return this;
	}

}
