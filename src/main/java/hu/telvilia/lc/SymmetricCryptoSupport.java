/*
 * Encrypts and decrypts streams with AES and makes key material: keys from a password by repeating
 * its UTF-8 bytes, keys cut from a certificate's DER encoding, and random alphanumeric passwords.
 * The password overloads derive a 32-byte key through GenerateKey(char[],int) and hand it to the
 * SecretKey overloads, which do the streaming. GenerateNumber picks a start offset that
 * GenerateKey(X509Certificate,int) reads from, so both sides must use the same certificate and
 * offset to get the same key. One shared SecureRandom feeds the password and offset generators.
 */
package hu.telvilia.lc;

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

public final class SymmetricCryptoSupport {
	
	/**
	 * Holds 62 characters, filled by the static block from their ASCII codes: digits 0-9, then
	 * A-Z, then a-z.
	 */
	private static Vector POSSIBLE_PWD_CHARS = new Vector();
	
	static {
		for (int i=48; i<=57; i++) POSSIBLE_PWD_CHARS.addElement(new Character((char)i ));
		for( int i=65; i<=90; i++) POSSIBLE_PWD_CHARS.addElement(new Character((char)i ));
		for( int i=97; i<=122; i++) POSSIBLE_PWD_CHARS.addElement(new Character((char)i ));		
	}
	
	private static Random RANDOM = new SecureRandom();
	
	/**
	 * The same password must be given to Decrypt, which derives the identical 32-byte key.
	 */
	public final static void Encrypt(char password[], InputStream in, OutputStream out) throws Exception {
		byte pwdstring[] = GenerateKey(password, 256);
		SecretKey secretkey = new SecretKeySpec( pwdstring, 0, pwdstring.length, "AES");
		Encrypt(secretkey,in,out);
	}
	
	/**
	 * AES without a mode or padding uses the provider's defaults. The CipherOutputStream must be
	 * closed for the final padded block to be written, and closing it also closes out.
	 */
	public final static void Encrypt(SecretKey secretkey, InputStream in, OutputStream out) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretkey);
        CipherOutputStream cos = new CipherOutputStream(out, cipher);        
        byte[] buffer = new byte[16384];  
        int bytesread = 0;
        while ((bytesread = in.read(buffer)) != -1) {
        	cos.write(buffer,0,bytesread);
        }
        cos.flush();
        cos.close();
	}
	
	public final static void Decrypt(char password[], InputStream in, OutputStream out) throws Exception {
		byte pwdstring[] = GenerateKey(password, 256);
		SecretKey secretkey = new SecretKeySpec( pwdstring, 0, pwdstring.length, "AES");
		Decrypt(secretkey,in,out);
	}
	
	/**
	 * Reads all of in through the cipher and copies the plain bytes to out. in is closed via the
	 * cipher stream; out is left open.
	 */
	public final static void Decrypt(SecretKey secretkey, InputStream in, OutputStream out) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretkey);
        CipherInputStream cis = new CipherInputStream(in, cipher);
        byte[] buffer = new byte[16384]; 
        int bytesread = 0;
        while ((bytesread = cis.read(buffer)) != -1) {
        	out.write(buffer,0,bytesread);
        }
        cis.close();
	}
	
	/**
	 * A jelszó UTF-8 bájtjait ismételve a megadott bithosszúságú kulcsot állít elő
	 */
	public static byte[] GenerateKey(char pwd[], int keylen) throws IOException {
		String password = new String(pwd);
		byte[] buff = password.getBytes("UTF-8");
		byte secretkeybytes[];
		int strength;

		// keylen is in bits, rounded up to whole bytes, so 256 gives 32. Password bytes repeat
		// cyclically: "abc" gives a,b,c,a,b,c,... up to 32 bytes. An empty password has no byte 0
		// and throws ArrayIndexOutOfBoundsException.
		strength = (keylen + 7) / 8;
		secretkeybytes = new byte[strength];
		int j = 0;
		for (int i = 0; i < strength; i++) {
			secretkeybytes[i] = buff[j];
			if (j == buff.length - 1)
				j = 0;
			else
				j++;
		}
		return secretkeybytes;
	}
	
	/**
	 * Véletlenszerűen generál egy 40 karakter hosszú jelszót
	 */
	public static char[] GenerateRandomPassword() {
		return GenerateRandomPassword(40);
	}
	
	/**
	 * Generál egy adott hosszú jelszót
	 */
	public static char[] GenerateRandomPassword(int length) {
		return GenerateRandomPassword(length, length);
	}

	/**
	 * Egy minimum és egy maximum érték között  generál egy új véletlenszerű jelszót
	 */
	public static char[] GenerateRandomPassword(int minlength, int maxlength) {
		/**
		 * A létrejövő jelszó hossza
		 */
		int length = minlength;
		
		/**
		 * Ha nem egyezik, akkor véletlenszerű hosszt választunk a tartományból
		 */
		if (minlength != maxlength) {
			// nextInt excludes its bound, so the length falls from minlength to maxlength-1; e.g.
			// 8 and 12 give 8 to 11. A maxlength below minlength makes nextInt throw.
			length += RANDOM.nextInt( maxlength-minlength );
		}
		
		/**
		 * A lehetséges karakterek száma
		 */
		int size = SymmetricCryptoSupport.POSSIBLE_PWD_CHARS.size();
		
		/**
		 * Az új jelszó
		 */
		char pwd[]= new char[length];

		/**
		 * Az aktuálisan generált karakter
		 */
		int index;
		Character character;
		
		for (int i=0; i<length; i++) {
			index = RANDOM.nextInt( size );
			character = (Character)POSSIBLE_PWD_CHARS.elementAt( index );
			pwd[i] = character.charValue();
		}
		
		return pwd;
	}

	/**
	 * Véletlenszerű kezdőindexet ad a tanúsítvány DER kódolásán belül
	 * (48-tól a kódolás hossza mínusz 256-ig), a kulcsgeneráláshoz.
	 */
	public static int GenerateNumber(X509Certificate certificate) throws CertificateEncodingException {	
		byte bytes[] = certificate.getEncoded();
		int minlength = 48;
		int maxlength = bytes.length - 256;
		// The offset falls from 48 to the encoding length minus 257. The encoding must be longer
		// than 304 bytes, or nextInt gets a non-positive bound and throws.
		int number = minlength + RANDOM.nextInt( maxlength-minlength );
		return number;
	}

	/**
	 * Kulcsot generál a tanúsítvány egy bájt-szakasza alapján
	 * Egy 256-bájtos szakaszt lemásol a megadott indexről 
	 */
	public static byte[] GenerateKey(X509Certificate certificate, int index) throws CertificateEncodingException {	
		byte bytes[] = certificate.getEncoded();
		byte keybytes[] = new byte[256];
		// index+255 must lie inside the encoding, or ArrayIndexOutOfBoundsException is thrown;
		// offsets from GenerateNumber satisfy this.
		for (int i=0; i<keybytes.length; i++) keybytes[i] = bytes[index+i];
		byte secretkeybytes[];
		int strength;
		int keylen = 256;
		strength = (keylen + 7) / 8;
		secretkeybytes = new byte[strength];
		int j = 0;
		// Only 32 bytes are taken, fewer than the 256 copied, so j never wraps and the key is
		// simply bytes index to index+31 of the encoding.
		for( int i = 0; i < strength; i++) {
			secretkeybytes[i] = keybytes[j];
			if (j == keybytes.length-1) j = 0 ;
			else j++;
		}
		return secretkeybytes;
	}
	
}
