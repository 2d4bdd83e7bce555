package hu.telvilia.cryptosigno.app.common;

import java.io.File;

/** File with digest.
 */
public class FileWithDigest extends File {

	protected byte[] DigestBytes;
	protected String DigestAlgName;

	/** Construct File.
	 * @param pathname The name of the file
	 * @param digestBytes The digest of the file
	 * @param digestAlgName The algorithm name of the digest 
	 */
	public FileWithDigest(String pathname, byte[] digestBytes, String digestAlgName) throws NullPointerException {
		super(pathname);
		this.DigestBytes = digestBytes;
		this.DigestAlgName = digestAlgName;
	}

	public FileWithDigest(FileWithDigest fileWithDigest) {
		this(fileWithDigest.getPath(), fileWithDigest.getDigestBytes(), fileWithDigest.getDigestAlgName());
	}

	
	/** Digest byte array of the file.
	 * @return the digest
	 */
	public byte[] getDigestBytes() {
		return this.DigestBytes;
	}

	public String getDigestAlgName() {
		return this.DigestAlgName;
	}
	
}
