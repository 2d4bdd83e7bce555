package hu.telvilia.cryptosigno.app.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Support functions and methods for symmetric encryption
 * and decryption of contents.
 */
public final class SymmetricCryptoSupport {

	private static Vector POSSIBLE_PWD_CHARS = new Vector();
	static {
        // all possible numbers
        for (int i = (int)'0'; i <= (int)'9'; i++) {
        	POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
        }
        // all big letters
        for (int i = (int)'A'; i <= (int)'Z'; i++) {
        	POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
        }
        // all small letters
        for (int i = (int)'a'; i <= (int)'z'; i++) {
        	POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
        }
	}

	private static Random RANDOM = new SecureRandom();
	
	/** Encryption with generated secret key.
	 * @param password Password for the stream
	 * @param in Input stream
	 * @param out Resulting output stream
	 * @throws Exception 
	 */
	public static final void Encrypt(char[] password, InputStream in, OutputStream out) throws Exception {
		byte[] secretKeyBytes = GenerateKey(password, 256);
		SecretKey secretKey = new SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.length, "AES");
		Encrypt(secretKey, in, out);
	}

	/** Encryption with defined secret key.
	 * @param secretKey Key
	 * @param in Input stream
	 * @param out Resulting output stream
	 * @throws Exception 
	 */
	public static final void Encrypt(SecretKey secretKey, InputStream in, OutputStream out) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		CipherOutputStream cos = new CipherOutputStream(out, cipher);
		
		byte[] buffer = new byte[1024*16];
		int bytesRead = 0;
		while ((bytesRead=in.read(buffer)) != -1) {
			cos.write(buffer, 0, bytesRead);
		}
		cos.flush();
		cos.close();
	}
	
	/** Decryption with generated secret key.
	 * @param password Password for the stream
	 * @param in Input stream
	 * @param out Resulting output stream
	 * @throws Exception 
	 */
	public static final void Decrypt(char[] password, InputStream in, OutputStream out) throws Exception {
		byte[] secretKeyBytes = GenerateKey(password, 256);
		SecretKey secretKey = new SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.length, "AES");
		Decrypt(secretKey, in, out);
	}

	/** Decryption with defined secret key.
	 * @param secretKey Key
	 * @param in Input stream
	 * @param out Resulting output stream
	 * @throws Exception 
	 */
	public static final void Decrypt(SecretKey secretKey, InputStream in, OutputStream out) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(cipher.DECRYPT_MODE, secretKey);
		CipherInputStream cis = new CipherInputStream(in, cipher);
		byte[] buffer = new byte[16384];
		int bytesRead = 0;
		while ((bytesRead=cis.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		}
		cis.close();
	}

	/** Generates a ke from password
	 * @param pwd password
	 * @param keyLen key length in bit
	 * @return The key bytes
	 * @throws IOException
	 */
	
	public static byte[] GenerateKey(char[] pwd, int keyLen) throws IOException {
		String s = new String(pwd);
		byte[] buff = s.getBytes("UTF-8");
		if (buff.length == 0) {
			throw new IOException("Password is empty");
		}
		// 256/8 = 32
		int strength = (keyLen+7) / 8;
		// password bytes are repeated cyclically to fill the key
		byte[] secretKey = new byte[strength];
		int j = 0;
		for (int i = 0; i < strength; i++) {
			secretKey[i] = buff[j];
			if (j == buff.length - 1) {
				j = 0;
			} else {
				j++;
			}
		}
		return secretKey;
	}

	/** Generates a random password.
	 * @return random pwd of 40 characters
	 */
	public static char[] GenerateRandomPassword() {
		return GenerateRandomPassword(40);
	}
	
	/** Generates a random password of given length.
	 * @param length
	 * @return random pwd
	 */
	public static char[] GenerateRandomPassword(int length) {
		return GenerateRandomPassword(length, length);
	}
	
	/** Generates a random password. The length is also random between given lenghts.
	 * @param minLength
	 * @param maxLength
	 * @return random pwd
	 */
	public static char[] GenerateRandomPassword(int minLength, int maxLength) {
		int length = minLength;
		if (minLength != maxLength) {
			length = minLength + RANDOM.nextInt(maxLength-minLength+1);
		}
		int size = POSSIBLE_PWD_CHARS.size();
        char[] pwd = new char[length];

        for (int i = 0; i < length; i++) {
        	int index = RANDOM.nextInt(size);
        	Character character = (Character)POSSIBLE_PWD_CHARS.elementAt(index);
        	pwd[i] = character;
        }
        return pwd;
	}
	
	/** Random offset into the encoded certificate.
	 * @param certificate Certificate
	 */
	public static int GenerateNumber(X509Certificate certificate) throws CertificateEncodingException {
		byte[] bytes = certificate.getEncoded();
		int minLength = 48;
		int maxLength = bytes.length-256;
		int length = minLength + RANDOM.nextInt(maxLength-minLength);
		return length;
	}

	/** Generates a ke from certificate
	 * @param certificate Certificate
	 * @param number number for retrieving key as byte array subset
	 * @return The key bytes
	 * @throws CertificateEncodingException
	 */
	public static byte[] GenerateKey(X509Certificate certificate, int number) throws CertificateEncodingException {
		int keyLen = 256;

		byte[] bytes = certificate.getEncoded();
		int keyByteLen = 256;
		byte[] buff = new byte[keyByteLen];
		int i = 0;
		for (i = 0; i < keyByteLen; i++) {
			buff[i] = bytes[number + i];
		}
		// 256/8 = 32
		int j = 0;
		int strength = (keyLen+7) / 8;
		byte[] secretKey = new byte[strength];
		for (i = 0; i < strength; i++) {
			secretKey[i] = buff[j];
			if (j == buff.length - 1) {
				j = 0;
			} else {
				j++;
			}
		}
		return secretKey;
	}

}
